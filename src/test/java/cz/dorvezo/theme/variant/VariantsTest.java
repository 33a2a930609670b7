/*
 * Checks how Variants files candidate resources by their path. The directory names before the file
 * act as qualifiers such as language, language-region, density, smallest width and layout
 * direction, and they must fit the configured en-US xhdpi device. The file name gives extra states
 * such as "pressed" plus a format. put keeps only the best-ranked group, which is then looked up
 * by its set of extras. The Variant stubs carry no content, since only the paths are examined.
 */
package cz.dorvezo.theme.variant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.theme.Theme;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.util.Collections;

/**
 * A device with an xhdpi screen in en-US.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS-xhdpi")
public class VariantsTest {
    /**
     * Built anew for each test, so each test starts from an empty collection.
     */
    private final Variants mVariants = new Variants();

    @Before
    public void setUp() {
        AndroidUtil.setContext(RuntimeEnvironment.getApplication());
        // Sets Theme's static mDpi to null before each test, so no value left by an earlier test
        // carries over.
        ReflectionHelpers.setStaticField(Theme.class, "mDpi", null);
    }

    @Test
    public void aFilePathGivesQualifiersExtrasAndFormat() {
        Variant pressed = file();
        // In "pressed.9.png" the extras are {pressed} and the format is the rest after the first
        // dot, "9.png", not just "png".
        assertTrue(mVariants.put(pressed, new File("logo/en/pressed.9.png")));

        assertEquals("9.png", pressed.getFormat());
        assertSame(pressed, mVariants.get(Collections.singleton("pressed")));
    }

    @Test
    public void variantsOfEqualWeightSitSideBySideAndDefaultIsNoExtra() {
        Variant plain = file();
        Variant pressed = file();
        // "default" names the variant with no extras, so it is found under the empty set, and both
        // files have equal qualifiers, so neither displaces the other.
        mVariants.put(plain, new File("logo/default.png"));
        mVariants.put(pressed, new File("logo/pressed.png"));

        assertSame(plain, mVariants.get(Collections.emptySet()));
        assertSame(pressed, mVariants.get(Collections.singleton("pressed")));
    }

    @Test
    public void aQualifierThatDoesNotFitRejectsTheVariant() {
        // de is another language, en-GB another country, hdpi another density, and en/fr names two
        // languages, so each put returns false and nothing is stored.
        assertFalse(mVariants.put(file(), new File("logo/de/default.png")));
        assertFalse(mVariants.put(file(), new File("logo/en-GB/default.png")));
        assertFalse(mVariants.put(file(), new File("logo/hdpi/default.png")));
        assertFalse(mVariants.put(file(), new File("logo/en/fr/default.png")));
        assertTrue(mVariants.isEmpty());
    }

    @Test
    public void aBetterVariantDropsTheWorseAndAWorseOneIsRefused() {
        Variant country = file();
        // Each more specific locale outranks and replaces the previous one: en replaces the plain
        // file, and en-US replaces en.
        mVariants.put(file(), new File("logo/default.png"));
        mVariants.put(file(), new File("logo/en/default.png"));
        mVariants.put(country, new File("logo/en-US/default.png"));

        // A language-only path ranks below the stored en-US one, so even a new extra is refused
        // and the size stays 1.
        assertFalse(mVariants.put(file(), new File("logo/en/pressed.png")));
        assertEquals(1, mVariants.size());
        assertSame(country, mVariants.get(Collections.emptySet()));
    }

    @Test
    public void densityOutranksWidthDirectionAndLanguageAndTheNearestDensityWins() {
        // Density outranks country, layout direction and width together: xxhdpi replaces the
        // en-US/ldltr/sw10dp file, then the exact xhdpi match replaces xxhdpi as the nearer
        // density.
        Variant xhdpi = file();
        mVariants.put(file(), new File("logo/en-US/ldltr/sw10dp/default.png"));
        mVariants.put(file(), new File("logo/xxhdpi/default.png"));
        mVariants.put(xhdpi, new File("logo/xhdpi/default.png"));

        assertEquals(1, mVariants.size());
        assertSame(xhdpi, mVariants.get(Collections.emptySet()));
    }

    /**
     * A stub with no content, because these tests only exercise paths and ranking.
     */
    private static Variant file() {
        return new Variant() {
            @Override
            public InputStream open() {
                return null;
            }

            @Override
            public AssetFileDescriptor openFd() {
                return null;
            }
        };
    }
}
