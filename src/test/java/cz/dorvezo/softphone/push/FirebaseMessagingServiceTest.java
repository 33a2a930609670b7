package cz.dorvezo.softphone.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.firebase.messaging.RemoteMessage;

import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.app.HomeActivityTest;
import cz.dorvezo.stubs.ShadowPush;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingServiceTest {

    private static FirebaseMessagingService service() {
        return Robolectric.buildService(FirebaseMessagingService.class).create().get();
    }

    private static RemoteMessage data(String key, String value) {
        return new RemoteMessage.Builder("app@fcm.googleapis.com").addData(key, value).build();
    }

    @Test
    public void aNewTokenReachesTheEngineOnlyWhileAnAccountTakesItsCallsByPush() {
        HomeActivityTest.addAccount("Office");
        service().onNewToken("token-1");
        ShadowLooper.idleMainLooper();
        assertNull(ShadowPush.getRegistrationId());

        Instance.preferences.incomingCallsMode.set("push");
        service().onNewToken("token-2");
        ShadowLooper.idleMainLooper();
        assertEquals("token-2", ShadowPush.getRegistrationId());
    }

    @Test
    public void anAlertIsShownAndOtherDataGoesToTheEngine() {
        HomeActivityTest.addAccount("Office");
        service().onMessageReceived(data("alert", "Your credit is low"));
        ShadowLooper.idleMainLooper();
        assertEquals("Your credit is low", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowPush.getLastPush());

        service().onMessageReceived(data("call", "42"));
        ShadowLooper.idleMainLooper();
        assertEquals("42", ShadowPush.getLastPush().getChildValue("call"));
    }

    @Test
    public void aPushBeforeTheAppRunsIsQueuedAndHandledWhenItStarts() {
        service().onMessageReceived(data("call", "7"));
        ShadowLooper.idleMainLooper();
        assertEquals(true, Application.isRunning());
        assertEquals("7", ShadowPush.getLastPush().getChildValue("call"));
    }
}
