/*
 * Starts the app so that GuiContext exists, registers a listener on each of two keys, changes one
 * of the keys and checks what was stored and which listener was called.
 */
package cz.dorvezo.content;

import static org.junit.Assert.assertEquals;

import cz.dorvezo.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GuiContextSettingsTest {

    /** A setting changed through the context is kept, and only the listeners of that key hear of it. */
    @Test
    public void changedSettingIsKeptAndItsListenersFire() {
        Application.start();
        GuiContext context = GuiContext.instance();
        List<String> heard = new ArrayList<>();
        // The listener reads the setting when it is called, so the recorded text also proves the
        // new value was already stored by then.
        context.register(key -> heard.add(key.name + "=" + context.lastEmailAddress.get()), context.lastEmailAddress);
        context.register(key -> heard.add(key.name), context.iddPrefix);

        context.lastEmailAddress.set("alice@example.com");
        // Runs the work posted to the main looper before checking what the listeners heard.
        ShadowLooper.idleMainLooper();

        assertEquals("alice@example.com", context.lastEmailAddress.get());
        assertEquals(List.of("lastEmailAddress=alice@example.com"), heard);
    }
}
