package cz.dorvezo.theme.drawable;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.theme.Theme;

import java.util.Map;

/**
 * A drawable described by a theme JSON object, for example
 * {@code {"shape": "oval", "color": "@badge", "radius": "4dp", "width": "24dp", "height": "24dp",
 * "stroke": {"width": "1dp", "color": "#fff"}}}. Every key is optional; the shape is
 * "rectangle" (the default), "oval" or "line".
 * <p>
 * Colours and dimensions are kept as text and resolved through the theme on every {@link #get()},
 * so the parsed JSON may be closed after {@link #inflate}.
 */
public final class JsonDrawable {
    private static final Log LOG = Theme.createLog(JsonDrawable.class);

    private int mShape = GradientDrawable.RECTANGLE;
    private String mColor;
    private String mRadius;
    private String mWidth;
    private String mHeight;
    private String mStrokeWidth;
    private String mStrokeColor;

    private JsonDrawable() {}

    /**
     * @return the description, or null when a value has the wrong type or the shape is unknown
     */
    @Nullable
    public static JsonDrawable inflate(@NonNull Json.Dict dict) {
        JsonDrawable result = new JsonDrawable();
        for (Map.Entry<String, Json> entry : dict.entrySet()) {
            final String key = entry.getKey();
            final Json value = entry.getValue();

            if (key.equals("stroke")) {
                Json.Dict stroke = value.asDict();
                if (stroke == null) {
                    LOG.error("Dictionary expected for \u201cstroke\u201d");
                    return null;
                }
                result.mStrokeWidth = getString(stroke, "width");
                result.mStrokeColor = getString(stroke, "color");
                continue;
            }

            final String text = value.asString();
            if (text == null) {
                LOG.error("String expected for \u201c%s\u201d", key);
                return null;
            }
            switch (key) {
                case "shape":
                    switch (text) {
                        case "rectangle": result.mShape = GradientDrawable.RECTANGLE; break;
                        case "oval": result.mShape = GradientDrawable.OVAL; break;
                        case "line": result.mShape = GradientDrawable.LINE; break;
                        default:
                            LOG.error("Unknown shape \u201c%s\u201d", text);
                            return null;
                    }
                    break;
                case "color": result.mColor = text; break;
                case "radius": result.mRadius = text; break;
                case "width": result.mWidth = text; break;
                case "height": result.mHeight = text; break;
                default:
                    LOG.warning("Unknown drawable key \u201c%s\u201d ignored", key);
                    break;
            }
        }
        return result;
    }

    private static String getString(Json.Dict dict, String key) {
        Json json = dict.get(key);
        return json == null ? null : json.asString();
    }

    /**
     * @return a new drawable; values that do not resolve are left at their defaults
     */
    @NonNull
    public Drawable get() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(mShape);

        Integer color = color(mColor);
        if (color != null) drawable.setColor(color);

        Integer radius = dimension(mRadius);
        if (radius != null) drawable.setCornerRadius(radius);

        Integer width = dimension(mWidth);
        Integer height = dimension(mHeight);
        if (width != null || height != null) {
            drawable.setSize(width != null ? width : -1, height != null ? height : -1);
        }

        Integer strokeWidth = dimension(mStrokeWidth);
        Integer strokeColor = color(mStrokeColor);
        if (strokeWidth != null && strokeColor != null) drawable.setStroke(strokeWidth, strokeColor);

        return drawable;
    }

    private static Integer color(String value) {
        return value == null ? null : Theme.getColor(value);
    }

    private static Integer dimension(String value) {
        return value == null ? null : Theme.instance().getDimensions().get(value);
    }
}
