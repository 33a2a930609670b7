/*
 * Drives the settings forms of PreferencesActivity under Robolectric the way a user would, then
 * checks what was stored in GuiContext and what a reopened screen shows. The static helpers walk
 * the window's view tree and find rows by their visible title or input hint, so they keep working
 * whatever ids the form gives its views. ResetActivityTest and RestoreConfigurationActivityTest
 * reuse open and tap. Every click or selection is followed by idling the main looper so that
 * posted reactions run before the next check. The tests press back before they read stored values.
 */
package cz.dorvezo.forms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountType;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.ringtone.RingtoneHandler;
import cz.dorvezo.util.LocaleUtil;
import cz.dorvezo.widget.BaseSlider;
import cz.dorvezo.widget.ContinuousSlider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

    /**
     * Names the form to build through the FormActivity extra, so one activity class serves
     * "settings", "preferences" and "sounds" alike.
     */
    public static ActivityController<PreferencesActivity> open(String form) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity.class)
                .putExtra(FormActivity.EXTRA_FORM_NAME, form);
        // setup() takes the activity through create, start and resume, so its rows exist when this
        // returns.
        ActivityController<PreferencesActivity> controller = Robolectric.buildActivity(PreferencesActivity.class, intent).setup();
        // Runs anything the screen posted during setup before callers start looking for views.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** The views under the root that are of the type, in layout order. */
    public static <T extends View> List<T> all(View root, Class<T> type) {
        // Walks depth first and puts a parent before its children, taking children in index order.
        // For a layout holding a TextView and then a frame holding another TextView, asking for
        // TextView gives [outer, inner]. The root counts when it matches, and no match gives an
        // empty list.
        List<T> found = new ArrayList<>();
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /**
     * Takes the first TextView in layout order whose whole text equals the given string, so a
     * title that is only part of a longer text is not found.
     */
    static TextView text(Activity activity, String text) {
        for (TextView view : all(activity.getWindow().getDecorView(), TextView.class))
            if (text.contentEquals(view.getText()))
                return view;
        // Failing with the missing text makes a broken lookup read as a clear test failure rather
        // than as a null pointer later on.
        throw new AssertionError("No view shows " + text);
    }

    /** Opens the select titled so and picks the option. */
    static void choose(Activity activity, String title, String option) {
        ((View) text(activity, title).getParent()).performClick();
        // Takes the latest dialog as the one that the click on the title's row opened, without
        // idling first, so the select is expected to show its dialog within the click.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Takes the first list in the dialog as the list of options.
        ListView list = all(dialog.getWindow().getDecorView(), ListView.class).get(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row each time; that row is only
            // read and clicked and is never attached to the list.
            View row = list.getAdapter().getView(i, null, list);
            // Compares the end of the row's first text, so "On" also matches a row reading "Turn
            // On". The first matching row in adapter order wins.
            if (!all(row, TextView.class).isEmpty() && all(row, TextView.class).get(0).getText().toString().endsWith(option)) {
                // Passes the index as both position and id, which is enough for listeners that go
                // by position.
                list.performItemClick(row, i, i);
                // Lets whatever the selection posts, such as storing the value or updating
                // conditions, run before the caller checks.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("No option " + option);
    }

    /**
     * Matches the input's hint exactly, not its current text, so it finds an input whether or not
     * it has been filled in.
     */
    static TextInputLayout input(Activity activity, String hint) {
        for (TextInputLayout layout : all(activity.getWindow().getDecorView(), TextInputLayout.class))
            if (hint.contentEquals(layout.getHint()))
                return layout;
        throw new AssertionError("No input " + hint);
    }

    /** Taps the row of the widget whose title is so, as a touch on the row reaches it. */
    public static void tap(Activity activity, String title) {
        ((View) text(activity, title).getParent()).performClick();
        // Idles so that a start of another activity, or a dialog, is in place when the caller
        // looks for it.
        ShadowLooper.idleMainLooper();
    }

    static View row(TextInputLayout layout) {
        // The row is the input's parent, and that parent's visibility is what a form condition
        // switches.
        return (View) layout.getParent();
    }

    @Test
    public void valuesStayAfterBackAndReopen() {
        // The controller is kept so the first screen stays alive while a second one is opened from
        // the stored values.
        ActivityController<PreferencesActivity> controller = open("preferences");
        PreferencesActivity activity = controller.get();
        choose(activity, "Contact sort order", "Last name first");
        choose(activity, "Confirm exit", "On");
        input(activity, "International dialling prefix").getEditText().setText("00");
        // Takes the first slider in layout order, the same one the step test reads.
        BaseSlider slider = all(activity.getWindow().getDecorView(), BaseSlider.class).get(0);
        slider.setProgress(1280f);
        ShadowLooper.idleMainLooper();
        // Back passes validation here, so the screen finishes; the checks below read the values it
        // stored.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // The select stores the key "lastFirst" while the user sees the label "Last name first".
        assertEquals("lastFirst", GuiContext.instance().contactSortOrder.get());
        assertEquals(Boolean.TRUE, GuiContext.instance().confirmExit.get());
        // A new activity built from storage shows values only if they were really saved, not
        // merely kept in the first screen's views.
        PreferencesActivity reopened = open("preferences").get();
        // The current choice is shown as the second child of the row that holds the title.
        assertEquals("Last name first", ((TextView) ((ViewGroup) text(reopened, "Contact sort order").getParent()).getChildAt(1)).getText().toString());
        assertEquals("On", ((TextView) ((ViewGroup) text(reopened, "Confirm exit").getParent()).getChildAt(1)).getText().toString());
        assertEquals("00", input(reopened, "International dialling prefix").getEditText().getText().toString());
        assertEquals(1280f, all(reopened.getWindow().getDecorView(), BaseSlider.class).get(0).getValue(), 0f);
    }

    @Test
    public void theSliderMovesByItsStepAndKeepsItsValueWhenItsRangeChanges() {
        // The slider starts at 1920: with 320 at position 0, position 5 gives 320 + 5 * 320 =
        // 1920.
        PreferencesActivity activity = open("preferences").get();
        BaseSlider slider = all(activity.getWindow().getDecorView(), BaseSlider.class).get(0);
        // 320 to 3840 by 320: eleven positions after the first, and each moves by a step.
        assertEquals(11, slider.getMax());
        // One position up from 5 is 6, which stores 320 + 6 * 320 = 2240, the value checked below.
        slider.setProgress(slider.getProgress() + 1);
        ShadowLooper.idleMainLooper();
        activity.onBackPressed();
        assertEquals(1920 + 320, (int) GuiContext.instance().mmmsgImageResolution.get());

        // A slider's own range reaches its end, and a new range keeps the value.
        ContinuousSlider continuous = new ContinuousSlider(activity);
        // A new slider accepts 100 as a value, so its own maximum is at least 100.
        continuous.setProgress(100f);
        assertEquals(100f, continuous.getValue(), 0f);
        continuous.setProgress(50f);
        // Raising the maximum to 200 leaves the value at 50 rather than rescaling it in
        // proportion.
        continuous.setMax(200f);
        assertEquals(50f, continuous.getValue(), 0f);
    }

    @Test
    public void conditionShowsTheRowItWatches() {
        PreferencesActivity activity = open("preferences").get();
        // The "Forward calls to" input is hidden while call forwarding is off, which is the form's
        // starting state.
        View forwardTo = row(input(activity, "Forward calls to"));
        assertEquals(View.GONE, forwardTo.getVisibility());
        // Each selection is expected to update the watching row at once, without the screen being
        // reopened.
        choose(activity, "Call forwarding", "On");
        assertEquals(View.VISIBLE, forwardTo.getVisibility());
        choose(activity, "Call forwarding", "Off");
        assertEquals(View.GONE, forwardTo.getVisibility());
    }

    @Test
    public void validatorShowsItsErrorAndKeepsTheOldValue() {
        PreferencesActivity activity = open("preferences").get();
        TextInputLayout prefix = input(activity, "International dialling prefix");
        // The "x" is not a digit, so the validator rejects this text.
        prefix.getEditText().setText("0x1");
        // A failed validator keeps the screen open, so back does not finish it.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // The message appears on the input's layout, next to the field.
        assertEquals("Use digits only", String.valueOf(prefix.getError()));
        // The stored prefix is still empty, so nothing at all was saved.
        assertEquals("", GuiContext.instance().iddPrefix.get());
    }

    @Test
    public void rowsOpenSubFormsLinksStoreAndShare() {
        PreferencesActivity activity = open("settings").get();
        // A row that opens a sub form starts this same activity with the sub form's name as the
        // extra.
        tap(activity, "Preferences");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("preferences", next.getStringExtra(FormActivity.EXTRA_FORM_NAME));

        // Declares that the device has a WebView before Help is tapped; with it, Help is expected
        // to open WebViewActivity with the help URL.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true);
        tap(activity, "Help");
        // This start and the two below are read from the application's shadow, not from the
        // activity's.
        next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://localhost/help", next.getStringExtra(WebViewActivity.EXTRA_URL));

        tap(activity, "Rate the app");
        next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Rating goes through a store "market:" URI built from this app's package name.
        assertEquals("market://details?id=" + activity.getPackageName(), next.getDataString());

        tap(activity, "Tell a friend");
        next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Sharing is wrapped in a chooser; the share itself is the chooser's EXTRA_INTENT, a send
        // carrying some text.
        assertEquals(Intent.ACTION_CHOOSER, next.getAction());
        Intent share = next.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getCharSequenceExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void ringtonePickerListsSilentAndTheTonesFoundAndStoresTheChoice() throws Exception {
        // Storage permissions are granted so that tones in the custom folder can be read.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RingtoneHandler.CUSTOM_PATH.mkdirs();
        // A one byte file named Bells.mp3 is enough for it to be listed; its content is never
        // played.
        java.nio.file.Files.write(new java.io.File(RingtoneHandler.CUSTOM_PATH, "Bells.mp3").toPath(), new byte[] {1});
        // Reloading makes the handler pick up the new file before the screen builds its list.
        RingtoneHandler.reload();
        PreferencesActivity activity = open("sounds").get();
        ((View) text(activity, "Ringtone").getParent()).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = all(dialog.getWindow().getDecorView(), ListView.class).get(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(all(list.getAdapter().getView(i, null, list), TextView.class).get(0).getText().toString());
        // On failure the message shows every title that was listed.
        assertTrue(titles.toString(), titles.contains("Silent") && titles.contains("Bells"));
        int bells = titles.indexOf("Bells");
        // Clicking the row only marks the choice; the positive button below confirms it.
        list.performItemClick(list.getAdapter().getView(bells, null, list), bells, bells);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        activity.onBackPressed();
        // The stored ringtone is a longer reference that contains the file's name, so it is
        // checked with contains rather than equals.
        assertTrue(GuiContext.instance().ringTone.get().contains("Bells"));
        PreferencesActivity reopened = open("sounds").get();
        // After reopening, the row's summary shows the plain title again.
        assertEquals("Bells", ((TextView) ((ViewGroup) text(reopened, "Ringtone").getParent()).getChildAt(1)).getText().toString());
    }

    @Test
    public void languageAppliesAndTheScreenReloadsInIt() {
        // The settings screen is opened first and kept open so the test can see whether an already
        // open screen reloads in the new language.
        ActivityController<PreferencesActivity> settings = open("settings");
        PreferencesActivity preferences = open("preferences").get();
        choose(preferences, "Language", "čeština");
        preferences.onBackPressed();
        ShadowLooper.idleMainLooper();
        // After back, the chosen language is applied as the tag "cs".
        assertEquals("cs", LocaleUtil.getTag());
        // Passes only if the still open settings screen now shows the Czech title "Zvuky", so it
        // must have reloaded itself.
        text(settings.get(), "Zvuky");
        // LocaleUtil keeps the preferences of the first application, so the tag would outlive this test.
        LocaleUtil.clear();
    }

    @Test
    public void resetDeletesAccountsAndSettingsAndRestarts() {
        // Settings stays open so the test can check below that the restart waits for it to close.
        ActivityController<PreferencesActivity> settings = open("settings");
        AccountXml account = new AccountXml(AccountType.SIP);
        // An account needs a username and a host to be saved.
        account.mergeValue("username", "alice");
        account.mergeValue("host", "sip.example.com");
        Instance.Registration.saveAccount(account);
        // A value that differs from the default, so the reset can be seen to restore "firstLast".
        GuiContext.instance().contactSortOrder.set("lastFirst");
        tap(settings.get(), "Reset");
        Intent intent = shadowOf(settings.get()).getNextStartedActivity();
        // The Reset row starts an activity through an action built from the package name rather
        // than through a class name.
        assertEquals(RuntimeEnvironment.getApplication().getPackageName() + ".action.RESET", intent.getAction());
        // Robolectric does not run the started intent, so the test builds ResetActivity from it.
        ActivityController<ResetActivity> reset = Robolectric.buildActivity(ResetActivity.class, intent).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Advances the main looper's clock by six seconds so that delayed work posted after the
        // confirmation has run.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(0, Instance.Registration.getAccountCount());
        assertEquals("firstLast", GuiContext.instance().contactSortOrder.get());

        // The restart waits until every screen is gone.
        assertTrue(settings.get().isFinishing() && reset.get().isFinishing());
        // Destroying both screens, as the system would, is what lets the restart go ahead.
        settings.pause().stop().destroy();
        reset.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The restart is handed to ProcessPhoenix's activity.
        assertEquals("com.jakewharton.processphoenix.PhoenixActivity", restart.getComponent().getClassName());
    }
}
