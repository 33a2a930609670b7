/*
 * Checks how theme text is resolved on an en-US device. An "@" name is looked up among the app's
 * strings, and other text is returned unchanged. A JSON object of translations is resolved against
 * the device locale, trying language with country, then language alone, then the empty key as the
 * default.
 */
package cz.dorvezo.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A device in en-US.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class StringsTest {

    @Before
    public void bindContext() {
        // App strings are looked up through this context.
        AndroidUtil.setContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void keysAreLookedUpByNameAndOtherTextIsKept() {
        assertEquals("Call-through", Strings.get("@call_through_contact"));
        // A JSON string value resolves the same way as a raw string.
        assertEquals("Call-through", Strings.get(new Json("@call_through_contact")));
        assertNull(Strings.get("@no_such_text"));
        assertEquals("plain", Strings.get("plain"));
    }

    @Test
    public void translationsFallFromLanguageAndCountryToLanguageToDefault() {
        assertEquals("us", Strings.get(json("{\"en-US\": \"us\", \"en\": \"en\", \"\": \"any\"}")));
        // The only country entry is en-GB, which does not match en-US, so the bare en entry is
        // used.
        assertEquals("en", Strings.get(json("{\"en-GB\": \"gb\", \"en\": \"en\", \"\": \"any\"}")));
        // No entry matches the language, so the empty key is used as the default.
        assertEquals("any", Strings.get(json("{\"de\": \"de\", \"\": \"any\"}")));
        // An explicit null for the matching language gives null rather than falling through to the
        // default.
        assertNull(Strings.get(json("{\"en\": null, \"\": \"any\"}")));
    }

    private static Json json(String text) {
        return Json.parse(text);
    }
}
