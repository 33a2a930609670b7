/*
 * Drives HomeActivity as the launcher starts it and checks what it shows and what it starts: the
 * tab strip and its order, the toolbar's account chip with its state ring, the options menu, the
 * account picker, the exit confirmation, and the alerts, dialogs and editor reached through the
 * engine's app interface. addAccount and launch are shared with other tests: addAccount starts the
 * application and saves a SIP account, and launch builds the activity from the package's launch
 * intent and runs it to the resumed state. Both idle the main looper so posted work is done before
 * they return. Most tests add an account first because, without one, launching opens the
 * new-account form.
 */
package cz.dorvezo.softphone.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.viewpager.widget.ViewPager;

import cz.dorvezo.app.Application;
import cz.dorvezo.content.NativeGuiAndroidSoftphoneAppInterface;
import cz.dorvezo.forms.activity.AccountListActivity;
import cz.dorvezo.forms.activity.PreferencesActivity;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountType;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.widget.ViewPagerTabs;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.stubs.ShadowGroundwireApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /** Saves a registered SIP account, as the account form would. */
    public static String addAccount(String title) {
        // Starting here lets callers use addAccount as their very first step; every further
        // account calls it again.
        Application.start();
        AccountXml account = new AccountXml(AccountType.SIP);
        account.mergeValue("title", title);
        account.mergeValue("username", "alice");
        account.mergeValue("host", "sip.example.com");
        // saveAccount returns the new account's id, which tests hand to other engine calls.
        String id = Instance.Registration.saveAccount(account);
        ShadowLooper.idleMainLooper();
        return id;
    }

    /** Starts the program as Android does: the launcher intent of the package. */
    public static ActivityController<HomeActivity> launch() {
        // The launcher intent rather than a bare component, so the activity gets what a real
        // launch gives it.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup runs create, start, postCreate, resume and visible in turn.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    static List<String> tabTitles(HomeActivity home) {
        List<String> texts = new ArrayList<>();
        // The strip is the first child of ViewPagerTabs; each of its children is one tab's
        // TextView.
        android.view.ViewGroup strip = (android.view.ViewGroup) ((ViewPagerTabs) home.findViewById(R.id.tabs)).getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++)
            texts.add(((TextView) strip.getChildAt(i)).getText().toString());
        return texts;
    }

    static MenuItem menuItem(HomeActivity home, String title) {
        Menu menu = shadowOf(home).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++)
            if (title.contentEquals(menu.getItem(i).getTitle()))
                return menu.getItem(i);
        // Fails with the missing title named instead of returning null.
        throw new AssertionError("No menu item " + title);
    }

    @Test
    public void startShowsTheTabsToolbarAccountChipAndStateRing() {
        addAccount("Office");
        HomeActivity home = launch().get();
        // At the default width four tabs fit; Messages is left off the strip.
        assertEquals(List.of("Keypad", "Quick dial", "History", "Contacts"), tabTitles(home));
        assertNotNull(home.findViewById(R.id.toolbar));
        assertEquals("Office", ((TextView) home.findViewById(R.id.tvSelectAccountView)).getText().toString());
        GradientDrawable ring = (GradientDrawable) home.findViewById(R.id.account_oval).getBackground();
        // The ring's stroke uses the first color of the Registered state's color array.
        assertEquals((int) Utils.getRegistrationStateColorArray(RegistrationState.Registered).get(0),
                shadowOf(ring).getStrokeColor());
        // With an account present, launching starts no other screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void firstRunWithoutAnAccountOpensTheNewAccountForm() {
        launch();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), next.getComponent().getClassName());
        // With no account, the first launch opens the form with the new-account extra set.
        assertTrue(next.hasExtra(PreferencesActivity.INTENT_EXTRA_NEW_ACCOUNT));
    }

    @Test
    @Config(qualifiers = "w480dp")
    public void tabsSelectDragAndKeepTheirOrder() {
        addAccount("Office");
        ActivityController<HomeActivity> controller = launch();
        HomeActivity home = controller.get();
        ViewPagerTabs tabs = home.findViewById(R.id.tabs);
        android.view.ViewGroup strip = (android.view.ViewGroup) tabs.getChildAt(0);
        strip.getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        // Clicking the third tab, History, moves the pager to index 2.
        assertEquals(2, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());

        // Moving History to the front saves the new order as tab ids in userTabOrder.
        tabs.moveTab(2, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("history,keypad,quickdial,contacts,messages", SoftphoneGuiContext.instance().userTabOrder.get());
        List<String> dragged = List.of("History", "Keypad", "Quick dial", "Contacts", "Messages");
        assertEquals(dragged, tabTitles(home));

        controller.pause().stop().destroy();
        // A new launch after destroying the first rebuilds the strip from the saved order.
        assertEquals(dragged, tabTitles(launch().get()));
    }

    @Test
    public void menuOpensSettingsAndShowTabSelectsATab() {
        addAccount("Office");
        ActivityController<HomeActivity> controller = launch();
        HomeActivity home = controller.get();
        home.onOptionsItemSelected(menuItem(home, "Settings"));
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), next.getComponent().getClassName());
        // FORM_NAME chooses which form the preferences screen shows.
        assertEquals("settings", next.getStringExtra("FORM_NAME"));

        // The tab that does not fit the strip is in the menu.
        home.onOptionsItemSelected(menuItem(home, "Messages"));
        // The Messages item opens that tab on its own TabActivity, passing the id "messages".
        next = shadowOf(home).getNextStartedActivity();
        assertEquals(TabActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("messages", next.getStringExtra("INTENT_EXTRA_TAB"));
        TabActivity tab = Robolectric.buildActivity(TabActivity.class, next).setup().get();
        // TabActivity stays open for a known tab id.
        assertTrue(!tab.isFinishing());
        // The title is read from the action bar when there is one, otherwise from the activity.
        assertEquals("Messages", tab.getSupportActionBar() != null ? String.valueOf(tab.getSupportActionBar().getTitle()) : String.valueOf(tab.getTitle()));

        // ACTION_SHOW_TAB sent to the running screen selects contacts: index 3 in keypad, quick
        // dial, history, contacts.
        controller.newIntent(new Intent(home, HomeActivity.class).setAction(HomeActivity.ACTION_SHOW_TAB)
                .putExtra(HomeActivity.EXTRA_TAB_ID, "contacts"));
        ShadowLooper.idleMainLooper();
        assertEquals(3, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
        // A plain ACTION_MAIN intent leaves the screen open.
        controller.newIntent(new Intent(home, HomeActivity.class).setAction(Intent.ACTION_MAIN));
        ShadowLooper.idleMainLooper();
        assertTrue(!home.isFinishing());
    }

    @Test
    public void accountPickerSetsTheDefaultAndOpensTheAccountList() {
        addAccount("Office");
        addAccount("Home");
        HomeActivity home = launch().get();
        home.findViewById(R.id.tvSelectAccountView).performClick();
        ShadowLooper.idleMainLooper();
        SelectAccountFragment picker = (SelectAccountFragment) home.getSupportFragmentManager().findFragmentByTag("SelectAccountFragment");
        ListView list = picker.getView().findViewById(R.id.list_view);
        // Both saved accounts are listed in the picker.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Select account", ((TextView) picker.getView().findViewById(R.id.title)).getText().toString());
        // The row joins title and registration state with an en dash.
        assertEquals("Office \u2013 Registered", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txt_account_name)).getText().toString());
        assertEquals("Account Office, Registered", home.findViewById(R.id.account_layout).getContentDescription().toString());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        ShadowLooper.idleMainLooper();
        // The second row maps to the second entry of getAccounts, which becomes the default, and
        // the chip then shows Home.
        assertEquals(Instance.Registration.getAccounts()[1], Instance.Registration.getDefaultAccountId());
        assertEquals("Home", ((TextView) home.findViewById(R.id.tvSelectAccountView)).getText().toString());

        home.findViewById(R.id.tvSelectAccountView).performClick();
        ShadowLooper.idleMainLooper();
        picker = (SelectAccountFragment) home.getSupportFragmentManager().findFragmentByTag("SelectAccountFragment");
        // The do-not-disturb container is hidden in the picker.
        assertEquals(View.GONE, picker.getView().findViewById(R.id.dnd_container).getVisibility());
        ViewGroup manage = picker.getView().findViewById(R.id.accounts_manage);
        // Shown and laid out with a height, so the row can actually be tapped.
        assertTrue(manage.isShown() && manage.getHeight() > 0);
        assertEquals("Accounts", ((TextView) manage.getChildAt(0)).getText().toString());
        manage.performClick();
        assertEquals(AccountListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void exitAsksFirstAndFinishesEveryScreen() {
        addAccount("Office");
        HomeActivity home = launch().get();
        // confirmExit is set before the exit screen is built, so it asks first.
        SoftphoneGuiContext.instance().confirmExit.set(true);
        ExitDialogActivity exit = Robolectric.buildActivity(ExitDialogActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Six seconds of looper time let the confirmed exit finish both screens.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertTrue(home.isFinishing() && exit.isFinishing());
    }

    /** The engine's side of the screen: the app interface that the context handed to the engine. */
    private static NativeGuiAndroidSoftphoneAppInterface appInterface() {
        // ShadowGroundwireApplication keeps the app interfaces handed to the engine; the first one
        // of this type is the screen's.
        for (Object o : ShadowGroundwireApplication.getAppInterfaces())
            if (o instanceof NativeGuiAndroidSoftphoneAppInterface)
                return (NativeGuiAndroidSoftphoneAppInterface) o;
        throw new AssertionError("No app interface");
    }

    private static String message(AlertDialog dialog) {
        // The standard message view of the AlertDialog holds its text.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void engineCallbacksShowTheirAlertsDialogsAndEditor() {
        String office = addAccount("Office");
        String home = addAccount("Home");
        HomeActivity screen = launch().get();
        NativeGuiAndroidSoftphoneAppInterface engine = appInterface();

        engine.showCustomAlert("Server says hello");
        // A custom alert from the engine appears as a toast.
        assertEquals("Server says hello", ShadowToast.getTextOfLatestToast());

        List<Object> answered = new ArrayList<>();
        // The callback collects each answer given to the engine.
        engine.showPermissionMissingAlert(new String[] {android.Manifest.permission.RECORD_AUDIO}, answered::add);
        AlertDialog missing = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.place_call_missing_permission_mic), message(missing));
        // Dismissing still answers the engine, which waits for the outcome.
        missing.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, answered.size());

        // Forced dialling counts down and then places the call from the forced account.
        engine.alertForcedDialing(home, new CallEvent(office, "sip:bob@example.com"),
                DialActionSet.dialActionSetForSingleTap());
        AlertDialog forced = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message names the forced account, "Home", and starts the countdown at "3".
        assertEquals(screen.getString(R.string.dial_out_override_msg, "Home", "3"), message(forced));
        // Four seconds outlast the countdown: one non-terminal call exists and the dialog has
        // closed.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(1, Instance.Calls.getNonTerminalCount());
        assertTrue(!forced.isShowing());

        SoftphoneGuiContext.instance().reportError("Upload failed", "Server said 500");
        ShadowLooper.idleMainLooper();
        // A reported error shows a dialog fragment tagged "ReportErrorDialog".
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("ReportErrorDialog"));

        SoftphoneGuiContext.instance().wizardDone.set(1);
        // With wizardDone set to 1, editAccount opens AccountActivity on the "editaccount" form.
        SoftphoneGuiContext.instance().editAccount(office);
        Intent editor = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(cz.dorvezo.forms.activity.AccountActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("editaccount", editor.getStringExtra("FORM_NAME"));

        engine.showDropAccountConfirmationAlert();
        AlertDialog drop = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.are_you_sure_you_want_to_delete_all_accounts), message(drop));
        // Confirming the drop deletes both accounts, leaving a count of 0.
        drop.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, Instance.Registration.getAccountCount());
    }
}
