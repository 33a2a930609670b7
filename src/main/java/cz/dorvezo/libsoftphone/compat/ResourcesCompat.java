package cz.dorvezo.libsoftphone.compat;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Reads resource configuration in the way the running API level allows.
 */
public class ResourcesCompat {
    private static final ResourcesCompat INSTANCE = new ResourcesCompat();

    public static ResourcesCompat getInstance() {
        return INSTANCE;
    }

    /**
     * @return the locales of the resources' configuration, most preferred first; never empty
     *         (falls back to the default locale)
     */
    @SuppressWarnings("deprecation")
    public List<Locale> getCurrentLocales(Resources resources) {
        final Configuration configuration = resources.getConfiguration();
        final List<Locale> result = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final LocaleList locales = configuration.getLocales();
            for (int i = 0; i < locales.size(); i++) {
                result.add(locales.get(i));
            }
        } else if (configuration.locale != null) {
            result.add(configuration.locale);
        }
        if (result.isEmpty()) {
            result.add(Locale.getDefault());
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * @return a context like {@code context} whose resources use {@code locales}, most preferred
     *         first
     */
    public Context changeLocale(Context context, List<Locale> locales) {
        final Configuration configuration = new Configuration(context.getResources().getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocales(new LocaleList(locales.toArray(new Locale[0])));
        } else {
            configuration.setLocale(locales.get(0));
        }
        return context.createConfigurationContext(configuration);
    }
}
