/*
 * Robolectric tests for the push messaging service: how a new token, an alert message and a plain
 * data message are handled, and what happens to a push that arrives before the app runs. Every
 * call to service() builds and creates a fresh service instance. ShadowPush records what reached
 * the engine, either the last registration id or the last push, and the notification manager's
 * shadow shows what was posted.
 */
package cz.dorvezo.softphone.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.google.firebase.messaging.RemoteMessage;

import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.softphone.app.HomeActivityTest;
import cz.dorvezo.softphone.notification.NotificationType;
import cz.dorvezo.softphone.notification.impl.CommonNotificationHandlerTest;
import cz.dorvezo.stubs.ShadowPush;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingServiceTest {

    private static FirebaseMessagingService service() {
        // A new service is built and created on each call, so a token or message is always handled
        // by an instance that has not yet been used.
        return Robolectric.buildService(FirebaseMessagingService.class).create().get();
    }

    private static RemoteMessage data(String key, String value) {
        // Builds a message with a fixed sender and a single data pair.
        return new RemoteMessage.Builder("app@fcm.googleapis.com").addData(key, value).build();
    }

    @Test
    public void aNewTokenReachesTheEngineOnlyWhileAnAccountTakesItsCallsByPush() {
        HomeActivityTest.addAccount("Office");
        // The account's default incoming-call mode is used here, so the token must not be
        // registered with the engine.
        service().onNewToken("token-1");
        ShadowLooper.idleMainLooper();
        assertNull(ShadowPush.getRegistrationId());

        // Once the incoming-call mode is "push", the next token is handed on and becomes the
        // registration id.
        Instance.preferences.incomingCallsMode.set("push");
        service().onNewToken("token-2");
        ShadowLooper.idleMainLooper();
        assertEquals("token-2", ShadowPush.getRegistrationId());
    }

    @Test
    public void anAlertIsNotifiedByItsTypeAndOtherDataGoesToTheEngine() {
        String id = HomeActivityTest.addAccount("Office");
        AccountXml account = Instance.Registration.getAccount(id);
        // The account's option is turned on and saved, so a call-answered-elsewhere alert for this
        // account is shown as a notification.
        account.mergeValue("saveAndNotifyCallsAnsweredElseWhere", "1");
        Instance.Registration.saveAccount(account);
        // The "selector" value is the account id that addAccount returned, which picks the account
        // whose option was just set.
        service().onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com").addData("alert", "Bob was answered elsewhere")
                .addData("type", "call-answered-elsewhere").addData("selector", id).build());
        // Waits, through the notification handler test's helper, until the notification has been
        // posted.
        CommonNotificationHandlerTest.settle();
        Notification shown = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .getNotification(NotificationType.CallIncomingAnsweredElsewhere.getId());
        assertEquals("Bob was answered elsewhere", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // An alert is used for the notification only; nothing reaches the engine.
        assertNull(ShadowPush.getLastPush());

        // A message with no alert goes to the engine whole; its "call" entry is read back from the
        // recorded push.
        service().onMessageReceived(data("call", "42"));
        ShadowLooper.idleMainLooper();
        assertEquals("42", ShadowPush.getLastPush().getChildValue("call"));
    }

    @Test
    public void aPushBeforeTheAppRunsIsQueuedAndHandledWhenItStarts() {
        // No account is added and nothing is launched, so the push arrives while the app is not
        // running; after idling the app is running and the queued push has reached the engine.
        service().onMessageReceived(data("call", "7"));
        ShadowLooper.idleMainLooper();
        assertEquals(true, Application.isRunning());
        assertEquals("7", ShadowPush.getLastPush().getChildValue("call"));
    }
}
