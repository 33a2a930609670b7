// Store stand-in for Google Play Billing (com.android.billingclient, whose service cannot be reached
// under Robolectric): a shadow of BillingClient.Builder whose build() gives a plain client of the
// stand-in's own in place of the library's BillingClientImpl (that class's bytecode cannot be
// instrumented). The connection comes up, every product asked for is offered at one price, and the
// store answers "unpaid": the user owns nothing and a purchase flow ends without payment (as if the
// user cancelled the purchase sheet). Answers arrive on the main looper, as the library's do.
// Only test code may put another store in its place (setStore), e.g. one that is paid.
// The library's parameter classes are read through their (obfuscated) accessors of billing 7.1.1.
package cz.dorvezo.stubs;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.AlternativeBillingOnlyAvailabilityListener;
import com.android.billingclient.api.AlternativeBillingOnlyInformationDialogListener;
import com.android.billingclient.api.AlternativeBillingOnlyReportingDetailsListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ExternalOfferAvailabilityListener;
import com.android.billingclient.api.ExternalOfferInformationDialogListener;
import com.android.billingclient.api.ExternalOfferReportingDetailsListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(value = BillingClient.Builder.class, isInAndroidSdk = false)
public class ShadowBillingClientBuilder {
    /** The price the store shows for every product. */
    public static final String PRICE = "€2.99";

    /** What the store answers about the user's purchases. */
    public interface Store {
        /** The purchases the user owns, signed by the store. */
        List<Purchase> purchases();

        /** The purchase sheet for the product: its purchase if it was paid for, otherwise null. */
        Purchase pay(String productId);
    }

    /** The stand-in's store: nothing is owned and nothing gets paid. */
    public static final Store UNPAID = new Store() {
        @Override
        public List<Purchase> purchases() {
            return Collections.emptyList();
        }

        @Override
        public Purchase pay(String productId) {
            return null;
        }
    };

    private static Store store = UNPAID;

    @RealObject
    private BillingClient.Builder builder;
    private PurchasesUpdatedListener listener;

    public static void setStore(Store answers) {
        store = answers;
    }

    @Resetter
    public static void reset() {
        store = UNPAID;
    }

    @Implementation
    protected BillingClient.Builder setListener(PurchasesUpdatedListener purchasesUpdatedListener) {
        listener = purchasesUpdatedListener;
        return builder;
    }

    @Implementation
    protected BillingClient build() {
        // Only the listener is checked here; the library's build also refuses a builder with no
        // context or without pending purchases enabled.
        if (listener == null)
            throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
        return new Client(listener);
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    private static ProductDetails details(String productId, String type) {
        try {
            JSONObject offer = new JSONObject().put("formattedPrice", PRICE)
                    .put("priceAmountMicros", 2990000L).put("priceCurrencyCode", "EUR");
            JSONObject json = new JSONObject().put("productId", productId).put("type", type)
                    .put("title", productId).put("name", productId).put("description", "")
                    .put("oneTimePurchaseOfferDetails", offer);
            return ReflectionHelpers.callConstructor(ProductDetails.class,
                    ReflectionHelpers.ClassParameter.from(String.class, json.toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stand-in's client: what the app calls is answered from the store, the rest is not offered. */
    private static class Client extends BillingClient {
        private final PurchasesUpdatedListener listener;
        private boolean connected;

        Client(PurchasesUpdatedListener listener) {
            this.listener = listener;
        }

        @Override
        public void startConnection(BillingClientStateListener stateListener) {
            // This is set before the answer is posted, so isReady is already true while
            // onBillingSetupFinished is still pending. The library's client becomes ready only
            // once its service is bound.
            connected = true;
            post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
        }

        @Override
        public boolean isReady() {
            return connected;
        }

        @Override
        public int getConnectionState() {
            return connected ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
        }

        @Override
        public void endConnection() {
            connected = false;
        }

        @Override
        public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
            List<ProductDetails> details = new ArrayList<>();
            // Every product asked for gets details, whether or not it exists and even with no
            // connection. The library leaves unknown products out and answers SERVICE_DISCONNECTED
            // when it is not ready.
            for (Object product : params.zza())
                details.add(details(((QueryProductDetailsParams.Product) product).zza(), ((QueryProductDetailsParams.Product) product).zzb()));
            post(() -> detailsListener.onProductDetailsResponse(result(BillingResponseCode.OK), details));
        }

        @Override
        public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
            // The product type in params is ignored, so every owned purchase is returned. The
            // library returns only purchases of the type asked for.
            List<Purchase> owned = new ArrayList<>(store.purchases());
            post(() -> purchasesListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), owned));
        }

        /** Shows the purchase sheet; its outcome goes to the builder's PurchasesUpdatedListener. */
        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            String productId = ((BillingFlowParams.ProductDetailsParams) params.zzh().get(0)).zza().getProductId();
            Purchase purchase = store.pay(productId);
            post(() -> {
                if (purchase != null)
                    listener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase));
                else
                    listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
            });
            return result(BillingResponseCode.OK);
        }

        @Override
        public BillingResult isFeatureSupported(String feature) {
            // Every feature is reported unsupported, whatever its name. The library answers OK for
            // the features the device's store offers.
            return result(BillingResponseCode.FEATURE_NOT_SUPPORTED);
        }

        @Override
        public BillingResult showAlternativeBillingOnlyInformationDialog(Activity activity, AlternativeBillingOnlyInformationDialogListener l) {
            throw unsupported();
        }

        @Override
        public BillingResult showExternalOfferInformationDialog(Activity activity, ExternalOfferInformationDialogListener l) {
            throw unsupported();
        }

        @Override
        public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener l) {
            throw unsupported();
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
            throw unsupported();
        }

        @Override
        public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
            throw unsupported();
        }

        @Override
        public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener l) {
            throw unsupported();
        }

        @Override
        public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener l) {
            throw unsupported();
        }

        @Override
        public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener l) {
            throw unsupported();
        }

        @Override
        public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener l) {
            throw unsupported();
        }

        @Override
        public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener l) {
            throw unsupported();
        }

        @Override
        public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener l) {
            throw unsupported();
        }

        @Override
        public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener l) {
            throw unsupported();
        }

        @Override
        public void queryPurchasesAsync(String type, PurchasesResponseListener l) {
            throw unsupported();
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
            throw unsupported();
        }

        /**
         * The library's client does not throw from these calls; it reports failures through the
         * BillingResult or the listener.
         */
        private static UnsupportedOperationException unsupported() {
            return new UnsupportedOperationException("Not offered by the store stand-in");
        }
    }
}
