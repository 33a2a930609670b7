/*
 * Checks that a dial action parsed from an id with a scope prefix behaves as its base action for
 * labels and for configuration lookups.
 */
package cz.dorvezo.libsoftphone.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cz.dorvezo.softphone.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialActionTest {

    @Test
    public void aScopedIdCountsAsItsBaseAction() {
        DialAction scoped = DialAction.from("sip/videoCall");
        // A bare known id returns the shared constant itself. An unknown id such as "custom" keeps
        // the id as its label.
        assertSame(DialAction.VIDEO_CALL, DialAction.from("videoCall"));
        assertEquals("Video call", scoped.getLabel());
        assertEquals("custom", DialAction.from("custom").getLabel());
        ArrayList<DialAction> config = new ArrayList<>(List.of(scoped));
        // The config holds only the scoped "sip/videoCall" entry, yet it matches VIDEO_CALL and
        // does not match VOICE_CALL.
        assertTrue(Utils.isConfigurableDialAction(config, DialAction.VIDEO_CALL));
        assertFalse(Utils.isConfigurableDialAction(config, DialAction.VOICE_CALL));
    }
}
