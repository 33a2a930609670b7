/*
 * Checks that the Resources built by ResourcesProvider.create takes the app's own strings and
 * plurals from a StringsLoader, asked by resource entry name. For framework ids, and for names the
 * loader returns null for, it falls back to the base Resources. A recording loader stands in for
 * the string source: it logs each name asked for and returns a settable text, so each test can
 * check both the result and the exact lookups made.
 */
package cz.dorvezo.theme.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.res.Resources;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.translations.StringsLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ResourcesProviderTest {
    private final Loader mLoader = new Loader();
    private Resources mResources;

    @Before
    public void setUp() {
        AndroidUtil.setContext(RuntimeEnvironment.getApplication());
        // The base Resources come from the application's base context, so fallback answers are the
        // packaged strings.
        mResources = ResourcesProvider.create(RuntimeEnvironment.getApplication().getBaseContext().getResources(), mLoader);
    }

    @Test
    public void ownStringsAndPluralsComeFromTheLoaderByEntryName() {
        // The loader's text is used as a format string, so getString with the argument 3 yields "3
        // at once".
        mLoader.text = "%d at once";

        assertEquals("3 at once", mResources.getString(R.string.max_call_limit, 3));
        assertEquals("place_call_missing_permissions/2", mResources.getQuantityString(R.plurals.place_call_missing_permissions, 2));
        // Plural requests are logged as "name/quantity", so this list shows each call asked the
        // loader once, by entry name and count.
        assertEquals("[max_call_limit, place_call_missing_permissions/2]", mLoader.asked.toString());
    }

    @Test
    public void frameworkTextsAndTextsTheLoaderLacksComeFromTheBase() {
        // A null from the loader means it lacks the text, and the base Resources answer instead.
        mLoader.text = null;

        assertEquals("Agree", mResources.getString(R.string.agree));
        assertFalse(mResources.getString(android.R.string.ok).isEmpty());
        // Only the app's own id reached the loader; android.R.string.ok was served by the base
        // without asking it.
        assertEquals("[agree]", mLoader.asked.toString());
    }

    private static class Loader implements StringsLoader {
        final List<String> asked = new ArrayList<>();
        String text;

        @Override
        public String getText(List<Locale> locales, String name) {
            asked.add(name);
            return text;
        }

        @Override
        public String getQuantityText(List<Locale> locales, String name, int n) {
            // Echoes the request back, so the returned quantity string shows which entry name and
            // count were passed.
            asked.add(name + "/" + n);
            return name + "/" + n;
        }

        @Override
        public void reset() {
        }

        @Override
        public void addOnResetListener(Runnable listener) {
        }

        @Override
        public Set<Locale> getSupportedLocales() {
            return null;
        }
    }
}
