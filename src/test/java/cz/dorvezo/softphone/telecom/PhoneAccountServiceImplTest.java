/*
 * Drives the call integration setting through its modes and checks the phone accounts this package
 * holds in Robolectric's telecom manager after each change. setMode stores the mode and then runs
 * the sync, so every test reads accounts only after that sync. The @Before grants the phone
 * permissions and starts the app so the service can be fetched. The last test withdraws one
 * permission and calls the service directly, to show that a failed change leaves the account as it
 * was.
 */
package cz.dorvezo.softphone.telecom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import cz.dorvezo.app.Application;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.telecom.PhoneAccountService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneAccountServiceImplTest {

    /**
     * Robolectric's shadowed telecom manager, which keeps registered accounts in memory for the
     * test.
     */
    private final TelecomManager telecom = RuntimeEnvironment.getApplication().getSystemService(TelecomManager.class);

    @Before
    public void startWithPhonePermissions() {
        // Both permissions are granted before the app starts, and the main looper is then idled so
        // start-up work posted there has run before any test reads accounts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        Application.start();
        ShadowLooper.idleMainLooper();
    }

    /** The setting as the call integration screen stores it, then the sync the app runs at start. */
    private static void setMode(String mode) {
        SoftphoneGuiContext.instance().callIntegrationMode.set(mode);
        // Idling between the store and the sync lets anything the setting change posted to the
        // main thread run first.
        ShadowLooper.idleMainLooper();
        SoftphoneGuiContext.instance().ensureTelephonyComponentsInValidState();
    }

    private List<PhoneAccountHandle> ourAccounts() {
        // Only accounts registered by this app's package are counted.
        return telecom.getPhoneAccountsForPackage();
    }

    private boolean selfManaged(PhoneAccountHandle handle) {
        // Reads the stored account back from the telecom manager and tests its self-managed
        // capability bit.
        return telecom.getPhoneAccount(handle).hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED);
    }

    @Test
    public void bestEffortRegistersASelfManagedAccountOfTheAppsTelecomServiceAndOffRemovesIt() {
        setMode("bestEffort");
        assertEquals(1, ourAccounts().size());
        PhoneAccountHandle handle = ourAccounts().get(0);
        assertTrue(selfManaged(handle));
        // The account names the app's telecom service, which the system can bind.
        assertEquals(ConnectionService.class.getName(), handle.getComponentName().getClassName());
        // Resolves the service through the package manager, using the telecom service action and
        // the account's component, then reads the permission that service requires.
        ServiceInfo service = RuntimeEnvironment.getApplication().getPackageManager().resolveService(
                new Intent(android.telecom.ConnectionService.SERVICE_INTERFACE).setComponent(handle.getComponentName()), 0).serviceInfo;
        // The service must demand this permission before the system will bind it.
        assertEquals(Manifest.permission.BIND_TELECOM_CONNECTION_SERVICE, service.permission);

        setMode("off");
        // Off unregisters the account instead of only disabling it.
        assertTrue(ourAccounts().isEmpty());
    }

    @Test
    public void managedReplacesTheSelfManagedAccountWithASystemOneWhoseCallScreenIsUsedOnceTheUserEnablesIt() {
        setMode("bestEffort");
        PhoneAccountService service = Application.getService(PhoneAccountService.class);
        // While the account is self-managed, the system call screen is not used.
        assertFalse(service.shouldUseSystemCallUI());

        setMode("managed");
        assertEquals(1, ourAccounts().size());
        // Switching modes leaves a single account, now without the self-managed bit.
        assertFalse(selfManaged(ourAccounts().get(0)));
        // The system's calls show the app's only once the user turns its account on there.
        assertFalse(service.shouldUseSystemCallUI());
        // The shadow enables the account the way the user would in the system's settings.
        shadowOf(telecom).enablePhoneAccount(ourAccounts().get(0), true);
        assertTrue(service.shouldUseSystemCallUI());
    }

    @Test
    public void withoutThePhonePermissionTheAccountIsLeftAsItIs() {
        setMode("bestEffort");
        PhoneAccountHandle handle = ourAccounts().get(0);
        // Only READ_PHONE_STATE is withdrawn, and READ_PHONE_NUMBERS stays granted.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        try {
            // The service is called directly rather than through setMode, so its exception reaches
            // the test.
            Application.getService(PhoneAccountService.class).changePhoneAccountMode(PhoneAccountService.PhoneAccountMode.SystemManaged);
            // Reached only if no exception was thrown.
            fail();
        } catch (PhoneAccountService.PhoneAccountException expected) {
        }
        // The same single handle is still there and still self-managed, so the failed change
        // neither removed nor replaced the account.
        assertEquals(List.of(handle), ourAccounts());
        assertTrue(selfManaged(handle));
    }
}
