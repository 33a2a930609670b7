/*
 * Robolectric tests that drive the home screen's keypad with synthesized touch events and check
 * what it shows and does. The helpers find keys by a tag equal to the digit and press them with
 * matching down and up events. Main-looper time passes between the two events, so long-press and
 * gesture timeouts fire as on a device. Tests that need a call to be possible add an account
 * through HomeActivityTest before launching. They then dial numbers or special codes and check the
 * engine's call count, the snackbars, toasts and dialogs, and the preference values.
 */
package cz.dorvezo.softphone.keypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.Json;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.HomeActivityTest;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.call.GuiCallHandler;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.stubs.ShadowContacts;
import cz.dorvezo.stubs.ShadowSmart;
import cz.dorvezo.widget.TextWithSwKeyboardLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class KeypadFragmentTest {

    /**
     * Builds an event at (0,0) whose event time is the current uptime and dispatches it straight
     * to the view. It then recycles the event, because obtain takes it from a pool. The DOWN and
     * UP events share one downTime, so the view treats them as a single gesture.
     */
    private static void touch(View view, int action, long downTime) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Returns the first view under R.id.keys whose tag is the digit as a string, so '5' matches
     * the tag "5". If no key carries that tag, get(0) throws IndexOutOfBoundsException.
     */
    private static View key(HomeActivity home, char digit) {
        List<View> found = new ArrayList<>();
        collect(home.findViewById(R.id.keys), String.valueOf(digit), found);
        return found.get(0);
    }

    /**
     * Walks depth first and adds a view before its children, so found keeps tree order. Views
     * without a tag have a null tag, which equals never matches.
     */
    private static void collect(View view, String tag, List<View> found) {
        if (tag.equals(view.getTag()))
            found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), tag, found);
    }

    /** A finger on the view for holdMs, then lifted; then the gesture timeouts run out. */
    private static void press(View view, long holdMs) {
        // While the finger is down, the main looper advances by holdMs. A hold of 1500 ms lets a
        // long-press handler run, as on the 0 key, which enters "+"; 50 ms stays a tap. The 500 ms
        // after lifting runs out pending tap timeouts before the next press.
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, down);
        ShadowLooper.idleMainLooper(holdMs, TimeUnit.MILLISECONDS);
        touch(view, MotionEvent.ACTION_UP, down);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /**
     * Presses each character as a 50 ms tap, in order; a character with no tagged key throws.
     */
    private static void type(HomeActivity home, String digits) {
        for (char c : digits.toCharArray())
            press(key(home, c), 50);
    }

    /**
     * The widget's second child holds the grouped display, such as "+420 603 123 456", while
     * getText on the widget returns the raw number without spaces.
     */
    private static String shown(HomeActivity home) {
        TextWithSwKeyboardLayout number = home.findViewById(R.id.number);
        return ((TextView) number.getChildAt(1)).getText().toString();
    }

    /**
     * The cast is unchecked, so id must name a TextView.
     */
    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private static void call(HomeActivity home) {
        press(home.findViewById(R.id.call), 50);
    }

    /**
     * Long-pressing 0 enters "+", and typing the remaining digits gives the grouped display, the
     * country label and the contact stored in the web-service shadow.
     */
    @Test
    public void keysTypeAFormattedNumberWithItsContactCountryAndRate() {
        HomeActivityTest.addAccount("Office");
        ShadowContacts.put(ContactSource.WEB_SERVICE, Json.Dict.parse("{\"contactId\":\"7\",\"displayName\":\"Jana Novak\","
                + "\"contactEntries\":[{\"type\":\"tel\",\"value\":\"+420 603 123 456\",\"label\":\"mobile\"}]}"));
        HomeActivity home = HomeActivityTest.launch().get();

        press(key(home, '0'), 1500);
        assertEquals("+", ((TextWithSwKeyboardLayout) home.findViewById(R.id.number)).getText());
        type(home, "420603123456");
        assertEquals("+420 603 123 456", shown(home));
        assertEquals("CZE", text(home, R.id.country_name));
        assertTrue(text(home, R.id.contact).startsWith("Jana Novak"));

        // The rate label is not yet visible right after typing. It appears only after two seconds
        // of looper time, so the rate lookup is deferred.
        assertTrue(home.findViewById(R.id.rate).getVisibility() != View.VISIBLE);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("0.20/min", text(home, R.id.rate));
        assertEquals(View.VISIBLE, home.findViewById(R.id.rate).getVisibility());
    }

    @Test
    public void theInternationalPrefixTurnsIntoPlus() {
        HomeActivityTest.addAccount("Office");
        // With "00" as the international prefix, typing 00420... stores "+420..." in the raw text,
        // while the display still shows the grouped form.
        SoftphoneGuiContext.instance().iddPrefix.set("00");
        HomeActivity home = HomeActivityTest.launch().get();
        type(home, "00420603123456");
        assertEquals("+420603123456", ((TextWithSwKeyboardLayout) home.findViewById(R.id.number)).getText());
        assertEquals("+420 603 123 456", shown(home));
    }

    @Test
    public void aUserOfTheServiceGetsTheSmartCallRate() {
        HomeActivityTest.addAccount("Office");
        ShadowSmart.addSmartContact("+420603123456", Json.Dict.parse("{\"contactId\":\"s1\"}"));
        HomeActivity home = HomeActivityTest.launch().get();
        ((TextWithSwKeyboardLayout) home.findViewById(R.id.number)).setText("+420603123456");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("0.00/min", text(home, R.id.rate));
    }

    @Test
    public void theAccountKeyCodeWithoutAnAccountOffersOne() {
        // No account is added, so the account-key code shows the prefkey_account_none text in a
        // snackbar instead of opening a dialog.
        HomeActivity home = HomeActivityTest.launch().get();
        ((TextWithSwKeyboardLayout) home.findViewById(R.id.number)).setText("*#2226868#");
        call(home);
        assertEquals(home.getString(R.string.prefkey_account_none), snackbarText(home));
    }

    @Test
    public void aCodeOfTheSpecialShapeThatIsNoneOfThemIsDialled() {
        HomeActivityTest.addAccount("Office");
        HomeActivity home = HomeActivityTest.launch().get();
        // "*#99#" has the star-hash shape but is not a recognised code, so it is dialled and one
        // non-terminal call exists.
        type(home, "*#99#");
        call(home);
        assertEquals(1, Instance.Calls.getNonTerminalCount());
    }

    @Test
    public void callStartsAnEngineCallAndOpensTheCallScreen() {
        HomeActivityTest.addAccount("Office");
        HomeActivity home = HomeActivityTest.launch().get();
        type(home, "603123456");
        call(home);
        // Runs the tasks the call button posted, so the engine call is registered before the count
        // is read.
        ShadowLooper.idleMainLooper();
        assertEquals(1, Instance.Calls.getNonTerminalCount());
        assertEquals("", ((TextWithSwKeyboardLayout) home.findViewById(R.id.number)).getText());
        // Call with an empty field fills in the number that was dialled last.
        call(home);
        assertEquals("603123456", ((TextWithSwKeyboardLayout) home.findViewById(R.id.number)).getText());
        // The engine's call came back to the GUI, which now controls it.
        CallEvent call = Application.getService(GuiCallHandler.class).getControlledCall();
        assertEquals(Call.State.Trying, Instance.Calls.getState(call));
        assertEquals("603123456", call.getRemoteUser().getTransportUri());
        // getNextStartedActivity takes the next intent from the application shadow's queue; here
        // that intent opens the call screen.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Without an account, pressing call shows the no_account toast and the engine gets no call.
     */
    @Test
    public void withoutAnAccountCallSaysSo() {
        HomeActivity home = HomeActivityTest.launch().get();
        type(home, "603123456");
        call(home);
        assertEquals(home.getString(R.string.no_account), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Instance.Calls.getNonTerminalCount());
    }

    @Test
    public void specialCodesShowTheIdToggleLoggingAndOpenThePreferenceKeyDialogs() {
        // addAccount returns the account id that the voicemail setting is read back from below.
        String office = HomeActivityTest.addAccount("Office");
        HomeActivity home = HomeActivityTest.launch().get();
        type(home, "*#06#");
        call(home);
        assertEquals(home.getString(R.string.imei_unique_id, Instance.System.getUniqueId()), snackbarText(home));
        assertEquals(0, Instance.Calls.getNonTerminalCount());

        // The current logging flag is read first, so the toggle check holds whatever the default
        // is.
        boolean logging = Instance.preferences.trafficLogging.get();
        ((TextWithSwKeyboardLayout) home.findViewById(R.id.number)).setText("*#5644464#");
        call(home);
        assertEquals(!logging, Instance.preferences.trafficLogging.get());

        ((TextWithSwKeyboardLayout) home.findViewById(R.id.number)).setText("*#2226868#");
        call(home);
        // The account-key dialog's edit fields are found in tree order: the first takes the key
        // and the second the value. After the positive click and an idle, the value must be stored
        // in the account.
        AlertDialog account = (AlertDialog) ShadowDialog.getLatestDialog();
        List<View> fields = new ArrayList<>();
        collectEdits(account.getWindow().getDecorView(), fields);
        ((TextView) fields.get(0)).setText("voiceMailNumber");
        ((TextView) fields.get(1)).setText("500");
        account.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("500", Instance.Registration.getAccount(office).getString("voiceMailNumber"));

        ((TextWithSwKeyboardLayout) home.findViewById(R.id.number)).setText("*#7733539#");
        call(home);
        // The other code opens a different dialog, which must be showing. None of the codes in
        // this test starts a call.
        AlertDialog global = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(global != account && global.isShowing());
        assertEquals(0, Instance.Calls.getNonTerminalCount());
    }

    /**
     * Collects every EditText under the view in depth-first tree order.
     */
    private static void collectEdits(View view, List<View> found) {
        if (view instanceof android.widget.EditText)
            found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectEdits(((ViewGroup) view).getChildAt(i), found);
    }

    /**
     * Finds every view with the Material snackbar_text id and returns the text of the last one in
     * tree order. If no snackbar is shown, it throws.
     */
    private static String snackbarText(HomeActivity home) {
        List<View> found = new ArrayList<>();
        collectText(home.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text, found);
        return ((TextView) found.get(found.size() - 1)).getText().toString();
    }

    /**
     * Works like collect, but matches the view id instead of the tag.
     */
    private static void collectText(View view, int id, List<View> found) {
        if (view.getId() == id)
            found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectText(((ViewGroup) view).getChildAt(i), id, found);
    }
}
