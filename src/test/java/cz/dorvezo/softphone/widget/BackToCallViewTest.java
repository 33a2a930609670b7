/*
 * Checks the back-to-call bar on the home screen by posting a call event to the engine and reading
 * the bar's child views. The bar shows only after the engine callbacks and a delayed refresh have
 * run, which is why idle() runs the looper twice, and it hides again on hangup. The second test
 * uses the stub call repository to answer and then hold the call, and checks which of the timer
 * and the hold text is visible.
 */
package cz.dorvezo.softphone.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.HomeActivityTest;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.stubs.CallRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BackToCallViewTest {

    /** Runs the engine's callbacks and the home screen's delayed refresh (100 ms after a call starts). */
    private static void idle() {
        // The first pass runs callbacks already queued, and the second moves the clock 100 ms on
        // so the delayed refresh falls due.
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private static String text(View bar, int id) {
        TextView view = bar.findViewById(id);
        // Returns null for a view that is not visible, so a test can tell hidden text from empty
        // text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void shownDuringACallAndOpensTheCallScreen() {
        String account = HomeActivityTest.addAccount("Office");
        HomeActivity home = HomeActivityTest.launch().get();
        View bar = home.findViewById(R.id.back_to_call);
        // The bar is hidden before any call exists.
        assertEquals(View.GONE, bar.getVisibility());

        CallEvent call = new CallEvent(account, "sip:bob@example.com");
        Instance.Events.post(call);
        idle();
        // Clears activities started while the call was set up, so the read after the click sees
        // only what the click started.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The name field shows the remote URI as it was given to the event.
        assertEquals("sip:bob@example.com", text(bar, R.id.name_view));
        assertEquals("Back to call", text(bar, R.id.text_view));

        bar.performClick();
        assertEquals(CallActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        Instance.Calls.hangup(call, "test");
        // A single plain idle is enough here, because no delayed refresh is awaited.
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void anEstablishedCallShowsItsTimerAndAHeldOneTheHoldText() {
        String account = HomeActivityTest.addAccount("Office");
        HomeActivity home = HomeActivityTest.launch().get();
        View bar = home.findViewById(R.id.back_to_call);
        CallEvent call = new CallEvent(account, "sip:bob@example.com");
        Instance.Events.post(call);
        // The remote answer is faked before idling, so the bar's first refresh already sees an
        // established call.
        CallRepository.remoteAnswered(call);
        idle();
        assertEquals(View.VISIBLE, bar.findViewById(R.id.call_time).getVisibility());
        // A null result means the hold text is hidden.
        assertEquals(null, text(bar, R.id.hold_view));

        CallRepository.remoteHold(call, true);
        ShadowLooper.idleMainLooper();
        // While the call is held, the timer is hidden and the hold text takes its place.
        assertEquals(View.GONE, bar.findViewById(R.id.call_time).getVisibility());
        assertEquals("Placed on hold", text(bar, R.id.hold_view));
    }
}
