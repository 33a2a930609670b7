package cz.dorvezo.iab;

import android.util.Base64;

import com.android.billingclient.api.Purchase;

import cz.dorvezo.stubs.ShadowBillingClientBuilder;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

/**
 * Test-only store that is paid: the purchase sheet sells every product, and the store signs its
 * purchases with a key pair made for the test. Installing it gives the app that key as the store's
 * public key; the app itself has none.
 */
public class PaidStore implements ShadowBillingClientBuilder.Store {
    private static final KeyPair KEYS = generate();

    public final List<Purchase> owned = new ArrayList<>();

    /** Puts a paid store in place of the stand-in's unpaid one, and gives the app its public key. */
    public static PaidStore install() throws ReflectiveOperationException {
        PaidStore store = new PaidStore();
        ShadowBillingClientBuilder.setStore(store);
        Field key = IabManager.class.getDeclaredField("IAB_PUBLIC_KEY");
        key.setAccessible(true);
        key.set(IabManager.getInstance(), publicKey());
        return store;
    }

    public static String publicKey() {
        return Base64.encodeToString(KEYS.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /** The purchase of the product as the store sends it, signed with the key. */
    public static Purchase purchase(String productId, PrivateKey key) throws Exception {
        String json = new JSONObject().put("orderId", "GPA.0001").put("productId", productId)
                .put("packageName", RuntimeEnvironment.getApplication().getPackageName())
                .put("purchaseTime", 1700000000000L).put("purchaseState", 0)
                .put("purchaseToken", "token-" + productId).toString();
        return new Purchase(json, sign(json, key));
    }

    public static String sign(String data, PrivateKey key) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key);
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    public static PrivateKey privateKey() {
        return KEYS.getPrivate();
    }

    public static KeyPair generate() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public List<Purchase> purchases() {
        return owned;
    }

    @Override
    public Purchase pay(String productId) {
        try {
            Purchase purchase = purchase(productId, KEYS.getPrivate());
            owned.add(purchase);
            return purchase;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
