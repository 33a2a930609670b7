/*
 * Checks how a URI is matched when one scheme is registered for several uses: the shape of the
 * rest of the link picks the use. A _cmd query means a command, an embedded https URL means a
 * provisioning link, user:password@host means inline provisioning, and anything else means a call.
 */
package cz.dorvezo.deeplink.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import cz.dorvezo.deeplink.entity.SupportedScheme.Type;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SupportedSchemeTest {

    private static Type detect(Set<SupportedScheme> schemes, String uri) {
        SupportedScheme scheme = SupportedScheme.tryDetectSupportedScheme(schemes, Uri.parse(uri));
        // Reduces the match to its type, or null when no use fits.
        return scheme == null ? null : scheme.getType();
    }

    @Test
    public void aSchemeOfSeveralUsesIsToldByTheShapeOfTheLink() {
        Set<SupportedScheme> all = Set.of(new SupportedScheme(Type.Call, "x"), new SupportedScheme(Type.ProvLink, "x"),
                new SupportedScheme(Type.Provisioning, "x"), new SupportedScheme(Type.Command, "x"));
        assertEquals(Type.Command, detect(all, "x:?_cmd=app%3A%2F%2Fsettings"));
        assertEquals(Type.ProvLink, detect(all, "x:https://example.org/p.xml"));
        assertEquals(Type.Provisioning, detect(all, "x:alice:pw@example.com"));
        assertEquals(Type.Call, detect(all, "x:123"));
        // A plain number fits only the call use, so with no call use registered for the scheme
        // nothing is detected.
        assertNull(detect(Set.of(new SupportedScheme(Type.Provisioning, "x"), new SupportedScheme(Type.Command, "x")), "x:123"));
    }
}
