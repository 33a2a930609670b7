/*
 * Applies a color loaded from theme JSON as a TintColorFilter on ImageViews. Views of other types
 * are ignored.
 */
package cz.dorvezo.theme.rule;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Json;
import cz.dorvezo.theme.TintColorFilter;
import cz.dorvezo.theme.loader.ColorLoader;

/**
 * A {@link Rule} which applies tint of a view, i.e. {@link android.widget.ImageView#setColorFilter(android.graphics.ColorFilter)}.
 */
public final class TintRule extends ColorLoader implements Rule {
    public TintRule(@NonNull Json json) {
        super(json);
    }

    @Override
    public void apply(@NonNull View view) {
        // The filter is rebuilt from get() on each apply.
        if (view instanceof ImageView) {
            ((ImageView) view).setColorFilter(new TintColorFilter(get()));
        }
    }
}
