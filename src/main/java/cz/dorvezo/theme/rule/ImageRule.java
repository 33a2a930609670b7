package cz.dorvezo.theme.rule;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.theme.drawable.JsonDrawable;

/**
 * A {@link Rule} which sets the image of an {@link ImageView}, i.e.
 * {@link ImageView#setImageDrawable(Drawable)}. The value is a drawable reference ("@name"), a
 * colour, or a {@link JsonDrawable} object. Views such as tabs take it over through
 * {@link cz.dorvezo.theme.OnThemeListener} and {@link #get()}.
 */
public final class ImageRule implements Rule {
    private static final Log LOG = Theme.createLog(ImageRule.class);

    private final String mName;
    private final JsonDrawable mInline;

    public ImageRule(@NonNull Json json) {
        mName = json.asString();
        Json.Dict dict = json.asDict();
        mInline = dict != null ? JsonDrawable.inflate(dict) : null;
        if (mName == null && mInline == null) {
            LOG.error("Invalid image rule");
        }
    }

    /**
     * @return a new drawable for each call, or null if the image is unknown
     */
    @Nullable
    public Drawable get() {
        if (mInline != null) return mInline.get();
        return mName == null ? null : Theme.getDrawable(mName);
    }

    @Override
    public void apply(@NonNull View view) {
        if (!(view instanceof ImageView)) return;

        Drawable drawable = get();
        if (drawable != null) {
            ((ImageView) view).setImageDrawable(drawable);
        }
    }
}
