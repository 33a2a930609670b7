package cz.dorvezo.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.commons.prefs.SharedPreference;
import cz.dorvezo.commons.prefs.SharedPreferencesContainer;
import cz.dorvezo.commons.prefs.SharedPreferencesUtil;
import cz.dorvezo.commons.ref.Eventual;
import cz.dorvezo.libsoftphone.compat.ResourcesCompat;
import cz.dorvezo.libsoftphone.support.SDKServices;
import cz.dorvezo.libsoftphone.support.service.LocaleService;
import cz.dorvezo.theme.ThemeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Utility methods to work with {@link Locale} and locale-related things.
 */
@SuppressWarnings("ValueOfIncrementOrDecrementUsed")
public final class LocaleUtil {
    private static final Log LOG = new Log(LocaleUtil.class);

    private static final SharedPreferencesContainer PREFERENCES = SharedPreferencesUtil.lazyContainer(Application::instance, "locale");
    /**
     * Holds the comma-separated tag from toTag(); it is null until a locale has been stored.
     */
    private static final Eventual<SharedPreference<String>> CURRENT_LOCALE = PREFERENCES.key("locale_code", (String) null);

    private static final int UNICODE_ASCII_UPPERCASE_A = 0x41;
    /**
     * The flag is two regional indicator symbols, offset from 'A'. For "CZ": 0x43-0x41+0x1F1E6 =
     * 0x1F1E8 and 0x5A-0x41+0x1F1E6 = 0x1F1FF.
     */
    private static final int UNICODE_FLAGS_START = 0x1F1E6;

    /**
     * Locale with an empty language tag, excluded from the available locales.
     */
    private static final Locale UNDEF_LOCALE = Locale.forLanguageTag("");

    /**
     * Upper-cased so upper-cased language codes can be tested as country codes.
     */
    private static final Set<String> AVAILABLE_COUNTRIES =
            Arrays.stream(Locale.getISOCountries())
                    .map(a -> a.toUpperCase(Locale.ROOT))
                    .collect(Collectors.toSet());

    private static final Set<Locale> AVAILABLE_LOCALES =
            Arrays.stream(Locale.getAvailableLocales()).filter(locale -> !UNDEF_LOCALE.equals(locale))
                    .collect(Collectors.toSet());

    /**
     * Keyed by upper-cased language code. The value is the country whose flag stands for that
     * language, so "en" gives the US flag.
     */
    private static final Map<String, String> COUNTRY_LOCALE_FALLBACKS = new HashMap<String, String>() {
        {
            put("EN", "US");
            put("ZH", "CN");
        }
    };

    private static final Api23 API = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? new Api24() : new Api23();

    static {
        // Every change to the stored tag is forwarded to LocaleService. Runtime failures there are
        // ignored so they don't escape the preference observer.
        CURRENT_LOCALE.onValue(key -> key.observe(tag -> {
            try {
                SDKServices.get(LocaleService.class).appLocaleChanged(parse(tag));
            } catch (RuntimeException e) {
                //noop
            }
        }));
    }

    /**
     * Parse tag to locale,
     *
     * @param commaSeparatedTag to be parse to a list of locales
     * @return list of valid locales, invalid locales are ignored;
     * empty if the tag is null, empty or "none"
     */
    public static List<Locale> parse(String commaSeparatedTag) {
        // Returns a new mutable list because apply() adds the system locale to an empty result.
        if (commaSeparatedTag == null || TextUtils.isEmpty(commaSeparatedTag) || "none".equals(commaSeparatedTag)) {
            return new ArrayList<>();
        }

        // Parts are not trimmed, and any part that is not one of the available locales is dropped.
        return Arrays.stream(commaSeparatedTag.split(","))
                .map(Locale::forLanguageTag)
                .filter(LocaleUtil::isValid)
                .collect(Collectors.toList());
    }

    public static String toTag(List<Locale> localeList) {
        // An empty list gives an empty tag, which parse() reads back as no locales.
        Objects.requireNonNull(localeList, "locales is null");
        return localeList.stream().map(Locale::toLanguageTag).collect(Collectors.joining(","));
    }

    public static Context apply(Context context) {
        final List<Locale> locale = get();
        if (locale.isEmpty()) {
            // get() returns a fresh list, so adding the system locale here does not change the
            // stored tag.
            locale.add(getDefaultSystemLocale());
        }

        Locale.setDefault(locale.get(0));
        return ResourcesCompat.getInstance().changeLocale(context, locale);
    }

    public static void apply(List<Locale> locale) {
        if (locale.isEmpty()) {
            locale.add(getDefaultSystemLocale());
        }

        // Only the first locale is compared, and the theme is reloaded only when it differs from
        // the current default.
        if (Locale.getDefault().equals(locale.get(0))) {
            return;
        }

        ThemeUtil.reloadAndRefresh();
    }

    /**
     * Stores the given locales as the app locales and applies them.
     */
    public static void set(List<Locale> commaSeparatedTag) {
        CURRENT_LOCALE.onValue(preference -> preference.set(toTag(commaSeparatedTag)));
        // When the list is empty, apply() adds the system locale to the caller's list.
        apply(commaSeparatedTag);
    }

    /**
     * Empty locales means that, Not user picked locale was selected
     */
    public static void clear() {
        set(new ArrayList<>());
    }

    public static void setTag(String commaSeparatedTag) {
        set(parse(commaSeparatedTag));
    }

    public static List<Locale> get() {
        return CURRENT_LOCALE.hasValue() ? parse(CURRENT_LOCALE.get().get()) : new ArrayList<>();
    }

    public static String getTag() {
        return toTag(get());
    }

    public static Locale getDefaultSystemLocale() {
        // Resources.getSystem() ignores any app-level locale override, so this is the device's
        // first locale.
        return ResourcesCompat.getInstance().getCurrentLocales(Resources.getSystem()).get(0);
    }

    public static Locale getDefaultFormatLocale() {
        return API.getDefaultFormatLocale();
    }

    public static Locale getDefaultDisplayLocale() {
        return API.getDefaultDisplayLocale();
    }

    public static Set<Locale> getAvailableLocales() {
        return AVAILABLE_LOCALES;
    }

    public static boolean isValid(Locale locale) {
        return getAvailableLocales().contains(locale);
    }

    /**
     * @param language
     * @return set of flags currently its only goes over country flags that may have emojis not all are guaranteed to exists
     */
    public static Set<String> getCountryFlags(Locale language) {
        return getCountries(language).stream()
                .map(LocaleUtil::getCountryFlag)
                .collect(Collectors.toSet());
    }

    public static String getCountryFlagForMajorLanguage(Locale locale) {
        // Only flags the device can draw count. Exactly one wins outright. Otherwise the fallback
        // table is tried, then the language code as a country code, and finally all flags joined,
        // which may be empty.
        final Set<String> flags = getCountryFlags(locale)
                .stream()
                .filter(TextUtil::canDisplayGlyph)
                .collect(Collectors.toSet());

        if (flags.size() == 1) {
            return flags.iterator().next();
        }

        String country = locale.getLanguage().toUpperCase(Locale.ROOT);
        String canonicalSpokenContry = COUNTRY_LOCALE_FALLBACKS.get(country);
        if (canonicalSpokenContry != null) {
            return getCountryFlag(canonicalSpokenContry);
        }

        if (AVAILABLE_COUNTRIES.contains(country)) {
            return getCountryFlag(country);
        }

        return TextUtils.join("", flags);
    }

    /**
     * @param language two-letter country code
     * @return flag emoji of the country, or an empty string if it cannot be built or displayed
     */
    public static String getCountryFlag(String language) {
        try {
            // Strings shorter than two characters throw and end up as "". Only the first two
            // characters are used.
            language = language.toUpperCase(Locale.ROOT);
            int countryCodeA = Character.codePointAt(language, 0) - UNICODE_ASCII_UPPERCASE_A + UNICODE_FLAGS_START;
            int countryCodeB = Character.codePointAt(language, 1) - UNICODE_ASCII_UPPERCASE_A + UNICODE_FLAGS_START;
            final String codePoints = new String(Character.toChars(countryCodeA)) + new String(Character.toChars(countryCodeB));
            if (!TextUtil.canDisplayGlyph(codePoints)) {
                return "";
            }
            return codePoints;
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * generate set of locale variance,
     *
     * @param targetLocale data will be used at {@link Locale#getCountry()} this locales will be compared at {@link Locale#getLanguage}
     * @return set of variance, or just set holding country code from the target locale if its country code is defined
     */
    public static Set<String> getCountries(Locale targetLocale) {
        // A locale that has a country yields only that country. Otherwise every country of an
        // available locale with the same language is returned.
        final String country = targetLocale.getCountry();
        if (!TextUtils.isEmpty(country)) {
            return Collections.singleton(country);
        }

        return AVAILABLE_LOCALES.stream()
                .filter(locale -> !TextUtils.isEmpty(locale.getCountry()))
                .filter(locale -> locale.getLanguage().equals(targetLocale.getLanguage()))
                .map(Locale::getCountry)
                .collect(Collectors.toSet());
    }

    private static class Api23 {
        protected Locale getDefaultFormatLocale() {
            return Locale.getDefault();
        }

        protected Locale getDefaultDisplayLocale() {
            return Locale.getDefault();
        }
    }

    private static class Api24 extends Api23 {
        @Override
        protected Locale getDefaultFormatLocale() {
            return Locale.getDefault(Locale.Category.FORMAT);
        }

        @Override
        protected Locale getDefaultDisplayLocale() {
            return Locale.getDefault(Locale.Category.DISPLAY);
        }
    }
}
