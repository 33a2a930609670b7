/*
 * Checks that the deep link service maps a URI's scheme to the use that the app's supported
 * schemes register for it, and returns null for a scheme the app does not support. The assertions
 * cover a call, a provisioning link, inline provisioning and a command.
 */
package cz.dorvezo.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import cz.dorvezo.app.Application;
import cz.dorvezo.deeplink.entity.SupportedScheme;
import cz.dorvezo.deeplink.entity.SupportedScheme.Type;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeeplinkServiceImplTest {

    private static SupportedScheme resolve(String uri) {
        return Application.getService(DeeplinkService.class).tryResolveUri(Uri.parse(uri));
    }

    @Test
    public void aLinkResolvesToTheUseOfItsSchemeInTheSupportedSchemes() {
        assertEquals(new SupportedScheme(Type.Call, "tel"), resolve("tel:123"));
        assertEquals(new SupportedScheme(Type.Call, "sip"), resolve("sip:alice@example.com"));
        assertEquals(new SupportedScheme(Type.ProvLink, "dorvezoprovs"), resolve("dorvezoprovs:https://example.org/p.xml"));
        assertEquals(new SupportedScheme(Type.Provisioning, "csc"), resolve("csc:alice:pw@example.com"));
        assertEquals(new SupportedScheme(Type.Command, "dorvezo"), resolve("dorvezo:?_cmd=app%3A%2F%2Fsettings"));
        // mailto is not among the supported schemes, so nothing resolves.
        assertNull(resolve("mailto:alice@example.com"));
    }
}
