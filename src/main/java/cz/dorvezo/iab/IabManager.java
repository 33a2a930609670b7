/*
 * Sells add-ons as in-app products through the Play Billing client. The add-on list comes from an
 * addons.xml asset; add-ons without a native license are looked up as INAPP products, and purchase
 * results turn add-ons on or off through GuiContext. One shared instance holds the billing client,
 * the product details map and a connected flag. init must run first, since every request path uses
 * mBillingClient. Requests go through executeServiceRequest, which reconnects when the flag is
 * false, and results reach the listener interfaces through AndroidUtil.rendezvous after the
 * purchase signature is checked against a key read from an asset.
 */
package cz.dorvezo.iab;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Activity;
import cz.dorvezo.commons.util.CollectionUtil;
import cz.dorvezo.commons.util.StringUtil;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.R;
import cz.dorvezo.iab.util.Security;
import cz.dorvezo.libsoftphone.SDK;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class IabManager implements PurchasesUpdatedListener {
    /**
     * Set when the single instance is created, by reading the key asset. It stays null if the
     * asset is missing or unreadable, and that value is passed to every signature check.
     */
    private final String IAB_PUBLIC_KEY = getAppPublicKey();

    /**
     * Short add-on id; the billing product id is this id prefixed by the application id, as built
     * by getFullyQualifiedAddonId.
     */
    public static final String ZRTP = "addon.zrtp";
    private static final Log LOG = new Log(IabManager.class);
    /**
     * Created on the first getInstance call and shared by every caller afterwards.
     */
    private static IabManager sIabManager;
    /**
     * Parsed addons.xml content, loaded on first use and handed out by reference by
     * getRecognizedAddonList.
     */
    private static ArrayList<Addon> recognizedAddons;
    /**
     * Created by init and used by every billing request. dispose sets it to null, but only when
     * the client reports ready.
     */
    private BillingClient mBillingClient;
    /**
     * Maps a fully qualified product id (application id + "." + add-on id) to its billing details.
     * It is filled only by the first inventory load while null, and dispose clears it.
     */
    private Map<String, ProductDetails> mAddon2Info;

    /**
     * Receives purchase flow outcomes. When null, a successful purchase still enables the add-on
     * and a failure is only logged.
     */
    private IabPurchaseFlowListener mIabPurchaseFlowListener;
    private Set<String> mTokensToBeConsumed;
    /**
     * Holds the last setup outcome and is cleared on disconnect. executeServiceRequest reads it to
     * decide whether to reconnect before running a request.
     */
    private boolean mIsServiceConnected;


    private IabManager() {
    }


    /**
     * The outer check skips the lock once the instance exists. The inner check stops two threads
     * that both saw null from each creating an instance.
     */
    public static IabManager getInstance() {
        if (sIabManager == null) {
            synchronized (IabManager.class) {
                if (sIabManager == null) {
                    sIabManager = new IabManager();
                }
            }
        }
        return sIabManager;
    }

    @Nullable
    public IabPurchaseFlowListener getIabPurchaseFlowListener() {
        return mIabPurchaseFlowListener;
    }

    public void setIabPurchaseFlowListener(IabPurchaseFlowListener mIabPurchaseFlowListener) {
        this.mIabPurchaseFlowListener = mIabPurchaseFlowListener;
    }

    /**
     * Builds the client with this object as the purchase listener and with pending purchases
     * enabled, then connects. The setup listener receives only whether setup returned OK. Other
     * requests dereference mBillingClient, so this must run before any of them.
     */
    public void init(Context context, IabSetupListener listener) {
        mBillingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();
         startServiceConnection(listener::onSetupFinished);
    }

    /* ---------------- Sku query and purchase evaluation */
    public void queryInventory(boolean runWithProgressDialog, IabInventoryQueryListener listener) {
        // Asks for billing details of each add-on still lacking a license, as INAPP products named
        // by their fully qualified id. When the SDK lacks the Addons feature, every id is null and
        // filtered out, so the product list is empty. The response goes through rendezvous before
        // the listener hears of it.
        AndroidUtil.rendezvous(() -> {
            if (runWithProgressDialog) {
                listener.showProgressDialog(true);
            }
            queryProductDetailsAsync(
                    getAddonsAvailableForPurchase().stream()
                            .map(IabManager::getFullyQualifiedAddonId)
                            .filter(Objects::nonNull)
                            .map(productId -> QueryProductDetailsParams.Product.newBuilder()
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .setProductId(productId)
                                    .build())
                            .collect(Collectors.toList()),
                    (success, details) -> AndroidUtil.rendezvous(() -> {
                        if (success) {
                            LOG.debug("Successfully queried InApp products");
                            onInventoryLoaded(details, listener);
                        } else {
                            listener.inventoryQueryFailed();
                            LOG.debug("InApp Sku query failed");
                        }
                    }));
        });
    }

    /**
     * Sends the query once a connection exists, and counts the call as a success only when the
     * billing response code is OK. If connecting fails, the listener gets false with a null list.
     */
    private void queryProductDetailsAsync(List<QueryProductDetailsParams.Product> productList, IabSkuDetailsListener listener) {
        executeServiceRequest(connected -> {
            if (connected) {
                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(productList)
                                .build();
                mBillingClient.queryProductDetailsAsync(queryProductDetailsParams,
                        (billingResult, details) -> listener.onProductDetailsResponse(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK, details));
            } else {
                listener.onProductDetailsResponse(false, null);
            }

        });
    }

    private void onInventoryLoaded(List<ProductDetails> inventory, IabInventoryQueryListener listener) {
        LOG.debug("Inventory loaded");
        // Only the first loaded inventory is kept; later loads leave the map unchanged until
        // dispose clears it. Collectors.toMap throws IllegalStateException if two details share a
        // product id.
        if (mAddon2Info == null) {
            mAddon2Info = inventory.stream().collect(Collectors.toMap(
                    ProductDetails::getProductId,
                    productDetails -> productDetails
            ));
        }

        listener.inventoryLoaded();
    }


    /* In app purchases query */

    public void queryPurchases(IabPurchaseQueryListener listener) {
        // The dialog is shown before the connection check, and onQueryPurchasesFinished hides it
        // on every outcome.
        if (listener != null) {
            listener.showProgressDialog(true);
        }
        executeServiceRequest(connected -> performQueryPurchasesRequest(listener, connected));
    }

    /**
     * Without a connection, failure is reported straight away. The query covers INAPP purchases
     * only.
     */
    private void performQueryPurchasesRequest(IabPurchaseQueryListener listener, boolean connected) {
        if (!connected) {
            onQueryPurchasesFinished(false, null, listener);
            return;
        }
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP) // If we need to support subs licences, we need a separate query.
                .build();
        // Any OK response counts as success, even with an empty list. Other codes are logged and
        // reported as failure with no result.
        mBillingClient.queryPurchasesAsync(queryPurchasesParams, (billingResult, list) -> {
            // If operation successfull here.. meaning even empty list => success
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                onQueryPurchasesFinished(true, new PurchasesResult(billingResult, list), listener);
            }
            // Response code error
            else {
                LOG.debug("Got an error response trying to query in app purchases: %d", billingResult.getResponseCode());
                onQueryPurchasesFinished(false, null, listener);
            }
        });
    }


    /**
     * Reconciles licenses with the owned purchases. Each available add-on whose fully qualified id
     * equals a purchase's first SKU, and whose signature verifies, is enabled and recorded under
     * its short id. Every other available add-on is disabled. Example: available A and B with one
     * valid purchase for A leaves A enabled and in the map, and B disabled.
     */
    private void onQueryPurchasesFinished(boolean success, PurchasesResult purchasesResult, IabPurchaseQueryListener listener) {
        AndroidUtil.rendezvous(() -> {
            if (listener != null) {
                listener.showProgressDialog(false);
            }
            // A null client, as after dispose, makes the result count as failure even when the
            // query itself succeeded.
            if (success && mBillingClient != null && purchasesResult != null && purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                HashMap<String, Purchase> purchasedItems = new HashMap<>();
                // Starts from every available add-on and removes each matched one, so only those
                // without a valid purchase remain.
                ArrayList<Addon> unlicensed = new ArrayList<>(getAddonsAvailableForPurchase());

                for (Purchase purchase : purchasesResult.mPurchasesList) {
                    // The loop breaks at the first match, so one purchase enables at most one
                    // add-on.
                    for (Addon addon : getAddonsAvailableForPurchase()) {
                        if (getFullyQualifiedAddonId(addon).equals(purchase.getSkus().get(0)) && verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
                            purchasedItems.put(addon.getAddonId(), purchase);
                            GuiContext.instance().setAddonEnabled(addon.getAddonId(), true);
                            unlicensed.remove(addon);
                            break;
                        }
                    }
                }

                // Remove entitlement if purchase is revoked
                for (Addon addon : unlicensed) {
                    GuiContext.instance().setAddonEnabled(addon.getAddonId(), false);
                }

                // Map keys are short add-on ids, not billing product ids.
                if (listener != null) {
                    listener.purchasesLoaded(purchasedItems);
                }
            } else {
                if (listener != null) {
                    listener.onPurchaseQueryFailed();
                }
            }
        });
    }


    /*---------------------------------- Purchase finished handling ---------------------------------*/

    @Override
    public void onPurchasesUpdated(BillingResult responseCode, @Nullable List<Purchase> purchases) {
        // On OK with a list, each purchase whose first product id names an available add-on, and
        // whose signature verifies, enables that add-on and notifies the flow listener. Purchases
        // matching nothing are skipped without notice. Any other code, or OK with a null list,
        // becomes a localized message reported as failure.
        AndroidUtil.rendezvous(() -> {
            int responseInt = responseCode.getResponseCode();
            if (responseInt == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    for (Addon addon : getAddonsAvailableForPurchase()) {
                        // The emptiness check keeps get(0) from throwing on a purchase with no
                        // products.
                        if (!purchase.getProducts().isEmpty()
                                && getFullyQualifiedAddonId(addon).equals(purchase.getProducts().get(0))
                                && verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
                            // Add license to addon
                            GuiContext.instance().setAddonEnabled(addon.getAddonId(), true);

                            // notify success
                            if (mIabPurchaseFlowListener != null) {
                                mIabPurchaseFlowListener.purchaseSuccessfull(addon.getAddonId(), purchase);
                            }
                            // Only the first matching add-on is handled for each purchase.
                            break;
                        }
                    }
                }
            } else {
                final String msg = localizeErrorCode(responseInt);
                LOG.debug("Purchase failed with code %d", responseInt);

                if (mIabPurchaseFlowListener != null) {
                    mIabPurchaseFlowListener.purchaseFailed(msg);
                }
            }
        });
    }

    /**
     * Turns a billing response code into a string resource for the user. Any code not listed here
     * falls back to the generic unable_to_buy_item text.
     */
    private static String localizeErrorCode(int code) {
        switch (code) {
            case BillingClient.BillingResponseCode.OK:
                return AndroidUtil.getResources().getString(R.string.ok);
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return AndroidUtil.getResources().getString(R.string.billing_code_flow_canceled_by_user);
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return AndroidUtil.getResources().getString(R.string.billing_code_service_disconnected);
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return AndroidUtil.getResources().getString(R.string.billing_code_billing_unavailable);
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return AndroidUtil.getResources().getString(R.string.billing_code_product_unavailable);
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return AndroidUtil.getResources().getString(R.string.billing_code_developer_error);
            case BillingClient.BillingResponseCode.ERROR:
                return AndroidUtil.getResources().getString(R.string.unknown_error);
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return AndroidUtil.getResources().getString(R.string.billing_code_already_owned);
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return AndroidUtil.getResources().getString(R.string.billing_code_failed_consume_not_owned);
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return AndroidUtil.getResources().getString(R.string.billing_code_feature_not_supported);
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
                return AndroidUtil.getResources().getString(R.string.billing_code_network_down);
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return AndroidUtil.getResources().getString(R.string.billing_code_service_timeout);
        }
        return AndroidUtil.getResources().getString(R.string.unable_to_buy_item);
    }


    /*---------------------------- Public purchase interface methods -------------------------------*/

    public void purchaseAddon(Activity activity, ProductDetails productDetails) {
        // Launches the flow for one product once connected. A failed connection is not reported
        // from here. The outcome of a launched flow arrives later in onPurchasesUpdated.
        executeServiceRequest(connected -> {
            if (connected) {
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(
                                Collections.singletonList(
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                                .setProductDetails(productDetails)
                                                .build()
                                )
                        )
                        .build();
                mBillingClient.launchBillingFlow(activity, billingFlowParams);
            }
        });
    }

    /**
     * The cached product details are cleared in every case, so getAddonInfo returns null until
     * inventory is loaded again.
     */
    public void dispose() {
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
        mAddon2Info = null;
    }

    /**
     * Connects the client created by init. The flag becomes true only for an OK setup code, and
     * the listener receives that flag. A later disconnect clears the flag without calling the
     * listener, so the next request reconnects.
     */
    public void startServiceConnection(final OnServiceConnectionListener listener) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                LOG.debug("Billing setup finished with code %d", billingResult.getResponseCode());
                mIsServiceConnected = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                if (listener != null) {
                    listener.onServiceConnection(mIsServiceConnected);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                LOG.debug("Billing service disconnected");
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * Runs the request at once when flagged connected; otherwise it connects first and hands the
     * setup outcome to the request. Either way the request learns whether the client may be used.
     */
    private void executeServiceRequest(OnServiceConnectionListener listener) {
        if (mIsServiceConnected) {
            if (listener != null) {
                listener.onServiceConnection(true);
            }
        } else
            startServiceConnection(listener);
    }

    /**
     * Hands the data, the signature and the asset key to Security.verifyPurchase; the result
     * decides whether an add-on is enabled.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        return Security.verifyPurchase(IAB_PUBLIC_KEY, signedData, signature);
    }

    @Nullable
    private String getAppPublicKey() {
        // A missing asset or a read error yields null instead of an exception.
        InputStream keyData = AndroidUtil.getAsset("iab/key.txt");

        if (keyData == null) {
            return null;
        }

        try {
            return StringUtil.readInputStreamToString(keyData);
        } catch (IOException e) {
            return null;
        }
    }

    /*------------------------- Getters -------------------------------------------------------*/

    @Nullable
    public static String getFullyQualifiedAddonId(Addon addon) {
        // Returns null when the SDK feature list lacks Addons; queryInventory filters these nulls
        // out.
        if (CollectionUtil.contains(SDK.features, SDK.Feature.Addons)) {
            return getFullyQualifiedAddonId(addon.getAddonId());
        }
        return null;
    }

    public static String getFullyQualifiedAddonId(String addonId) {
        // Example: application id "a.b" and add-on id "addon.zrtp" give "a.b.addon.zrtp", the
        // product id used with billing.
        return AndroidUtil.getApplicationId() + "." + addonId;
    }

    @Nullable
    public AddonInfo getAddonInfo(String addonId) {
        // Null before the first inventory load or after dispose, and also when billing returned no
        // details for this add-on.
        if (mAddon2Info == null) {
            return null;
        }

        String id = getFullyQualifiedAddonId(addonId);
        ProductDetails details = mAddon2Info.get(id);
        if (details == null) return null;
        return new AddonInfo(addonId, details);
    }

    public boolean isReady() {
        // True only when init has created the client and the last connection attempt succeeded
        // with no disconnect since.
        return mBillingClient != null && mIsServiceConnected;
    }


    /**
     * Returns the recognized addons whose license is not present yet.
     */
    public static ArrayList<Addon> getAddonsAvailableForPurchase() {
        // Asks the native layer about each recognized add-on and then drops the licensed ones with
        // removeAll, which matches them through Addon.equals by id.
        ArrayList<Addon> downloadable = getRecognizedAddonList();
        ArrayList<Addon> installed = new ArrayList<>();
        for (Addon addon : downloadable) {
            if (isAddonLicensePresent(addon.getAddonId())) {
                installed.add(addon);
            }
        }

        downloadable.removeAll(installed);
        return downloadable;
    }

    private static ArrayList<Addon> getRecognizedAddonList() {
        // Loads once. If the file fails to load, the empty list is cached and the file is not read
        // again.
        if (recognizedAddons == null) {
            recognizedAddons = loadRecognizedAddonList();
        }

        return recognizedAddons;
    }

    private static ArrayList<Addon> loadRecognizedAddonList() {
        ArrayList<Addon> addons = new ArrayList<>();
        // Only direct children named addon that carry an id attribute become add-ons. On an IO
        // error the error is logged and whatever was collected so far is returned.
        try (InputStream recognizedAddons = AndroidUtil.getResources().getAssets().open("addons.xml")) {

            Xml xml = Xml.parse(recognizedAddons);

            for (Xml child : xml.getChildren()) {
                if ("addon".equals(child.getName())) {
                    String addonId = child.getAttribute("id");
                    if (addonId != null) {
                        addons.add(new Addon(addonId));
                    }
                }
            }
        } catch (IOException e) {
            LOG.debug("Error while loading addons:\n" + e);
        }

        return addons;
    }

    /*------------------------------ Native calls -------------------------------------*/


    /**
     * The method returns true if license for addon is present.
     *
     * @param addonId Addon ID (addon shortname).
     */
    @JNI
    public native static boolean isAddonLicensePresent(String addonId);
    /*----------------------------------- Helper interfaces ----------------------- */

    public static class Addon {
        private final String mAddonId;

        public Addon(String addonId) {
            mAddonId = addonId;
        }

        /**
         * Equality by id is what lets removeAll and remove in the reconciliation find add-ons.
         */
        @Override
        public boolean equals(@Nullable Object o) {
            return o instanceof Addon && getAddonId().equals(((Addon) o).getAddonId());
        }

        public String getAddonId() {
            return mAddonId;
        }
    }

    /**
     * Pairs a short add-on id with the billing details fetched for its fully qualified id.
     */
    public static class AddonInfo{
        private final String mAddonId;
        private final ProductDetails mDetails;


        public AddonInfo(String Sku, ProductDetails details) {
            this.mAddonId = Sku;
            this.mDetails = details;
        }

        public String getAddonId() {
            return mAddonId;
        }

        /**
         * Shows the formatted one-time price, or "-/-" when the product has no one-time offer.
         */
        public String getPrice() {
            ProductDetails.OneTimePurchaseOfferDetails offerDetails = mDetails.getOneTimePurchaseOfferDetails();
            return offerDetails != null ? offerDetails.getFormattedPrice() : "-/-";
        }

        public ProductDetails getProductDetails(){
            return mDetails;
        }
    }

    /**
     * Receives whether the billing client is connected and may be used for the request.
     */
    public interface OnServiceConnectionListener {
        void onServiceConnection(boolean isSuccess);
    }

    public interface IabQueryListener {
        void showProgressDialog(boolean show);
    }

    public interface IabSetupListener extends IabQueryListener {
        void onSetupFinished(boolean isSuccess);
    }

    public interface IabInventoryQueryListener extends IabQueryListener {
        void inventoryLoaded();

        void inventoryQueryFailed();
    }

    public interface IabPurchaseQueryListener extends IabQueryListener {
        void purchasesLoaded(HashMap<String, Purchase> purchases);

        void onPurchaseQueryFailed();
    }

    /**
     * Fed by onPurchasesUpdated: the short add-on id and its purchase on success, or a localized
     * message on failure.
     */
    public interface IabPurchaseFlowListener {
        void purchaseSuccessfull(String addonName, Purchase purchase);

        void purchaseFailed(String msg);
    }

    public interface IabSkuDetailsListener {
        /**
         * The list is null when the connection could not be made.
         */
        void onProductDetailsResponse(boolean isSuccess, List<ProductDetails> skuDetails);
    }

    // Support class for purchases query response
    private static class PurchasesResult {
        /**
         * Carries the query's result code and list together into onQueryPurchasesFinished, which
         * reads the code through getResponseCode.
         */
        public final BillingResult mBillingResult;
        @Nullable
        public final List<Purchase> mPurchasesList;

        private PurchasesResult(BillingResult billingResult, @Nullable List<Purchase> purchasesList) {
            mBillingResult = billingResult;
            mPurchasesList = purchasesList;
        }

        public int getResponseCode() {
            return mBillingResult.getResponseCode();
        }
    }
}
