package cz.dorvezo.theme.loader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.theme.Theme;

/**
 * A colour given in a stylesheet: a literal such as "#f80" or "navy", or a reference "@name".
 * <p>
 * Only the text is kept, since the parsed JSON is closed once the stylesheet is built; it is
 * resolved against the current theme on every {@link #get()}.
 */
public class ColorLoader {
    private static final Log LOG = Theme.createLog(ColorLoader.class);

    private final String mValue;

    public ColorLoader(@NonNull Json json) {
        mValue = json.asString();
        if (mValue == null) {
            LOG.error("String expected for color: %s", json);
        }
    }

    /**
     * @return the colour, transparent for an unknown reference, or null when the value is not a
     *         colour
     */
    @Nullable
    public Integer get() {
        return mValue == null ? null : Theme.getColor(mValue);
    }
}
