/*
 * Checks the notifications that call and voicemail events raise, reading each back from the shadow
 * NotificationManager by its NotificationType id. Events are driven through the stub registration,
 * CallRepository and the engine's call API, and CommonNotificationHandlerTest.settle() runs after
 * each step before any notification is read. The three tests cover voicemail counts, calls
 * answered on another device (notified only when an account setting asks for it), and the
 * automatic-hold notice, given when a cellular call interrupts the VoIP call but not when the user
 * holds it.
 */
package cz.dorvezo.softphone.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.app.HomeActivityTest;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.notification.NotificationType;
import cz.dorvezo.softphone.notification.impl.CommonNotificationHandlerTest;
import cz.dorvezo.softphone.notification.impl.NotificationEmitter;
import cz.dorvezo.stubs.CallRepository;
import cz.dorvezo.stubs.ShadowRegistration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class GuiCallHandlerTest {
    /**
     * The Robolectric application, whose NotificationManager, TelephonyManager and
     * SubscriptionManager shadows the tests set up and read.
     */
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    private Notification shown(NotificationEmitter.Type type) {
        // Null when no notification with the type's id is posted, which is how the tests check
        // that one was removed or never shown.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(type.getId());
    }

    private static String text(Notification n) {
        // Only called where a notification is expected, since a missing notification or a missing
        // body text ends in an exception here.
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void theVoicemailNotificationFollowsTheCountsTheBoxReports() {
        String account = HomeActivityTest.addAccount("Office");
        // Worked: this record's 2 and 5 appear in the text as "2 new, 5 old".
        ShadowRegistration.setVoicemail(account, new Voicemail.Record(true, 2, 5));
        CommonNotificationHandlerTest.settle();
        assertEquals("Voicemail: 2 new, 5 old", text(shown(NotificationType.Voicemail)));

        // The messages were listened to: no new one, the notification goes.
        ShadowRegistration.setVoicemail(account, new Voicemail.Record(false, 0, 7));
        CommonNotificationHandlerTest.settle();
        assertNull(shown(NotificationType.Voicemail));
    }

    @Test
    public void aCallAnsweredOnAnotherDeviceIsNotifiedWhenTheAccountAsksAndNotMissed() {
        String id = HomeActivityTest.addAccount("Office");
        CallEvent quiet = CallRepository.incomingCall(id, "sip:bob@example.com");
        CommonNotificationHandlerTest.settle();
        CallRepository.answeredElsewhere(quiet);
        CommonNotificationHandlerTest.settle();
        // With the account as added, a call answered elsewhere raises no notification.
        assertNull(shown(NotificationType.CallIncomingAnsweredElsewhere));

        AccountXml account = Instance.Registration.getAccount(id);
        // Setting this account value and saving it through the registration makes the next such
        // call notify.
        account.mergeValue("saveAndNotifyCallsAnsweredElseWhere", "1");
        Instance.Registration.saveAccount(account);
        CallEvent call = CallRepository.incomingCall(id, "sip:carol@example.com");
        CommonNotificationHandlerTest.settle();
        CallRepository.answeredElsewhere(call);
        CommonNotificationHandlerTest.settle();
        assertEquals(CallEvent.Result.ANSWERED_ELSEWHERE, call.getResult());
        assertEquals("Call from sip:carol@example.com was answered elsewhere",
                text(shown(NotificationType.CallIncomingAnsweredElsewhere)));
        // The call is neither left as ringing nor counted as missed.
        assertNull(shown(NotificationType.CallIncoming));
        assertNull(shown(NotificationType.MissedCall));
    }

    @Test
    public void aCallHeldForACellularCallIsNotifiedButNotOneTheUserHolds() {
        // The phone-state permission and one active subscription, id 1 mapped to the default
        // TelephonyManager, give the app a cellular line whose state it can read.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo());
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(1, telephony);
        String id = HomeActivityTest.addAccount("Office");
        CallEvent call = CallRepository.incomingCall(id, "sip:bob@example.com");
        CommonNotificationHandlerTest.settle();
        // Answered from the app so that the call is established before hold is tested.
        Application.getService(GuiCallHandler.class).answerCallFromGui(call, Call.AnswerIntent.Auto);
        CommonNotificationHandlerTest.settle();

        // The user holds the call and takes it back: nothing is said.
        Instance.Calls.setHeld(call, true);
        CommonNotificationHandlerTest.settle();
        assertNull(shown(NotificationType.CallPutOnHold));
        Instance.Calls.setHeld(call, false);
        CommonNotificationHandlerTest.settle();

        // A cellular call is answered: the app holds the VoIP call and says so.
        SoftphoneGuiContext.instance().gsmCallInterruptionBehavior.set("hold");
        // The state goes idle, then off-hook, each followed by a phone-state broadcast, so the app
        // sees a cellular call being picked up; with the setting "hold" it holds the VoIP call.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        CommonNotificationHandlerTest.settle();
        assertEquals("Call put on hold automatically", text(shown(NotificationType.CallPutOnHold)));

        // Taken off hold, the notification goes.
        Instance.Calls.setHeld(call, false);
        CommonNotificationHandlerTest.settle();
        assertNull(shown(NotificationType.CallPutOnHold));
    }
}
