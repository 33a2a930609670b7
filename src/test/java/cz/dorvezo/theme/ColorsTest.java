/*
 * Pins how theme colour strings are parsed: hex with three, six or eight digits, basic names in
 * any case, and "@" references. The static parse does not follow references and returns null for
 * anything it cannot read. A Colors instance built from dictionaries resolves references from its
 * entries first, then from app colours, then falls back to transparent. Later sources and injected
 * entries override earlier ones.
 */
package cz.dorvezo.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ColorsTest {

    @Before
    public void bindContext() {
        // App colours are looked up through this context, so it is bound before each test.
        AndroidUtil.setContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void hexValuesScaleShortDigitsAndTakeAlphaLast() {
        // Each short digit is doubled: f becomes ff (255), 8 becomes 88 (136), and 0 becomes 00.
        assertEquals(Color.rgb(255, 136, 0), (int) Colors.parse("#f80"));
        assertEquals(Color.rgb(0x12, 0x34, 0x56), (int) Colors.parse("#123456"));
        // Eight digits are read as RRGGBBAA, so the trailing 80 is the alpha.
        assertEquals(Color.argb(0x80, 0xFF, 0, 0), (int) Colors.parse("#FF000080"));
    }

    @Test
    public void basicNamesMatchInAnyCase() {
        assertEquals(0xFF000080, (int) Colors.parse("navy"));
        assertEquals(0xFF000080, (int) Colors.parse("NaVy"));
        // "none" stands for fully transparent.
        assertEquals(Color.TRANSPARENT, (int) Colors.parse("none"));
    }

    @Test
    public void badDigitsLengthsNamesAndReferencesDoNotParse() {
        assertNull(Colors.parse("#ggg"));
        // Five digits match none of the accepted lengths, which are 3, 6 and 8.
        assertNull(Colors.parse("#12345"));
        assertNull(Colors.parse("orange"));
        // The static parse has no dictionaries, so even a known reference gives null.
        assertNull(Colors.parse("@badge"));
        assertNull(Colors.parse(""));
    }

    @Test
    public void referencesFollowThemeEntriesThenAppColoursThenTransparent() {
        Colors colors = new Colors(Arrays.asList(
                dict("{\"a\": \"@b\", \"b\": \"#0f0\", \"badge\": \"#00f\"}")));

        // References chain: @a points to @b, which is #0f0, pure green.
        assertEquals(Color.GREEN, (int) colors.get("@a"));
        assertEquals(Color.BLUE, (int) colors.get("@badge"));
        // This name is not in the dictionary, so the app's colour of that name is used.
        assertEquals(0xFF1565C0, (int) colors.get("@toolbar_background"));
        assertEquals(Color.TRANSPARENT, (int) colors.get("@no_such_colour"));
        assertEquals(Color.RED, (int) colors.get("red"));
    }

    @Test
    public void laterSourcesAndInjectedEntriesWin() {
        Colors colors = new Colors(Arrays.asList(dict("{\"a\": \"red\"}"), dict("{\"a\": \"blue\"}")));
        assertEquals(Color.BLUE, (int) colors.get("@a"));

        colors.inject(dict("{\"a\": \"#fff\", \"bad\": \"#12\"}"));
        assertEquals(Color.WHITE, (int) colors.get("@a"));
        // An entry whose value does not parse resolves to transparent, the same as a missing
        // entry.
        assertEquals(Color.TRANSPARENT, (int) colors.get("@bad"));
    }

    /**
     * Shared with the other theme tests to build a dictionary from JSON text.
     */
    static Json.Dict dict(String json) {
        return Json.parse(json).asDict();
    }
}
