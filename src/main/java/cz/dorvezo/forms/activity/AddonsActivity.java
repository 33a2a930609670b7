/*
 * Lists the add-ons that can be bought, restores earlier purchases, and can open one add-on's
 * detail screen straight away. Loading runs as a chain of callbacks: init in onCreate leads to
 * onSetupFinished, which queries the inventory; inventoryLoaded then queries purchases if none are
 * loaded yet; both paths end in onLoaded. The flags mHasInventoryInfo and mHasPurchaseInfo make
 * onLoaded wait until both queries have answered. When EXTRA_BUY_ADDON_ID was given, onLoaded
 * opens that add-on's detail and closes this screen. mRestoringPurchases marks a query the user
 * started, so its outcome gets its own message.
 */
package cz.dorvezo.forms.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;

import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.R;
import cz.dorvezo.iab.IabManager;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Addon;
import cz.dorvezo.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddonsActivity extends Activity implements IabManager.IabPurchaseQueryListener,
        IabManager.IabInventoryQueryListener,
        IabManager.IabSetupListener {

    private static final Log LOG = new Log(AddonsActivity.class);

    public static final String EXTRA_BUY_ADDON_ID = "BUY_ADDON_ID";

    /**
     * When non-empty, this screen only passes through to the detail of this add-on once loading
     * completes.
     */
    private String mAddonToBuy;
    private Map<String, Purchase> mPurchaseMap;
    private ProgressDialog mProgressDialog;
    private View mRestoreView;
    /**
     * Set only by the restore button and cleared on either outcome of the purchase query.
     */
    private boolean mRestoringPurchases;
    /**
     * Both flags are set once and never reset; onLoaded proceeds only when both are true.
     */
    private boolean mHasPurchaseInfo;
    private boolean mHasInventoryInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.addons);
        mRestoreView = findViewById(R.id.restore);

        mAddonToBuy = getIntent().getStringExtra(EXTRA_BUY_ADDON_ID);
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(Util.getFontSpannableString(getString(R.string.loading_addons)));
        mProgressDialog.setIndeterminate(true);

        // Setup completion arrives at onSetupFinished, which starts the rest of the loading chain.
        IabManager.getInstance().init(this, this);

        // Adds available addons to the screen.
        List<IabManager.Addon> availableForPurchase = IabManager.getAddonsAvailableForPurchase();
        // Only the zrtp id has a section, which is hidden until the add-on is offered; any other
        // id falls into default and adds nothing.
        for (IabManager.Addon availableAddon : availableForPurchase) {
            switch (availableAddon.getAddonId()) {
                case "addon.zrtp":
                    findViewById(R.id.security).setVisibility(View.VISIBLE);
                    break;
                default:
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The manager started in onCreate is released together with this screen.
        IabManager.getInstance().dispose();
        super.onDestroy();
    }

    @Override
    public void showProgressDialog(boolean visible) {
        if (visible) {
            mProgressDialog.show();
        } else {
            mProgressDialog.cancel();
        }
    }

    @Override
    public void purchasesLoaded(HashMap<String, Purchase> purchases) {
        mHasPurchaseInfo = true;

        // The stored map is used only to choose the restore message.
        mPurchaseMap = purchases;

        List<IabManager.Addon> availableForPurchase = IabManager.getAddonsAvailableForPurchase();
        // The restore button appears as soon as one available add-on is not enabled; if all are
        // enabled, its visibility is left as the layout sets it.
        for (IabManager.Addon addon : availableForPurchase) {
            if (!Instance.Settings.isAddonEnabled(addon.getAddonId())) {
                mRestoreView.setVisibility(View.VISIBLE);
                break;
            }
        }

        // A non-null, non-empty map counts as restored; null or empty gives the "nothing to
        // restore" message.
        if (mRestoringPurchases) {
            Toast.makeText(this,
                    mPurchaseMap != null && !mPurchaseMap.isEmpty() ? R.string.purchases_resoted : R.string.no_purchases_to_restore, Toast.LENGTH_LONG).show();
            mRestoringPurchases = false;
        }

        // onLoaded may still return early if the inventory has not arrived yet.
        onLoaded();
    }

    @Override
    public void onPurchaseQueryFailed() {
        Toast.makeText(this,
                mRestoringPurchases ? R.string.purchases_restore_failed : R.string.purchases_query_failed, Toast.LENGTH_LONG).show();
        mRestoringPurchases = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onZrtpClicked(@SuppressWarnings("UnusedParameters") View view) {
        // The add-on constant is turned into its id through settings; showAddon then does nothing
        // if IabManager holds no info for that id.
        showAddon(Instance.Settings.getAddonId(Addon.ZRTP));
    }

    public void onRestoreGoogleClicked(@SuppressWarnings("UnusedParameters") View view) {
        IabManager instance = IabManager.getInstance();
        // Before setup has finished no query is sent, and mRestoringPurchases stays false.
        if (instance.isReady()) {
            mRestoringPurchases = true;
            instance.queryPurchases(this);
        } else {
            Toast.makeText(this, R.string.not_yet_ready, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onSetupFinished(boolean success) {
        // if setup failed show an error message
        if (success) {
            // Failures of setup and of the inventory query only show a toast; neither is retried.
            IabManager.getInstance().queryInventory(true, this);
        } else {
            Toast.makeText(this, R.string.error_google_play, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void inventoryLoaded() {
        mHasInventoryInfo = true;
        // Purchases are queried at most once from here. Example: the inventory arrives first, so
        // queryPurchases runs; purchasesLoaded sets mHasPurchaseInfo and calls onLoaded with both
        // flags true. If the manager is not ready, onLoaded is called but returns because purchase
        // info is still missing.
        if (!mHasPurchaseInfo && IabManager.getInstance().isReady()) {
            IabManager.getInstance().queryPurchases(this);
        } else {
            onLoaded();
        }
    }

    @Override
    public void inventoryQueryFailed() {
        Toast.makeText(this, R.string.error_google_play, Toast.LENGTH_LONG).show();
    }

    /**
     * Navigates to AddonDetailActivity with populated information depending on addon type.
     *
     * @param addonId id of the add-on
     */
    private void showAddon(String addonId) {
        // Ids with no store info are ignored without a message.
        if (IabManager.getInstance().getAddonInfo(addonId) == null) {
            return;
        }

        Intent intent = new Intent(this, AddonDetailActivity.class);
        intent.putExtra(EXTRA_BUY_ADDON_ID, addonId);
        switch (addonId) {
            case "addon.zrtp":
                // The label is sent as a resource id in text form, so the receiving activity
                // parses it as an int and resolves it with getString.
                intent.putExtra(EXTRA_LABEL, String.valueOf(R.string.zrtp_for_outgoing_calls));
                intent.putExtra(AddonDetailActivity.ADDON_DESCRIPTION, getString(R.string.zrtp_description));
                break;
            default:
                // Ids without a case are only logged, and no screen is started.
                LOG.warning("Not implemented display for addon: " + addonId);
                return;
        }
        startActivity(intent);
    }

    private void onLoaded() {
        // This runs from both query callbacks, so it must wait for whichever one answers last.
        if (!mHasPurchaseInfo || !mHasInventoryInfo) {
            return;
        }

        // finish runs even when showAddon started nothing, so an unknown id closes this screen
        // without showing a detail.
        if (!TextUtils.isEmpty(mAddonToBuy)) {
            showAddon(mAddonToBuy);
            finish();
        }
    }
}
