package cz.dorvezo.theme.res;

import android.content.res.Resources;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.compat.ResourcesCompat;
import cz.dorvezo.libsoftphone.translations.StringsLoader;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

/**
 * Builds the resources through which the application's texts come from a {@link StringsLoader}.
 */
public final class ResourcesProvider {
    /**
     * The package id of the application's own resources in the resource table.
     */
    private static final int APP_PACKAGE_ID = 0x7f;

    private ResourcesProvider() {}

    /**
     * @return resources like {@code base}, except that the application's own strings and plurals
     *         are looked up by entry name in {@code loader}; anything else, and a text the loader
     *         does not have, comes from {@code base}'s assets
     */
    @NonNull
    public static Resources create(@NonNull Resources base, @NonNull StringsLoader loader) {
        return new LoaderResources(base, loader);
    }

    /**
     * Shares the assets of the base resources. getString, getString with arguments and
     * getQuantityString all end in the two methods overridden here.
     */
    @SuppressWarnings("deprecation")
    private static final class LoaderResources extends Resources {
        private final StringsLoader mLoader;

        LoaderResources(Resources base, StringsLoader loader) {
            super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
            mLoader = loader;
            useFrameworkClassLoader();
        }

        /**
         * This constructor leaves drawable classes to the system class loader; where that loader
         * does not hold the framework (a JVM host such as Robolectric), the framework's own drawable
         * classes fail to load. Then the loader of the framework classes is taken instead.
         */
        private void useFrameworkClassLoader() {
            ClassLoader framework = Resources.class.getClassLoader();
            if (framework == null || framework == ClassLoader.getSystemClassLoader()) {
                return;
            }
            try {
                Field field = Resources.class.getDeclaredField("mClassLoader");
                field.setAccessible(true);
                field.set(this, framework);
            } catch (ReflectiveOperationException | RuntimeException e) {
                // The system class loader stays.
            }
        }

        @NonNull
        @Override
        public CharSequence getText(int id) throws NotFoundException {
            final String text = isOwn(id, "string")
                    ? mLoader.getText(getLocales(), getResourceEntryName(id))
                    : null;
            return text != null ? text : super.getText(id);
        }

        @NonNull
        @Override
        public CharSequence getQuantityText(int id, int quantity) throws NotFoundException {
            final String text = isOwn(id, "plurals")
                    ? mLoader.getQuantityText(getLocales(), getResourceEntryName(id), quantity)
                    : null;
            return text != null ? text : super.getQuantityText(id, quantity);
        }

        /**
         * Framework and unknown ids, and any lookup before a context is bound, stay with the
         * base.
         */
        private boolean isOwn(int id, String type) {
            if (id >>> 24 != APP_PACKAGE_ID || !AndroidUtil.hasContext()) {
                return false;
            }
            try {
                return type.equals(getResourceTypeName(id));
            } catch (NotFoundException e) {
                return false;
            }
        }

        private List<Locale> getLocales() {
            return ResourcesCompat.getInstance().getCurrentLocales(this);
        }
    }
}
