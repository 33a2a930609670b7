/*
 * Stores the user's app locale choice and answers queries with it, falling back to the system
 * locales when the choice is empty. Both methods are synchronized on the instance, so a change
 * made on one thread is seen by the next read on another.
 */
package cz.dorvezo.libsoftphone.support.service;

import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.internal.ServiceManager;
import cz.dorvezo.libsoftphone.support.SDKServices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class LocaleServiceImpl extends ServiceManager.RuntimeService<SDKServices.Service> implements LocaleService {
    private static final Log LOG = new Log(LocaleServiceImpl.class);

    private List<Locale> mAppLocales = Collections.emptyList();

    @Override
    public void onServiceCreated() {
    }

    @Override
    public synchronized void appLocaleChanged(List<Locale> locales) {
        // Null counts as empty, meaning system locales; otherwise the list is copied and wrapped,
        // so the caller's later changes cannot alter the stored choice.
        mAppLocales = locales == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(locales));
        LOG.info("App locales changed to %s", mAppLocales.isEmpty() ? "system" : mAppLocales);
    }

    @Override
    public synchronized List<Locale> getAppLocales() {
        if (!mAppLocales.isEmpty()) {
            return mAppLocales;
        }
        // Resources.getSystem() ignores any app-level locale override.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Before API 24 the configuration holds a single locale, so the fallback is a
            // one-element list.
            return Collections.singletonList(Resources.getSystem().getConfiguration().locale);
        }
        LocaleList system = Resources.getSystem().getConfiguration().getLocales();
        List<Locale> result = new ArrayList<>(system.size());
        for (int i = 0; i < system.size(); ++i) {
            result.add(system.get(i));
        }
        return Collections.unmodifiableList(result);
    }
}
