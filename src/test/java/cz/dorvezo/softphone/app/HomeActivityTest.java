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
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import cz.dorvezo.app.Application;
import cz.dorvezo.forms.activity.PreferencesActivity;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountType;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.widget.ViewPagerTabs;
import cz.dorvezo.softphone.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /** Saves a registered SIP account, as the account form would. */
    static String addAccount(String title) {
        Application.start();
        AccountXml account = new AccountXml(AccountType.SIP);
        account.mergeValue("title", title);
        account.mergeValue("username", "alice");
        account.mergeValue("host", "sip.example.com");
        String id = Instance.Registration.saveAccount(account);
        ShadowLooper.idleMainLooper();
        return id;
    }

    /** Starts the program as Android does: the launcher intent of the package. */
    static ActivityController<HomeActivity> launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    static List<String> tabTitles(HomeActivity home) {
        List<String> texts = new ArrayList<>();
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
        throw new AssertionError("No menu item " + title);
    }

    @Test
    public void startShowsTheTabsToolbarAccountChipAndStateRing() {
        addAccount("Office");
        HomeActivity home = launch().get();
        assertEquals(List.of("Keypad", "Quick dial", "History", "Contacts"), tabTitles(home));
        assertNotNull(home.findViewById(R.id.toolbar));
        assertEquals("Office", ((TextView) home.findViewById(R.id.tvSelectAccountView)).getText().toString());
        GradientDrawable ring = (GradientDrawable) home.findViewById(R.id.account_oval).getBackground();
        assertEquals((int) Utils.getRegistrationStateColorArray(RegistrationState.Registered).get(0),
                shadowOf(ring).getStrokeColor());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void firstRunWithoutAnAccountOpensTheNewAccountForm() {
        launch();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), next.getComponent().getClassName());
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
        assertEquals(2, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());

        tabs.moveTab(2, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("history,keypad,quickdial,contacts,messages", SoftphoneGuiContext.instance().userTabOrder.get());
        List<String> dragged = List.of("History", "Keypad", "Quick dial", "Contacts", "Messages");
        assertEquals(dragged, tabTitles(home));

        controller.pause().stop().destroy();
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
        assertEquals("settings", next.getStringExtra("FORM_NAME"));

        // The tab that does not fit the strip is in the menu.
        home.onOptionsItemSelected(menuItem(home, "Messages"));
        next = shadowOf(home).getNextStartedActivity();
        assertEquals(TabActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("messages", next.getStringExtra("INTENT_EXTRA_TAB"));

        controller.newIntent(new Intent(home, HomeActivity.class).setAction(HomeActivity.ACTION_SHOW_TAB)
                .putExtra(HomeActivity.EXTRA_TAB_ID, "contacts"));
        ShadowLooper.idleMainLooper();
        assertEquals(3, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
        controller.newIntent(new Intent(home, HomeActivity.class).setAction(Intent.ACTION_MAIN));
        ShadowLooper.idleMainLooper();
        assertTrue(!home.isFinishing());
    }
}
