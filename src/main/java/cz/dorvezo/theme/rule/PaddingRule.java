/*
 * Builds padding for each side from theme JSON and applies it with RTL mapping, keeping the view's
 * current padding on any side left unspecified. A single string sets all four sides through one
 * shared loader. A dict combines "horizontal" and "vertical" shorthands with per-side overrides.
 * Each value becomes a DimensionLoader, built either from a parsed dimension Integer or from the
 * raw Json, and apply reads all four at call time.
 */
package cz.dorvezo.theme.rule;

import android.view.View;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.commons.util.CollectionUtil;
import cz.dorvezo.theme.Dimensions;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.theme.loader.DimensionLoader;
import cz.dorvezo.util.ViewUtil;

/**
 * A {@link Rule} which sets view padding, i.e.  {@link View#setPadding(int, int, int, int)}.
 */
@SuppressWarnings("WeakerAccess")
public final class PaddingRule implements Rule {
    private static final Log LOG = Theme.createLog(PaddingRule.class);

    /**
     * A null loader means that side keeps its existing padding.
     */
    private final DimensionLoader mBottom;
    private final DimensionLoader mTop;
    private final DimensionLoader mEnd;
    private final DimensionLoader mStart;

    /**
     * Anything other than Json or Integer gives null, which means the side is unset.
     */
    private static DimensionLoader createLoader(Object value) {
        if (value instanceof Json) {
            return new DimensionLoader((Json) value);
        } else if (value instanceof Integer) {
            return new DimensionLoader((Integer) value);
        } else {
            return null;
        }
    }

    /**
     * When parsing failed, the whole Json goes to the loader instead.
     */
    private static DimensionLoader createLoader(Integer value, Json json) {
        if (value == null) {
            return new DimensionLoader(json);
        } else {
            return new DimensionLoader(value);
        }
    }

    public PaddingRule(@NonNull Json json) {
        String string = json.asString();
        if (string != null) {
            DimensionLoader loader = createLoader(Dimensions.parse(string), json);
            // All four sides share a single loader instance.
            mBottom = mTop = mEnd = mStart = loader;
            return;
        }

        Json.Dict dict = json.asDict();
        if (dict == null) {
            LOG.error("Invalid padding rule");
            mBottom = mTop = mEnd = mStart = null;
            return;
        }

        // "horizontal" seeds both start and end, and an explicit "start" or "end" overrides it.
        // Example: {"horizontal":a,"start":b} gives start=b and end=a.
        Object value = null;
        Object start = value;
        Object horizontal = getValue(dict, "horizontal");
        if (horizontal != null) start = value = horizontal;
        Object end = value;

        Object startValue = getValue(dict, "start");
        if (startValue != null) start = startValue;
        Object endValue = getValue(dict, "end");
        if (endValue != null) end = endValue;
        // Warns because "horizontal" has no effect when both sides override it.
        if (startValue != null && endValue != null && horizontal != null) {
            LOG.warning("All \u201cstart\u201d, \u201cend\u201d and \u201chorizontal\u201d specified");
        }

        // Reset so that "horizontal" does not leak into the vertical sides.
        value = null;
        Object top = value;
        Object vertical = getValue(dict, "vertical");
        if (vertical != null) top = value = vertical;
        Object bottom = value;

        Object topValue = getValue(dict, "top");
        if (topValue != null) top = topValue;
        Object bottomValue = getValue(dict, "bottom");
        if (bottomValue != null) bottom = bottomValue;
        if (topValue != null && bottomValue != null && vertical != null) {
            LOG.warning("All \u201ctop\u201d, \u201cbottom\u201d and \u201cvertical\u201d specified");
        }

        mStart = createLoader(start);
        mEnd = createLoader(end);
        mTop = createLoader(top);
        mBottom = createLoader(bottom);

        // "left" and "right" are never read, and this only warns about them.
        if (dict.containsKey("left")) {
            LOG.warning("Padding \u201cleft\u201d ignored; use \u201cstart\u201d for proper RTL support");
        }
        if (dict.containsKey("right")) {
            LOG.warning("Padding \u201cright\u201d ignored; use \u201cend\u201d for proper RTL support");
        }
    }

    /**
     * Returns a parsed Integer when the string is a dimension, otherwise the raw Json for
     * DimensionLoader to resolve. Returns null when the key is absent.
     */
    private Object getValue(Json.Dict dict, String key) {
        Json json = dict.get(key);
        if (json == null) return null;
        Integer dim = Dimensions.parse(json.asString());
        return dim != null ? dim : json;
    }

    public Integer getStart() {
        return mStart == null ? null : mStart.get();
    }

    public Integer getEnd() {
        return mEnd == null ? null : mEnd.get();
    }

    public Integer getTop() {
        return mTop == null ? null : mTop.get();
    }

    public Integer getBottom() {
        return mBottom == null ? null : mBottom.get();
    }

    @Override
    public void apply(@NonNull View view) {
        // In RTL, start maps to right and end maps to left. coalesce keeps the current padding for
        // unset sides. Example: rtl with start=10 and end unset gives left=current left and
        // right=10.
        boolean rtl = ViewUtil.API.isRtl(view);
        view.setPadding(
                CollectionUtil.coalesce(rtl ? getEnd() : getStart(), Integer.valueOf(view.getPaddingLeft())).intValue(),
                CollectionUtil.coalesce(getTop(), Integer.valueOf(view.getPaddingTop())).intValue(),
                CollectionUtil.coalesce(rtl ? getStart() : getEnd(), Integer.valueOf(view.getPaddingRight())).intValue(),
                CollectionUtil.coalesce(getBottom(), Integer.valueOf(view.getPaddingBottom())).intValue()
        );
    }
}
