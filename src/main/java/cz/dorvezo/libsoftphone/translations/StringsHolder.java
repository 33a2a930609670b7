package cz.dorvezo.libsoftphone.translations;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Takes the texts from the application's own string and plurals resources, found by name in the
 * application's package.
 * <p>
 * The resources for each locale list are made from a configuration context of the application
 * context, so they are the plain resources of the package, never a wrapper that could call back
 * here. The constructor touches no resources, since it runs before any context is set.
 */
public class StringsHolder implements StringsLoader {
    private static final Log LOG = new Log(StringsHolder.class);

    /**
     * The languages of the application's texts: res/values (English) and res/values-cs.
     */
    private static final Set<Locale> SUPPORTED_LOCALES = Set.of(Locale.ENGLISH, Locale.forLanguageTag("cs"));

    private final Map<List<Locale>, Resources> mResources = new HashMap<>();
    private final List<Runnable> mOnResetListeners = new CopyOnWriteArrayList<>();

    /**
     * A missing name is logged and the name itself is returned, so a caller still has a text to
     * show.
     */
    @Override
    public String getText(List<Locale> locales, String name) {
        final Resources resources = getResources(locales);
        final int id = resources.getIdentifier(name, "string", AndroidUtil.getApplicationId());
        if (id == 0) {
            LOG.warning("Missing string %s", name);
            return name;
        }
        return resources.getString(id);
    }

    @Override
    public String getQuantityText(List<Locale> locales, String name, int n) {
        final Resources resources = getResources(locales);
        final int id = resources.getIdentifier(name, "plurals", AndroidUtil.getApplicationId());
        if (id == 0) {
            LOG.warning("Missing plurals %s", name);
            return name;
        }
        return resources.getQuantityString(id, n);
    }

    @Override
    public void reset() {
        synchronized (mResources) {
            mResources.clear();
        }
        for (Runnable listener : mOnResetListeners) {
            listener.run();
        }
    }

    @Override
    public void addOnResetListener(Runnable listener) {
        mOnResetListeners.add(listener);
    }

    @Override
    public Set<Locale> getSupportedLocales() {
        return SUPPORTED_LOCALES;
    }

    private Resources getResources(List<Locale> locales) {
        synchronized (mResources) {
            Resources resources = mResources.get(locales);
            if (resources == null) {
                final Context context = AndroidUtil.getApplicationContext();
                // Only the locales are overridden; the rest comes from the context.
                final Configuration configuration = new Configuration();
                if (!locales.isEmpty()) {
                    configuration.setLocales(new LocaleList(locales.toArray(new Locale[0])));
                }
                resources = context.createConfigurationContext(configuration).getResources();
                mResources.put(List.copyOf(locales), resources);
            }
            return resources;
        }
    }
}
