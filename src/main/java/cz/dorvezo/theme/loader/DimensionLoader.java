package cz.dorvezo.theme.loader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.theme.Theme;

/**
 * A dimension given in a stylesheet: either already in pixels, or a text such as "8dp" or a
 * reference "@name", resolved against the current theme on every {@link #get()}.
 */
public class DimensionLoader {
    private static final Log LOG = Theme.createLog(DimensionLoader.class);

    private final Integer mPixels;
    private final String mValue;

    public DimensionLoader(@NonNull Json json) {
        mPixels = null;
        mValue = json.asString();
        if (mValue == null) {
            LOG.error("String expected for dimension: %s", json);
        }
    }

    public DimensionLoader(@Nullable Integer pixels) {
        mPixels = pixels;
        mValue = null;
    }

    /**
     * @return the dimension in pixels, or null if unknown or invalid
     */
    @Nullable
    public Integer get() {
        if (mPixels != null) {
            return mPixels;
        }
        return mValue == null ? null : Theme.instance().getDimensions().get(mValue);
    }
}
