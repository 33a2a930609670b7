/*
 * Robolectric tests of how a VoIP call reacts when a cellular call interrupts it. Setup grants
 * READ_PHONE_STATE, gives the device one active SIM, saves a SIP account and answers an incoming
 * VoIP call on it. Each test then chooses an interruption behaviour through a SoftphoneGuiContext
 * setting and drives the cellular call through its states with cellular(). It asserts whether the
 * VoIP call is held locally or the microphone is simulated. The last test checks that the receiver
 * component is disabled once call integration mode changes.
 */
package cz.dorvezo.softphone.content.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountType;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.stubs.CallRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class IncomingGsmCallReceiverTest {

    /**
     * A single app and TelephonyManager shared by setup and every helper, so the state cellular()
     * sets is on the same manager that subscription 1 resolves to.
     */
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private final TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
    private CallEvent voip;

    /** A SIM, the phone permission, and a VoIP call in progress. */
    @Before
    public void voipCallInProgress() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // One active subscription with id 1, so the device appears to have a SIM.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo());
        // A lookup for subscription 1 returns this same manager, so the call state set on
        // `telephony` is the one seen through the SIM.
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(1, telephony);
        Application.start();
        AccountXml account = new AccountXml(AccountType.SIP);
        account.mergeValue("title", "Office");
        account.mergeValue("username", "alice");
        account.mergeValue("host", "sip.example.com");
        String id = Instance.Registration.saveAccount(account);
        // Runs pending main-looper work so saving the account has settled before a call arrives on
        // its id.
        ShadowLooper.idleMainLooper();
        voip = CallRepository.incomingCall(id, "bob");
        Instance.Calls.answerIncoming(voip, Call.AnswerIntent.Auto);
        // Lets the answer take effect, so every test starts with the VoIP call in progress and not
        // held.
        ShadowLooper.idleMainLooper();
        // The receiver remembers an interruption until the phone is idle again (a static, which
        // outlives a test here).
        cellular(TelephonyManager.CALL_STATE_IDLE);
    }

    /** The cellular call changes state and the system tells the apps that listen. */
    private void cellular(int state) {
        // The state is set before the broadcast so that anything reacting to the broadcast reads
        // the new state; idling afterwards runs that reaction before the caller's asserts.
        shadowOf(telephony).setCallState(state);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        ShadowLooper.idleMainLooper();
    }

    private void behaviour(String behaviour) {
        // Behaviour is a string setting; idling lets the change reach whatever listens to it
        // before a cellular call starts.
        SoftphoneGuiContext.instance().gsmCallInterruptionBehavior.set(behaviour);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void answeringACellularCallHoldsTheVoipCall() {
        behaviour("hold");
        // Precondition: the VoIP call is not held before the cellular call is answered.
        assertFalse(Instance.Calls.isHeld(voip).local);
        cellular(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(Instance.Calls.isHeld(voip).local);
    }

    @Test
    public void withMusicTheCallerHearsItDuringTheCellularCallAndTheMicrophoneComesBackAfter() {
        behaviour("music");
        cellular(TelephonyManager.CALL_STATE_RINGING);
        // With the default interruption event, ringing alone starts nothing; only OFFHOOK does.
        assertFalse(Instance.Calls.isSimulatedMicrophone());
        cellular(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(Instance.Calls.isSimulatedMicrophone());
        // Music replaces holding: the VoIP call stays unheld while the caller hears music.
        assertFalse(Instance.Calls.isHeld(voip).local);
        cellular(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(Instance.Calls.isSimulatedMicrophone());
    }

    @Test
    public void withTheRingingEventTheInterruptionStartsWhileTheCellularCallRings() {
        behaviour("hold");
        // Moves the trigger from answering to ringing, so RINGING alone now holds the VoIP call.
        SoftphoneGuiContext.instance().gsmInterruptionEvent.set("ringing");
        cellular(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(Instance.Calls.isHeld(voip).local);
    }

    @Test
    public void theReceiverListensOnlyWhileCallIntegrationIsOff() {
        ComponentName receiver = new ComponentName(app, IncomingGsmCallReceiver.class);
        // With the default integration mode the receiver is enabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
        SoftphoneGuiContext.instance().callIntegrationMode.set("bestEffort");
        ShadowLooper.idleMainLooper();
        // Changing the mode alone is not shown to toggle the component; this call is what brings
        // the receiver to the state matching the mode.
        SoftphoneGuiContext.instance().ensureTelephonyComponentsInValidState();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
    }
}
