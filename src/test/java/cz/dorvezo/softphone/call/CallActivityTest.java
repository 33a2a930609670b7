/*
 * Exercises the call screen against a scripted engine. Calls are placed by posting a call event,
 * or injected as incoming through CallRepository, and the test then opens whatever activity the
 * engine's request started. Views are found by their visible text, so the tests read like a user's
 * taps. After each tap the main looper is drained so that engine callbacks and screen updates have
 * run before the checks. The tests cover the outgoing and incoming flows, in-call controls, a
 * failed call and the usage counters the calls leave behind, and placeCall and openedCallScreen
 * are package-visible for other tests.
 */
package cz.dorvezo.softphone.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.forms.activity.PreferencesActivity;
import cz.dorvezo.forms.activity.PreferencesActivityTest;
import cz.dorvezo.forms.activity.UsageActivity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Microphone;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.app.HomeActivityTest;
import cz.dorvezo.stubs.CallRepository;
import cz.dorvezo.stubs.ShadowInstanceAudio;
import cz.dorvezo.widget.SettingsItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {

    /** Places a call as the keypad's call button does (the engine then asks to show it). */
    static CallEvent placeCall(String account, String uri) {
        // The event carries the account and the callee's URI; the idle that follows lets the
        // engine react, including starting the call screen.
        CallEvent call = new CallEvent(account, uri);
        Instance.Events.post(call);
        ShadowLooper.idleMainLooper();
        return call;
    }

    /** The call screen the engine's request opened. */
    static CallActivity openedCallScreen() {
        // Only the next started activity is read, so this must follow the event that started the
        // call screen; the class check catches any other activity started before it.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), next.getComponent().getClassName());
        // The screen is built from the very intent that was started, so it sees the extras the
        // engine put there.
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    static TextView text(View root, String text) {
        // Depth-first search in child order for the first TextView whose text equals the wanted
        // one exactly and which is shown; hidden views never match, and null comes back when
        // nothing does.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown())
            return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    static void tap(CallActivity screen, String text) {
        TextView view = text(screen.getWindow().getDecorView(), text);
        // Fails naming the missing label rather than with a NullPointerException on the click.
        assertNotNull("No " + text, view);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void touch(View key, int action) {
        // A touch at point (1,1) with both times set to now; callers pass ACTION_DOWN to press a
        // key and ACTION_UP to release it.
        key.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
    }

    @Test
    public void placedCallShowsThePartyAndStateAndHangUpClosesTheScreen() {
        String account = HomeActivityTest.addAccount("Office");
        CallEvent call = placeCall(account, "sip:bob@example.com");
        CallActivity screen = openedCallScreen();
        View root = screen.getWindow().getDecorView();
        assertNotNull(text(root, "sip:bob@example.com"));
        assertNotNull(text(root, "Calling…"));

        // The remote side answers; the state line reads Connected only after the looper has run.
        CallRepository.remoteAnswered(call);
        ShadowLooper.idleMainLooper();
        assertNotNull(text(root, "Connected"));

        tap(screen, "Hang up");
        // Hanging up terminates the call in the engine and closes the screen.
        assertEquals(Call.State.Terminated, Instance.Calls.getState(call));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void incomingCallIsAnsweredOrDeclined() {
        String account = HomeActivityTest.addAccount("Office");
        CallEvent first = CallRepository.incomingCall(account, "sip:carol@example.com");
        ShadowLooper.idleMainLooper();
        CallActivity screen = openedCallScreen();
        assertNotNull(text(screen.getWindow().getDecorView(), "sip:carol@example.com"));
        assertNotNull(text(screen.getWindow().getDecorView(), "Incoming call"));
        tap(screen, "Answer");
        assertEquals(Call.State.Established, Instance.Calls.getState(first));
        // Advancing the clock 65 seconds gives the answered call 1 min 5 s of talk, the value
        // checked later under Usage statistics.
        ShadowLooper.idleMainLooper(65, TimeUnit.SECONDS);
        tap(screen, "Hang up");
        assertTrue(screen.isFinishing());

        CallEvent second = CallRepository.incomingCall(account, "sip:dave@example.com");
        ShadowLooper.idleMainLooper();
        screen = openedCallScreen();
        tap(screen, "Decline");
        // The second call is declined from the screen, and its result is exactly REJECTED.
        assertEquals(CallEvent.Result.REJECTED, second.getResult());
        assertTrue(screen.isFinishing());

        // Settings > Usage statistics: both calls, and the talk time of the answered one.
        PreferencesActivity settings = PreferencesActivityTest.open("settings").get();
        PreferencesActivityTest.tap(settings, "Usage statistics");
        UsageActivity usage = Robolectric.buildActivity(UsageActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        List<String> values = new ArrayList<>();
        for (SettingsItem item : PreferencesActivityTest.all(usage.getWindow().getDecorView(), SettingsItem.class))
            values.add(((TextView) item.findViewById(R.id.value_view)).getText().toString());
        // The value of every settings row, in layout order; the 65 seconds of talk show as 1 min 5
        // s and the two calls as 2.
        assertEquals(List.of("1 min 5 s", "0 s", "1 min 5 s", "2", "0", "2"), values);
    }

    @Test
    public void controlsHoldMuteRouteSendTonesAndTransfer() {
        String account = HomeActivityTest.addAccount("Office");
        CallEvent call = placeCall(account, "sip:bob@example.com");
        CallRepository.remoteAnswered(call);
        ShadowLooper.idleMainLooper();
        CallActivity screen = openedCallScreen();
        View root = screen.getWindow().getDecorView();

        tap(screen, "Hold");
        // The local flag marks a hold placed from this side.
        assertTrue(Instance.Calls.isHeld(call).local);
        assertNotNull(text(root, "On hold"));
        tap(screen, "Resume");
        assertFalse(Instance.Calls.isHeld(call).local);

        tap(screen, "Mute");
        // Mute acts on the physical microphone.
        assertTrue(Instance.Audio.isMuted(Microphone.Physical));
        tap(screen, "Speaker");
        assertEquals(AudioRoute.Speaker, Instance.Audio.getCallAudioRoute());
        tap(screen, "Earpiece");
        // The Earpiece button selects the engine's Receiver route.
        assertEquals(AudioRoute.Receiver, Instance.Audio.getCallAudioRoute());

        tap(screen, "Keypad");
        View five = text(root, "5");
        // The tone plays only while the key is down: press starts DTMF 5, release stops it, and
        // the digit is kept among the call's sent digits.
        touch(five, MotionEvent.ACTION_DOWN);
        assertEquals(Character.valueOf('5'), ShadowInstanceAudio.getPlayingDtmf());
        touch(five, MotionEvent.ACTION_UP);
        assertEquals(null, ShadowInstanceAudio.getPlayingDtmf());
        assertEquals("5", Instance.Calls.getDtmfDigits(call));

        tap(screen, "Transfer");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEdit(dialog.getWindow().getDecorView()).setText("sip:erin@example.com");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The result is a bit set, so the transfer is checked by its bit rather than by equality.
        assertTrue((call.getResult() & CallEvent.Result.TRANSFERRED) != 0);
        assertTrue(screen.isFinishing());
    }

    private static EditText findEdit(View root) {
        // Returns the first EditText found depth-first, or null; used to reach the transfer
        // dialog's input.
        if (root instanceof EditText)
            return (EditText) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText found = findEdit(((ViewGroup) root).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void aFailedCallStaysOnScreen() {
        String account = HomeActivityTest.addAccount("Office");
        CallEvent call = placeCall(account, "sip:bob@example.com");
        CallActivity screen = openedCallScreen();
        // A busy remote ends the attempt, but the screen stays open and shows Busy.
        CallRepository.remoteBusy(call);
        ShadowLooper.idleMainLooper();
        assertFalse(screen.isFinishing());
        assertNotNull(text(screen.getWindow().getDecorView(), "Busy"));
    }
}
