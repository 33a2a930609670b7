/*
 * Maps a view class name from theme JSON to a View subclass and matches views that are instances
 * of it. The constructor resolves the name once through findViewClass, which goes through getInfo
 * and getInfoExact. Those load classes with the application context's class loader and keep
 * results in a shared static map. A name without a dot is tried against each entry of PREFIXES in
 * order. If the name is empty or cannot be resolved, mClass stays null and match returns false for
 * every view.
 */
package cz.dorvezo.theme.matcher;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.theme.Theme;

import java.lang.reflect.Constructor;
import java.util.HashMap;

/**
 * A {@link Matcher} which matches view class.
 *
 * The class may be specified as fully-qualified name, or as simple name within one of
 * the {@link #PREFIXES} packages.
 */
@SuppressWarnings("WeakerAccess")
public final class ClassMatcher implements Matcher {
    private static final Log LOG = Theme.createLog(ClassMatcher.class);
    /**
     * Cache of resolved names. Simple names are also stored with a null value on failure, so
     * containsKey can tell a cached miss from a name not yet looked up.
     */
    private static final HashMap<String, Info> sInfoMap = new HashMap<>();
    /**
     * Parameter types of the (Context, AttributeSet) constructor that Info looks up.
     */
    private static final Class<?>[] CONSTRUCTOR_SIGNATURE = new Class<?>[]{
            Context.class,
            AttributeSet.class
    };
    /**
     * Tried in this order for simple names, and the first loadable class wins.
     */
    private static final String[] PREFIXES = new String[]{
            "android.view.",
            "android.widget.",
            "android.webkit.",
            "android.app."
    };

    private final Class<? extends View> mClass;

    /**
     * Leaves mClass null on empty or unknown input, so the matcher never matches.
     */
    public ClassMatcher(@NonNull Json json) {
        String string = json.asString();
        if (TextUtils.isEmpty(string)) {
            LOG.error("Invalid string value");
            mClass = null;
            return;
        }
        Class<? extends View> cls = findViewClass(string);
        if (cls == null) {
            LOG.error("Unknown view class \u201c%s\u201d", string);
            mClass = null;
            return;
        }
        mClass = cls;
    }

    @Override
    public boolean match(@NonNull View view) {
        // isInstance also accepts subclasses, so "TextView" matches a Button.
        return mClass != null && mClass.isInstance(view);
    }

    /**
     * Finds view class based on name.
     *
     * @param name Name of the view class
     * @return Found view class or null
     */
    @SuppressWarnings("unchecked")
    public static Class<? extends View> findViewClass(String name) {
        Info info = getInfo(name);
        return info == null ? null : info.cls;
    }

    @Nullable
    private static Info getInfo(String name) {
        // Uses containsKey rather than a null check on get, so a cached null answers at once
        // without retrying the loads.
        if (sInfoMap.containsKey(name)) return sInfoMap.get(name);
        // Example: "TextView" tries android.view.TextView first and then android.widget.TextView,
        // where it loads.
        if (name.indexOf('.') < 0) {
            Info info = null;
            for (String prefix : PREFIXES) {
                if ((info = getInfoExact(prefix + name)) != null) break;
            }
            // Stores even a null result under the simple name.
            sInfoMap.put(name, info);
            return info;
        } else {
            return getInfoExact(name);
        }
    }

    private static Info getInfoExact(@NonNull String name) {
        if (sInfoMap.containsKey(name)) return sInfoMap.get(name);
        try {
            // asSubclass throws ClassCastException for classes that are not Views. Any exception
            // yields null, and that failure is not cached.
            Info info = new Info(AndroidUtil.getContext()
                    .getClassLoader()
                    .loadClass(name)
                    .asSubclass(View.class));
            sInfoMap.put(name, info);
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    private static class Info {
        Class<? extends View> cls;
        Constructor<? extends View> constructor;

        /**
         * constructor is left null when the class has no (Context, AttributeSet) constructor.
         */
        Info(@NonNull Class<? extends View> cls) {
            this.cls = cls;
            try {
                constructor = cls.getConstructor(CONSTRUCTOR_SIGNATURE);
            } catch (NoSuchMethodException e) {
                constructor = null;
            }
        }
    }
}
