/*
 * Checks that Instance.init builds the engine's preferences from the Preferences subclass it is
 * given. An abstract subclass makes init fail with IllegalArgumentException, whose cause is the
 * reflection error. Each test is followed by clearing the shared static Instance.preferences.
 */
package cz.dorvezo.libsoftphone;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import cz.dorvezo.ali.Xml;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstanceInitTest {
    /** Preferences of an app, constructed by the engine through the factory. */
    public static class AppPreferences extends Preferences {
        /**
         * A Key field that the factory is expected to set up along with the instance.
         */
        public final Key<String> greeting = new Key<>("greeting");
    }

    /** Cannot be constructed. */
    public abstract static class AbstractPreferences extends Preferences {
    }

    private final Context context = ApplicationProvider.getApplicationContext();

    @After
    public void tearDown() {
        // init stores into a static field, so it is cleared here to keep one test's preferences
        // from leaking into the next.
        Instance.preferences = null;
    }

    @Test
    public void initWithAClassConstructsThePreferencesFromIt() {
        // The "license" Xml is enough for init to return true.
        assertTrue(Instance.init(context, new Xml("license"), AppPreferences.class));
        assertTrue(Instance.preferences instanceof AppPreferences);
    }

    @Test
    public void aClassThatCannotBeConstructedFailsWithIllegalArgumentException() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> Instance.init(context, new Xml("license"), AbstractPreferences.class));
        // The reflection failure is kept as the cause rather than dropped.
        assertTrue(e.getCause() instanceof ReflectiveOperationException);
    }
}
