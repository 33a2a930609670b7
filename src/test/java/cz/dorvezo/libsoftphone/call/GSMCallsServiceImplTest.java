/*
 * Checks how the engine's native call for a cellular call is placed: through TelecomManager, or by
 * opening the dialer with the number filled in. Each test starts from a voice capable phone with
 * telephony, the app running and the SDK's services registered again. sim registers and enables a
 * SIM call provider account. dialer reads the next started activity, which is null when the call
 * was placed directly. Without phone permissions, or with several SIMs and no default, the call
 * goes to the dialer; one SIM or a default account places it directly.
 */
package cz.dorvezo.libsoftphone.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.support.SDKServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelecomManager;

@RunWith(RobolectricTestRunner.class)
public class GSMCallsServiceImplTest {

    private static final String NUMBER = "+420777123456";
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadowed TelecomManager records the outgoing calls that the tests count.
     */
    private final TelecomManager telecom = app.getSystemService(TelecomManager.class);

    /** A phone that can make cellular calls, with the app running. */
    @Before
    public void phoneWithTelephony() {
        // Telephony and voice capability are switched on before the services are registered, as
        // registration depends on the phone's abilities.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(app.getSystemService(TelephonyManager.class)).setVoiceCapable(true);
        Application.start();
        // The SDK's services were registered when the first test of this run started, perhaps on
        // a phone without telephony: they are registered again for this one.
        SDKServices.terminate();
        SDKServices.init(app);
        // Runs whatever registration posted, so the services are ready before a test calls them.
        ShadowLooper.idleMainLooper();
    }

    private PhoneAccountHandle sim(String id) {
        // A handle for the phone app's telephony service, which is what a SIM account looks like.
        PhoneAccountHandle handle = new PhoneAccountHandle(new ComponentName("com.android.phone", "com.android.services.telephony.TelephonyConnectionService"), id);
        // A SIM subscription that can place calls.
        telecom.registerPhoneAccount(PhoneAccount.builder(handle, "SIM " + id)
                .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER | PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION).build());
        // A registered account is used only once it is enabled.
        shadowOf(telecom).enablePhoneAccount(handle, true);
        return handle;
    }

    private Intent dialer() {
        // Returns null when no activity was started, which the tests take as a call placed
        // directly.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void theEnginesCellularCallIsPlacedWithThePhonePermissionsAndGoesToTheDialerWithout() {
        // Without CALL_PHONE the call cannot be placed directly, so the dialer opens with the
        // number, as a DIAL intent with a "tel:" URI.
        GSMCallsServiceNative.placeGSMCall(NUMBER);
        Intent dial = dialer();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.fromParts("tel", NUMBER, null), dial.getData());
        assertEquals(0, shadowOf(telecom).getAllOutgoingCalls().size());

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        // Both permissions and a default SIM are in place, so the same number is now placed
        // through TelecomManager.
        shadowOf(telecom).setDefaultOutgoingPhoneAccount("tel", sim("1"));
        GSMCallsServiceNative.placeGSMCall(NUMBER);
        assertEquals(Uri.fromParts("tel", NUMBER, null), shadowOf(telecom).getOnlyOutgoingCall().address);
        assertNull(dialer());
    }

    @Test
    public void withoutADefaultAccountOneSimIsCalledDirectlyAndSeveralGoToTheDialer() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        PhoneAccountHandle first = sim("1");
        // One SIM and no default: that SIM is chosen and passed as the call's phone account
        // handle.
        GSMCallsServiceNative.placeGSMCall(NUMBER);
        ShadowTelecomManager.OutgoingCallRecord call = shadowOf(telecom).getOnlyOutgoingCall();
        assertEquals(first, call.extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
        assertNull(dialer());

        // With a second SIM and still no default, the call goes to the dialer and the count of
        // placed calls stays at 1.
        sim("2");
        GSMCallsServiceNative.placeGSMCall(NUMBER);
        assertEquals(1, shadowOf(telecom).getAllOutgoingCalls().size());
        assertEquals(Uri.fromParts("tel", NUMBER, null), dialer().getData());

        // Making the first SIM the default places the call directly again, so the count rises to
        // 2.
        shadowOf(telecom).setDefaultOutgoingPhoneAccount("tel", first);
        GSMCallsServiceNative.placeGSMCall(NUMBER);
        assertEquals(2, shadowOf(telecom).getAllOutgoingCalls().size());
        assertNull(dialer());
    }
}
