/*
 * Tests how the keypad's call button runs a dial action for each gesture and how the sheet
 * activity lets the user choose one. Each test saves a SIP account, opens the home screen with a
 * number typed, then sends touch events while advancing the main looper's clock, so tap,
 * double-tap and long-press timing plays out. When the action is to ask, the sheet activity is
 * started on the application; openSheet() builds it from that intent and returns its dialog, whose
 * choice places the call.
 */
package cz.dorvezo.softphone.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.app.Application;
import cz.dorvezo.forms.activity.FormActivity;
import cz.dorvezo.forms.activity.PreferencesActivity;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountType;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.DialActionItem;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.widget.TextWithSwKeyboardLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SoftphonCallActionSheetConfigDialogActivityTest {

    /** Saves a registered SIP account, as the account form would, and opens the home screen at its keypad. */
    private static HomeActivity keypadWith(String number) {
        Application.start();
        AccountXml account = new AccountXml(AccountType.SIP);
        account.mergeValue("title", "Office");
        account.mergeValue("username", "alice");
        account.mergeValue("host", "sip.example.com");
        Instance.Registration.saveAccount(account);
        // Idled so the saved account is handled before the home screen launches.
        ShadowLooper.idleMainLooper();
        // The launcher intent opens HomeActivity as the app's own launch would.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
        ShadowLooper.idleMainLooper();
        input(home).setText(number);
        return home;
    }

    private static TextWithSwKeyboardLayout input(HomeActivity home) {
        return home.findViewById(R.id.number);
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Down and event time match, at point 10,10 inside the view; the event is recycled once
        // dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Advancing the looper between down and up lets timers posted at the down, such as long-press
     * detection, fire during the hold.
     */
    private static void press(View button, long holdMillis) {
        touch(button, MotionEvent.ACTION_DOWN);
        ShadowLooper.idleMainLooper(holdMillis, TimeUnit.MILLISECONDS);
        touch(button, MotionEvent.ACTION_UP);
    }

    private static void tap(View button) {
        press(button, 50);
        // Waiting past the double-tap timeout confirms a single tap; with a 300 ms timeout the
        // wait is 400 ms.
        ShadowLooper.idleMainLooper(ViewConfiguration.getDoubleTapTimeout() + 100, TimeUnit.MILLISECONDS);
    }

    private static void doubleTap(View button) {
        press(button, 50);
        // The second press begins 50 ms after the first release, inside the double-tap timeout, so
        // the two count as one double tap.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        press(button, 50);
        ShadowLooper.idleMainLooper(ViewConfiguration.getDoubleTapTimeout() + 100, TimeUnit.MILLISECONDS);
    }

    private static void longPress(View button) {
        // The hold outlasts the tap and long-press timeouts together by 100 ms, so the press
        // counts as long.
        press(button, ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 100);
        ShadowLooper.idleMainLooper();
    }

    /** The sheet the engine asked for, as it opens from the app's request. */
    private static AlertDialog openSheet() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Activities started for other reasons are skipped; the loop stops at the sheet or when
        // none are left.
        while (intent != null && !SoftphonCallActionSheetConfigDialogActivity.class.getName().equals(intent.getComponent().getClassName()))
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue("the sheet was not started", intent != null);
        // Building the activity shows its dialog, which is then taken as the latest one.
        Robolectric.buildActivity(SoftphonCallActionSheetConfigDialogActivity.class, intent).setup();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> items(AlertDialog sheet) {
        ListView list = sheet.getListView();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            texts.add(String.valueOf(list.getAdapter().getItem(i)));
        return texts;
    }

    private static void choose(AlertDialog sheet, String label) {
        int index = items(sheet).indexOf(label);
        // No row view is passed; the label's index serves as both position and id.
        sheet.getListView().performItemClick(null, index, index);
        ShadowLooper.idleMainLooper();
    }

    /** Picks the option of the select row titled so in the settings' preferences page. */
    private static void setInPreferences(String title, String option) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity.class)
                .putExtra(FormActivity.EXTRA_FORM_NAME, "preferences");
        PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // The row is the parent of the title's TextView; clicking it opens the options dialog.
        for (TextView view : views(preferences.getWindow().getDecorView(), TextView.class))
            if (title.contentEquals(view.getText()))
                ((View) view.getParent()).performClick();
        ListView list = views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (views(list.getAdapter().getView(i, null, list), TextView.class).get(0).getText().toString().equals(option))
                list.performItemClick(null, i, i);
        ShadowLooper.idleMainLooper();
        // Back leaves the page once the option is picked.
        preferences.onBackPressed();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Collects every view of the type, parent before children, starting with the root.
     */
    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    private static CallEvent onlyCall() {
        CallEvent[] active = Instance.Calls.getActive();
        assertEquals(1, active.length);
        return active[0];
    }

    @Test
    public void callButtonGesturesRunTheirDialActionsAndTheSheetPlacesTheChosenOne() {
        HomeActivity home = keypadWith("123456");
        View call = home.findViewById(R.id.call);

        // Long press (default "ask"): the engine asks, the sheet lists what the account allows.
        longPress(call);
        assertEquals(0, Instance.Calls.getActive().length);
        AlertDialog sheet = openSheet();
        // The sheet lists both kinds of call for this account.
        assertEquals(List.of("Voice call", "Video call"), items(sheet));
        choose(sheet, "Video call");
        CallEvent placed = onlyCall();
        assertEquals("123456", placed.getRemoteUser().getTransportUri());
        // The chosen video call asks for outgoing video.
        assertTrue(Instance.Calls.getDesiredMedia(placed).outgoingVideo);
        assertEquals("123456", input(home).getText()); // a long press keeps the number
        // Hanging up and idling leaves no active call, so onlyCall() holds for the next gesture.
        Instance.Calls.hangup(placed, null);
        ShadowLooper.idleMainLooper();

        // Tap (default voice call) places a voice call and clears the number.
        input(home).setText("555");
        tap(call);
        placed = onlyCall();
        assertFalse(Instance.Calls.getDesiredMedia(placed).outgoingVideo);
        // A tap clears the number it called, unlike the long press.
        assertEquals("", input(home).getText());
        Instance.Calls.hangup(placed, null);
        ShadowLooper.idleMainLooper();

        // Double tap, set to ask in the preferences, asks too.
        setInPreferences("Call button: double tap", "Ask how to call");
        input(home).setText("777");
        doubleTap(call);
        assertEquals(0, Instance.Calls.getActive().length);
        choose(openSheet(), "Voice call");
        assertEquals("777", onlyCall().getRemoteUser().getTransportUri());
    }

    @Test
    public void withTouchExplorationALongPressAsksWithoutTheTapsCall() {
        AccessibilityManager accessibility = RuntimeEnvironment.getApplication().getSystemService(AccessibilityManager.class);
        // With touch exploration on, the long press is expected to ask without also placing the
        // tap's call.
        shadowOf(accessibility).setEnabled(true);
        shadowOf(accessibility).setTouchExplorationEnabled(true);
        HomeActivity home = keypadWith("123456");
        longPress(home.findViewById(R.id.call));
        assertEquals(0, Instance.Calls.getActive().length);
        // The number stays, since no call was placed.
        assertEquals("123456", input(home).getText());
        assertEquals(List.of("Voice call", "Video call"), items(openSheet()));
    }

    @Test
    public void cancellingTheSheetPlacesNoCall() {
        HomeActivity home = keypadWith("123456");
        longPress(home.findViewById(R.id.call));
        AlertDialog sheet = openSheet();
        // Cancelling closes the sheet without a choice.
        sheet.cancel();
        ShadowLooper.idleMainLooper();
        assertEquals(0, Instance.Calls.getActive().length);
    }

    @Test
    public void anActionWhoseStoredRewritingHasNoDialActionIsRefused() {
        // Saved before the home screen opens: the video-call action's rewriting is a rules element
        // with no dial action in it.
        Instance.Storage.DialAction.saveActionItem(new DialActionItem(DialAction.VIDEO_CALL, new cz.dorvezo.ali.Xml("rules")));
        HomeActivity home = keypadWith("123456");
        longPress(home.findViewById(R.id.call));
        choose(openSheet(), "Video call");
        // Choosing it shows the cannot-apply toast and places no call.
        assertEquals(home.getString(R.string.dial_action_cannot_apply), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Instance.Calls.getActive().length);
    }
}
