// Engine stand-in for the native of cz.dorvezo.iab.IabManager: isAddonLicensePresent, the engine's
// check for an add-on licence that came with the app. The stand-in has no licence and no key, so it
// always refuses: every add-on is to be bought in the store (ShadowBillingClient).
package cz.dorvezo.stubs;

import cz.dorvezo.iab.IabManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

@Implements(IabManager.class)
public class ShadowIabManager {
    @Implementation
    protected static boolean isAddonLicensePresent(String addonId) {
        return false;
    }

    /** Each test starts the app afresh: no manager, store client or key of one test reaches the next. */
    @Resetter
    public static void reset() {
        ReflectionHelpers.setStaticField(IabManager.class, "sIabManager", null);
    }
}
