/*
 * Tests how a set of dial actions keyed by scope picks an action, and how the long-press and
 * single-tap sets follow their preferences.
 */
package cz.dorvezo.libsoftphone.data;

import static org.junit.Assert.assertEquals;

import cz.dorvezo.app.Application;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialActionSetTest {

    @Test
    public void aScopeWithoutItsOwnActionUsesTheDefaultScope() {
        // Scopes and actions are parallel arrays, so index 0 pairs the empty scope with
        // VOICE_CALL. The empty scope is the fallback, which is why the unlisted scope "other"
        // gives VOICE_CALL.
        DialActionSet set = new DialActionSet(new String[]{"", "gsm"}, new DialAction[]{DialAction.VOICE_CALL, DialAction.TEXT});
        assertEquals(DialAction.TEXT, set.dialActionForScope("gsm"));
        assertEquals(DialAction.VOICE_CALL, set.dialActionForScope("other"));
        // The JSON form maps each scope string to its action's id.
        assertEquals("{\"\":\"voiceCall\",\"gsm\":\"text\"}", set.asJson().toString());
    }

    @Test
    public void gestureSetsFollowTheirPreferences() {
        Application.start();
        SoftphoneGuiContext.instance().dialActionOnLongPress.set(DialAction.VIDEO_CALL);
        assertEquals(DialAction.VIDEO_CALL, DialActionSet.dialActionSetForLongPress().dialActionForScope(""));
        // Single tap is expected to give VOICE_CALL even though no preference was set for it here.
        assertEquals(DialAction.VOICE_CALL, DialActionSet.dialActionSetForSingleTap().dialActionForScope(""));
    }
}
