package cz.dorvezo.iab.util;

import android.text.TextUtils;
import android.util.Base64;

import cz.dorvezo.ali.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that purchase data was signed by the store with the app's key.
 */
public final class Security {
    private static final Log LOG = new Log(Security.class);

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    private Security() {
    }

    /**
     * @param base64PublicKey the store's Base64-encoded X.509 RSA public key of the app
     * @param signedData      the purchase JSON as the store sent it
     * @param signature       the Base64-encoded signature of {@code signedData}
     * @return true only when all three are given and the signature verifies; false otherwise
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            LOG.warning("Purchase verification failed: missing data");
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(base64PublicKey.trim(), Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            boolean valid = verifier.verify(Base64.decode(signature, Base64.DEFAULT));
            if (!valid)
                LOG.warning("Purchase verification failed: signature does not match");
            return valid;
        } catch (Exception e) {
            LOG.warning("Purchase verification failed: %s", e.toString());
            return false;
        }
    }
}
