package cz.dorvezo.browser;

import cz.dorvezo.ali.Log;
import cz.dorvezo.commons.util.StringUtil;
import cz.dorvezo.theme.Theme;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Helpers for the local pages shown in web views.
 */
final class BrowserUtil {
    private static final Log LOG = WebViewLogProvider.createLog(BrowserUtil.class);

    private BrowserUtil() {
    }

    /**
     * Reads a themed HTML file (theme folder first, then the assets).
     *
     * @return the file's text, empty when the theme has no such file or it cannot be read.
     */
    static Optional<String> getLocalHTML(File folder, String name, String[] formats) {
        InputStream stream = Theme.instance().open(folder, name, formats);
        if (stream == null)
            return Optional.empty();
        try {
            return Optional.of(StringUtil.readInputStreamToString(stream));
        } catch (IOException e) {
            LOG.warning("Cannot read %s: %s", name, e.toString());
            return Optional.empty();
        }
    }

    /**
     * Replaces every {@code placeholder} in the HTML with the message; the message is only
     * computed when the placeholder is there.
     */
    static String replaceCustomErrorMessageInHTML(String html, String placeholder, Supplier<String> message) {
        if (!html.contains(placeholder))
            return html;
        String text = message.get();
        return html.replace(placeholder, text != null ? text : "");
    }
}
