/*
 * Sets the hint text color of TextViews from the "color" entry of a JSON dict. Views of any other
 * type, and configurations that yield no color, are left unchanged.
 */
package cz.dorvezo.theme.rule;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.theme.loader.ColorLoader;

/**
 * A {@link Rule} which applies hint color of {@link TextView}, i.e. {@link TextView#setHintTextColor(int)}.
 */
@SuppressWarnings("WeakerAccess")
public final class HintRule implements Rule {
    private static final Log LOG = Theme.createLog(HintRule.class);

    private final ColorLoader mColor;

    public HintRule(@NonNull Json json) {
        Json.Dict dict = json.asDict();
        // Non-dict input leaves mColor null, so apply does nothing.
        if (dict == null) {
            LOG.error("Invalid title rule");
            mColor = null;
            return;
        }

        Json color = dict.get("color");
        // A missing "color" key also leaves mColor null.
        mColor = color != null ? new ColorLoader(color) : null;
    }

    /**
     * Returns null when there is no loader or the loader resolves no color.
     */
    public Integer getColor() {
        return mColor == null ? null : mColor.get();
    }

    @Override
    public void apply(@NonNull View view) {
        // Views that are not TextViews are skipped silently.
        if (!(view instanceof TextView)) return;
        TextView textView = (TextView) view;

        Integer color = getColor();
        if (color != null) {
            textView.setHintTextColor(color);
        }
    }
}
