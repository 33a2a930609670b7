package cz.dorvezo.util;

import android.net.Uri;

import cz.dorvezo.ali.Log;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Parsing helpers for links handed to the app.
 */
public final class ParsingUtil {
    private static final Log LOG = new Log(ParsingUtil.class);

    private ParsingUtil() {
    }

    /**
     * Re-encodes the uri so that it is valid by RFC 2396: characters that are allowed by
     * RFC 3986 or sent unescaped by other apps (e.g. '#' or '[' in a number) are percent-encoded
     * in the scheme-specific part.
     *
     * @return the re-encoded uri, or null when it cannot be made valid.
     */
    public static Uri convertToRFC2396(Uri uri) {
        if (uri == null)
            return null;
        try {
            URI converted = new URI(uri.getScheme(), uri.getSchemeSpecificPart(), uri.getFragment());
            return Uri.parse(converted.toASCIIString());
        } catch (URISyntaxException e) {
            LOG.warning("Cannot convert %s to RFC 2396: %s", uri, e.getMessage());
            return null;
        }
    }
}
