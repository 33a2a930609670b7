/*
 * Pins how theme dimension strings become whole pixels on an xhdpi device, where one dp is two
 * pixels. The static parse accepts a non-negative number that starts with a digit, with an
 * optional dp, sp or px unit and no space before it. For anything else it returns null. A
 * Dimensions instance also resolves "@" references, first from theme dictionaries and then from
 * the app's dimensions.
 */
package cz.dorvezo.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cz.dorvezo.ali.AndroidUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class DimensionsTest {

    @Before
    public void bindContext() {
        AndroidUtil.setContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void unitsConvertToWholePixelsAndBareNumbersAreDp() {
        assertEquals(8, (int) Dimensions.parse("4"));
        assertEquals(8, (int) Dimensions.parse("4dp"));
        // 1.5 dp times 2 gives 3 px.
        assertEquals(3, (int) Dimensions.parse("1.5dp"));
        // At the default font scale, sp converts the same as dp.
        assertEquals(8, (int) Dimensions.parse("4sp"));
        // A px value is taken as it is.
        assertEquals(4, (int) Dimensions.parse("4px"));
    }

    @Test
    public void unknownUnitsSignsAndReferencesDoNotParse() {
        assertNull(Dimensions.parse("4em"));
        assertNull(Dimensions.parse("-4dp"));
        // A digit is required before the decimal point.
        assertNull(Dimensions.parse(".5dp"));
        assertNull(Dimensions.parse("4 dp"));
        assertNull(Dimensions.parse("@main_content_lr_padding"));
    }

    @Test
    public void referencesTakeThemeEntriesBeforeAppDimensions() {
        Dimensions dimensions = new Dimensions(Arrays.asList(ColorsTest.dict("{\"gap\": \"3px\", \"bad\": \"3em\"}")));

        assertEquals(3, (int) dimensions.get("@gap"));
        // This name is not in the dictionary, so the app's dimension of that name is used,
        // converted to pixels.
        assertEquals(32, (int) dimensions.get("@main_content_lr_padding"));
        // Unlike colours, a bad or missing reference gives null rather than a fallback value.
        assertNull(dimensions.get("@bad"));
        assertNull(dimensions.get("@no_such_dimension"));
        // A plain value is parsed without a lookup: 1 dp gives 2 px.
        assertEquals(2, (int) dimensions.get("1"));
    }
}
