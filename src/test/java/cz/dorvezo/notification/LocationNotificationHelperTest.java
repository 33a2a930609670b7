/*
 * Follows the ongoing location notification through one scenario: with both location policies set
 * to "gps", it appears when an account registers, adds the call to its title while one is
 * answered, and disappears once no account remains. shown() reads the notification posted under
 * NOTIFICATION_ID from the shadow NotificationManager, null when there is none, and title() reads
 * its title extra. Every step idles the main looper before checking, because the notification is
 * updated from there.
 */
package cz.dorvezo.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;

import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.app.HomeActivityTest;
import cz.dorvezo.stubs.CallRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocationNotificationHelperTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    private Notification shown() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(LocationNotificationHelper.NOTIFICATION_ID);
    }

    private static String title(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void theNotificationShowsWhatTheEngineSendsTheLocationWithAndGoesWhenItStops() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        Application.start();
        GuiContext.instance().regLocationPolicy.set("gps");
        GuiContext.instance().locationPolicy.set("gps");
        ShadowLooper.idleMainLooper();
        // The policies are set, but without an account nothing is shown yet.
        assertNull(shown());

        // The account registers with the location.
        String account = HomeActivityTest.addAccount("Office");
        ShadowLooper.idleMainLooper();
        Notification registration = shown();
        assertEquals("Sharing your location: registration", title(registration));
        // The flags go into the failure message; the notification must be marked ongoing.
        assertTrue(String.valueOf(registration.flags), (registration.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The channel that the notification names must exist in the NotificationManager.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(registration.getChannelId()));

        // A call sends it too, until it ends.
        CallEvent call = CallRepository.incomingCall(account, "sip:bob@example.com");
        ShadowLooper.idleMainLooper();
        Instance.Calls.answerIncoming(call, Call.AnswerIntent.Auto);
        ShadowLooper.idleMainLooper();
        // While the call is answered, the title lists it before the registration, separated by a
        // comma.
        assertEquals("Sharing your location: a call, registration", title(shown()));
        CallRepository.remoteHangup(call);
        ShadowLooper.idleMainLooper();
        // After the remote hangup only the registration is left in the title.
        assertEquals("Sharing your location: registration", title(shown()));

        // No account is registered any more: the location is no longer in use.
        Instance.Registration.deleteAccount(account);
        ShadowLooper.idleMainLooper();
        // With its only account deleted, the notification is gone.
        assertNull(shown());
    }
}
