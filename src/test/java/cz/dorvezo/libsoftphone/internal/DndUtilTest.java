/*
 * Tests the repeat-caller check used while Do Not Disturb is in priority mode. Each test saves an
 * ended incoming call placed some minutes in the past, then starts a new incoming call. It then
 * asks DndUtil whether a priority number is calling.
 */
package cz.dorvezo.libsoftphone.internal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Timestamp;
import cz.dorvezo.stubs.CallRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DndUtilTest {
    private static final String ACCOUNT = "work";
    private static final String BOB = "sip:bob@example.com";

    /**
     * Runs before each test. It lets only repeat callers through by granting policy access,
     * setting a policy whose only category is repeat callers, and switching the filter to
     * priority.
     */
    @Before
    public void priorityModeLetsOnlyRepeatCallersThrough() {
        Application app = RuntimeEnvironment.getApplication();
        AndroidUtil.setContext(app);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Access is granted first because the notification policy is set right after.
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        notifications.setNotificationPolicy(new NotificationManager.Policy(
                NotificationManager.Policy.PRIORITY_CATEGORY_REPEAT_CALLERS, 0, 0));
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
    }

    /** An earlier incoming call from {@code from}, ended, that came {@code ago} before now. */
    private static void earlierCall(String from, Duration ago) {
        CallEvent call = CallRepository.incomingCall(ACCOUNT, from);
        CallRepository.remoteHangup(call);
        // Moves the call's timestamp back by ago (10 minutes is 600000 ms), then saves so the
        // stored call lies in the past.
        call.setTimestamp(Timestamp.fromMilliseconds(call.getTimestamp().toMilliseconds() - ago.toMillis()));
        call.save();
    }

    @Test
    public void secondCallFromTheSameNumberWithinFifteenMinutesRings() {
        // A call 10 minutes earlier counts as a repeat, while the next test's 16 minutes does not.
        earlierCall(BOB, Duration.ofMinutes(10));
        CallRepository.incomingCall(ACCOUNT, BOB);
        assertTrue(DndUtil.isPriorityNumberCalling());
    }

    @Test
    public void callAfterFifteenMinutesIsNotARepeat() {
        earlierCall(BOB, Duration.ofMinutes(16));
        CallRepository.incomingCall(ACCOUNT, BOB);
        assertFalse(DndUtil.isPriorityNumberCalling());
    }

    @Test
    public void earlierCallFromAnotherNumberDoesNotCount() {
        // Only an earlier call from the same number counts: carol's call 5 minutes ago does not
        // make bob a repeat caller.
        earlierCall("sip:carol@example.com", Duration.ofMinutes(5));
        CallRepository.incomingCall(ACCOUNT, BOB);
        assertFalse(DndUtil.isPriorityNumberCalling());
    }
}
