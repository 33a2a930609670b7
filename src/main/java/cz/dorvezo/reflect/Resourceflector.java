package cz.dorvezo.reflect;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

/**
 * Looks up the application's own resources by entry name, the way the theme names them: "badge"
 * finds {@code R.color.badge} for a colour and {@code R.drawable.badge} for a drawable. A leading
 * '@' is ignored. Each getter returns null when the application has no such resource.
 */
public final class Resourceflector {
    private static final Log LOG = new Log(Resourceflector.class);

    private Resourceflector() {}

    public static Integer getColor(String name) {
        final int id = getIdentifier(name, "color");
        return id == 0 ? null : ContextCompat.getColor(AndroidUtil.getContext(), id);
    }

    /**
     * @return the dimension in whole pixels
     */
    public static Integer getDimension(String name) {
        final int id = getIdentifier(name, "dimen");
        return id == 0 ? null : AndroidUtil.getResources().getDimensionPixelSize(id);
    }

    /**
     * @return a new drawable for each call
     */
    public static Drawable getDrawable(String name) {
        final int id = getIdentifier(name, "drawable");
        return id == 0 ? null : ContextCompat.getDrawable(AndroidUtil.getContext(), id);
    }

    /**
     * The text comes through the context's resources, so the strings loader is asked first.
     */
    public static String getString(String name) {
        final int id = getIdentifier(name, "string");
        return id == 0 ? null : AndroidUtil.getResources().getString(id);
    }

    public static Integer getId(String name) {
        final int id = getIdentifier(name, "id");
        return id == 0 ? null : id;
    }

    private static int getIdentifier(String name, String type) {
        if (TextUtils.isEmpty(name)) {
            return 0;
        }
        if (name.charAt(0) == '@') {
            name = name.substring(1);
        }
        final Context context = AndroidUtil.getContext();
        final int id = context.getResources().getIdentifier(name, type, context.getPackageName());
        if (id == 0) {
            LOG.debug("No %s resource \u201c%s\u201d", type, name);
        }
        return id;
    }
}
