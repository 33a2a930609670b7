package cz.dorvezo.libsoftphone.support.service;

import cz.dorvezo.libsoftphone.support.SDKServices;

import java.util.List;
import java.util.Locale;

/**
 * The locales the user chose for the app, in order of preference.
 */
public interface LocaleService extends SDKServices.Service {
    /** The user chose these locales; an empty list means the system locales. */
    void appLocaleChanged(List<Locale> locales);

    /** The chosen app locales, or the system locales when none were chosen. */
    List<Locale> getAppLocales();
}
