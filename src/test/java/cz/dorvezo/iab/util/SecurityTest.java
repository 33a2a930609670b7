/*
 * Checks Security.verifyPurchase against PaidStore's test key pair. The one pairing that passes is
 * the store's public key with a signature made over exactly the same bytes. Changed data, a
 * signature from another key, a null key and a signature that is not Base64 all fail.
 */
package cz.dorvezo.iab.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cz.dorvezo.iab.PaidStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    private static final String DATA = "{\"productId\":\"app.addon.zrtp\",\"purchaseState\":0}";

    @Test
    public void onlyTheStoreKeysSignatureOfTheVeryDataPasses() throws Exception {
        String signature = PaidStore.sign(DATA, PaidStore.privateKey());
        assertTrue(Security.verifyPurchase(PaidStore.publicKey(), DATA, signature));
        // Turns purchaseState 0 into 1 while keeping the signature of the old text.
        assertFalse(Security.verifyPurchase(PaidStore.publicKey(), DATA.replace("0}", "1}"), signature));
        // Uses a newly generated key pair, so the signature is valid but made by a different key.
        assertFalse(Security.verifyPurchase(PaidStore.publicKey(), DATA, PaidStore.sign(DATA, PaidStore.generate().getPrivate())));
        assertFalse(Security.verifyPurchase(null, DATA, signature));
        // A malformed signature gives false rather than an exception.
        assertFalse(Security.verifyPurchase(PaidStore.publicKey(), DATA, "not base64 !"));
    }
}
