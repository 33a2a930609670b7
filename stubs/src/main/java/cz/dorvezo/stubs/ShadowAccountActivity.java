// Engine stand-in for cz.dorvezo.forms.activity.AccountActivity's natives (the engine's external
// provisioning of an account): needsExternalProvisioning, extProvRequest. The stand-in has no
// provisioning server, so no account needs one and a request never starts; the account form then
// saves the account itself.
package cz.dorvezo.stubs;

import cz.dorvezo.forms.activity.AccountActivity;
import cz.dorvezo.libsoftphone.account.AccountXml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(AccountActivity.class)
public class ShadowAccountActivity extends ShadowActivity {
    @Implementation
    protected boolean needsExternalProvisioning(AccountXml xml) {
        return false;
    }

    @Implementation
    protected boolean extProvRequest(AccountXml xml) {
        return false;
    }
}
