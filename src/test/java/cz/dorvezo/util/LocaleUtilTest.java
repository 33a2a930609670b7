package cz.dorvezo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Locale;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LocaleUtilTest {
    private final Locale mDefault = Locale.getDefault();

    @After
    public void restoreDefaultLocale() {
        Locale.setDefault(mDefault);
    }

    @Test
    public void parseDropsUnavailableLocalesAndReadsNoneAsEmpty() {
        assertTrue(LocaleUtil.parse(null).isEmpty());
        assertTrue(LocaleUtil.parse("").isEmpty());
        assertTrue(LocaleUtil.parse("none").isEmpty());
        assertEquals(List.of(Locale.forLanguageTag("de-DE"), Locale.forLanguageTag("cs-CZ")),
                LocaleUtil.parse("de-DE,xx-QQ,cs-CZ"));
    }

    @Test
    public void toTagIsReadBackByParse() {
        List<Locale> locales = List.of(Locale.forLanguageTag("en-US"), Locale.forLanguageTag("fr"));
        assertEquals("en-US,fr", LocaleUtil.toTag(locales));
        assertEquals(locales, LocaleUtil.parse(LocaleUtil.toTag(locales)));
        assertEquals("", LocaleUtil.toTag(List.of()));
    }

    @Test
    public void countriesOfALanguageAreThoseOfItsAvailableLocales() {
        assertEquals(Set.of("GB"), LocaleUtil.getCountries(Locale.forLanguageTag("en-GB")));
        Set<String> german = LocaleUtil.getCountries(Locale.forLanguageTag("de"));
        assertTrue(german.containsAll(Set.of("DE", "AT", "CH")));
        assertTrue(german.stream().noneMatch(String::isEmpty));
    }

    @Test
    public void chosenLocalesAreStoredInTheLocalePreferencesAndClearedToNone() {
        // LocaleUtil opens its preferences once per process, with the app of the first test that
        // loads it, so the stored tag is read back through LocaleUtil, not through this test's app.
        // The first chosen locale is made the default beforehand, so applying it reloads no theme.
        Locale.setDefault(Locale.forLanguageTag("de-DE"));
        LocaleUtil.setTag("de-DE,cs-CZ");

        assertEquals(List.of(Locale.forLanguageTag("de-DE"), Locale.forLanguageTag("cs-CZ")), LocaleUtil.get());
        assertEquals("de-DE,cs-CZ", LocaleUtil.getTag());

        Locale.setDefault(LocaleUtil.getDefaultSystemLocale());
        LocaleUtil.clear();
        assertTrue(LocaleUtil.get().isEmpty());
        assertEquals("", LocaleUtil.getTag());
    }
}
