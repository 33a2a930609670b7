/*
 * Walks from Settings to the add-on list and the ZRTP detail page. It checks what a purchase
 * changes: the lock image, the buy button, the stored add-on flag, and whether an account's
 * advanced page shows the ZRTP row. Without PaidStore.install, buying ends as cancelled and
 * restore finds nothing. With it, buying succeeds, and the store's owned list decides what restore
 * and the check made on opening the list accept. The last test checks that a purchase record is
 * kept only when it is signed with the store's own key.
 */
package cz.dorvezo.forms.activity;

import static cz.dorvezo.forms.activity.AccountActivityTest.form;
import static cz.dorvezo.forms.activity.AccountActivityTest.start;
import static cz.dorvezo.forms.activity.PreferencesActivityTest.open;
import static cz.dorvezo.forms.activity.PreferencesActivityTest.tap;
import static cz.dorvezo.forms.activity.PreferencesActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import cz.dorvezo.gui.R;
import cz.dorvezo.iab.IabManager;
import cz.dorvezo.iab.PaidStore;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.stubs.ShadowBillingClientBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class AddonsActivityTest {
    /**
     * The add-on id used in settings; IabManager turns it into the store's product id.
     */
    private static final String ZRTP = "addon.zrtp";

    /** Settings → Add-ons. */
    static AddonsActivity list() {
        PreferencesActivity settings = open("settings").get();
        tap(settings, "Add-ons");
        // Tapping Add-ons starts the list screen, and starting its recorded intent moves the test
        // onto it.
        return start(AddonsActivity.class, shadowOf(settings).getNextStartedActivity());
    }

    /** The add-on list → its ZRTP row. */
    static AddonDetailActivity detail(AddonsActivity list) {
        text(list, "ZRTP for outgoing calls").performClick();
        return start(AddonDetailActivity.class, shadowOf(list).getNextStartedActivity());
    }

    static void click(android.app.Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    static int lock(AddonDetailActivity detail) {
        // Returns the resource the status image was created from, which tells the locked drawable
        // from the unlocked one.
        return shadowOf(((ImageView) detail.findViewById(R.id.status_view)).getDrawable()).getCreatedFromResId();
    }

    /** Whether an account's advanced page shows its ZRTP row. */
    static boolean zrtpRow() {
        // Opens a fresh new-account form on each call, so the answer reflects the add-on state at
        // that moment.
        AccountActivity account = form(null, AccountActivity.NEW_ACCOUNT);
        tap(account, "Advanced");
        AccountActivity advanced = start(AccountActivity.class, shadowOf(account).getNextStartedActivity());
        // isShown is false when the row or any of its parents is not visible, so finding the row
        // alone is not enough.
        return text(advanced, "ZRTP encryption").isShown();
    }

    @Test
    public void settingsRowOpensTheListAndTheDetailPage() {
        AddonsActivity list = list();
        assertEquals(View.VISIBLE, text(list, "ZRTP for outgoing calls").getVisibility());
        AddonDetailActivity detail = detail(list);
        text(detail, "Encrypts calls end to end with ZRTP.");
        assertEquals(View.VISIBLE, text(detail, ShadowBillingClientBuilder.PRICE).getVisibility());
        assertEquals(R.drawable.locked, lock(detail));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.buy_addon).getVisibility());
    }

    @Test
    public void unpaidStoreNeitherUnlocksNorRestores() {
        AddonsActivity list = list();
        AddonDetailActivity detail = detail(list);
        click(detail, R.id.buy_addon);
        // After a cancelled purchase the button stays enabled and the lock stays, so nothing was
        // unlocked.
        assertEquals("The purchase was cancelled.", ShadowToast.getTextOfLatestToast());
        assertTrue(detail.findViewById(R.id.buy_addon).isEnabled());
        assertEquals(R.drawable.locked, lock(detail));
        assertFalse(Instance.Settings.isAddonEnabled(ZRTP));

        click(list, R.id.restore);
        assertEquals("No purchases to restore.", ShadowToast.getTextOfLatestToast());
        assertFalse(Instance.Settings.isAddonEnabled(ZRTP));
        assertFalse(zrtpRow());
    }

    @Test
    public void paidStoreUnlocksTheAddonAndItsRows() throws Exception {
        PaidStore.install();
        AddonDetailActivity detail = detail(list());
        click(detail, R.id.buy_addon);
        assertEquals("Add-on purchased successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.unlocked, lock(detail));
        // Once bought, the buy button is gone, not just disabled.
        assertEquals(View.GONE, detail.findViewById(R.id.buy_addon).getVisibility());
        assertTrue(Instance.Settings.isAddonEnabled(ZRTP));
        assertTrue(zrtpRow());
    }

    @Test
    public void onlyPurchasesSignedByTheStoreKeepTheAddon() throws Exception {
        PaidStore store = PaidStore.install();
        // The purchase records carry the fully qualified product id, not the short add-on id.
        String product = IabManager.getFullyQualifiedAddonId(ZRTP);
        Instance.Settings.setAddonEnabled(ZRTP, true);
        // Adds a purchase signed with a freshly generated key, which the store's key does not
        // verify.
        store.owned.add(PaidStore.purchase(product, PaidStore.generate().getPrivate()));
        // Opening the list asks the store for purchases: a forged one revokes the add-on.
        AddonsActivity list = list();
        assertFalse(Instance.Settings.isAddonEnabled(ZRTP));

        // Replaces the record with one signed by the store's private key, which restore accepts
        // and uses to turn the add-on back on.
        store.owned.set(0, PaidStore.purchase(product, PaidStore.privateKey()));
        click(list, R.id.restore);
        assertEquals("Purchases restored.", ShadowToast.getTextOfLatestToast());
        assertTrue(Instance.Settings.isAddonEnabled(ZRTP));
    }
}
