/*
 * Shows the detail screen for one add-on, with its title, HTML description, price and locked or
 * unlocked state, and lets the user buy it. The add-on id arrives in the intent extra that
 * AddonsActivity fills, and its info is looked up in the shared IabManager. The activity registers
 * itself as purchase-flow listener, so purchaseFailed and purchaseSuccessfull from the flow begun
 * in onBuyClicked are delivered here. updateAddonDisplay switches between the two states; it runs
 * at creation, on a matching purchase success and whenever purchases are loaded.
 */
package cz.dorvezo.forms.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.R;
import cz.dorvezo.iab.IabManager;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Util;

import java.util.HashMap;

public class AddonDetailActivity extends Activity implements IabManager.IabPurchaseFlowListener, IabManager.IabPurchaseQueryListener {
    private static final Log LOG = new Log(AddonDetailActivity.class);

    public static final String ADDON_DESCRIPTION = "description";

    private IabManager.AddonInfo mAddonInfo;

    private TextView mPriceView;
    private Button mBuyAddonView;
    private View mDividerView;
    private ImageView mStatusView;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String addonId = getIntent().getStringExtra(AddonsActivity.EXTRA_BUY_ADDON_ID);
        // A missing extra skips the lookup; both a missing extra and an id IabManager has no info
        // for end up as null.
        mAddonInfo = addonId != null ? IabManager.getInstance().getAddonInfo(addonId) : null;

        // The screen is closed before any view is looked up, because every later step reads
        // mAddonInfo.
        if (mAddonInfo == null) {
            LOG.error("Did not receive any add-on info");
            finish();
            return;
        }

        // The dialog is only shown or hidden through showProgressDialog, which IabManager calls as
        // a listener.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(Util.getFontSpannableString(getString(R.string.loading_addons)));
        mProgressDialog.setIndeterminate(true);

        // The parent's setContentView(int) inflates the layout and passes it on to
        // setContentView(View), where the toolbar title is taken from EXTRA_LABEL.
        setContentView(R.layout.addon_detail);

        mBuyAddonView = findViewById(R.id.buy_addon);
        mDividerView = findViewById(R.id.divider_view);
        mStatusView = findViewById(R.id.status_view);
        TextView descriptionView = findViewById(R.id.description_view);
        TextView titleView = findViewById(R.id.title_view);
        mPriceView = findViewById(R.id.price_view);
        mPriceView.setText(mAddonInfo.getPrice());

        // The label extra may be a resource id written as a number, as AddonsActivity sends it,
        // which Json.parse reports as an int and getString resolves; anything else is resolved by
        // Theme.
        Json labelJson = Json.parse(getIntent().getStringExtra(Activity.EXTRA_LABEL));
        titleView.setText(labelJson.isInt() ? getString(labelJson.asInt()) : Theme.getString(labelJson));
        //noinspection deprecation
        descriptionView.setText(Html.fromHtml(getIntent().getStringExtra(ADDON_DESCRIPTION)));
        // LinkMovementMethod makes the links in the HTML description respond to taps.
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());

        // Without this registration the purchase results would not reach this screen, and the buy
        // button would stay disabled after a failure.
        IabManager.getInstance().setIabPurchaseFlowListener(this);
        // The starting state comes from the stored add-on flag, not from a store query.
        updateAddonDisplay(Instance.Settings.isAddonEnabled(mAddonInfo.getAddonId()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void purchaseFailed(String message) {
        // show error
        mBuyAddonView.setEnabled(true);
        // Re-enabling the button lets the user try again; the message comes from IabManager.
        Toast.makeText(AddonDetailActivity.this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void purchaseSuccessfull(String addonId, Purchase purchase) {
        // Results for other add-ons are ignored, so only a matching id unlocks this screen.
        if (!mAddonInfo.getAddonId().equals(addonId)) {
            return;
        }
        updateAddonDisplay(true);
        Toast.makeText(getApplicationContext(), R.string.addon_purchased_successfully, Toast.LENGTH_LONG).show();
    }

    private void updateAddonDisplay(boolean isPurchased) {
        mStatusView.setImageResource(isPurchased ? R.drawable.unlocked : R.drawable.locked);
        mPriceView.setVisibility(isPurchased ? View.GONE : View.VISIBLE);
        mBuyAddonView.setVisibility(isPurchased ? View.GONE : View.VISIBLE);
        mDividerView.setVisibility(isPurchased ? View.GONE : View.VISIBLE);
    }

    public void onBuyClicked(@SuppressWarnings("UnusedParameters") View view) {
        // The button stays disabled while the flow runs, which prevents a second purchase being
        // started; only purchaseFailed enables it again, and a success hides it.
        mBuyAddonView.setEnabled(false);
        IabManager.getInstance().purchaseAddon(AddonDetailActivity.this, mAddonInfo.getProductDetails());
    }

    @Override
    public void showProgressDialog(boolean visible) {
        if (visible) {
            mProgressDialog.show();
        } else {
            mProgressDialog.hide();
        }
    }

    @Override
    public void purchasesLoaded(HashMap<String, Purchase> purchases) {
        // The enabled flag is read from settings; the passed map is not consulted.
        updateAddonDisplay(Instance.Settings.isAddonEnabled(mAddonInfo.getAddonId()));
    }

    @Override
    public void onPurchaseQueryFailed() {
        // The display is left as it was.
        LOG.error("Purchase query failed, not updating UI");
    }
}
