/*
 * Decides whether the managed call integration wizard is needed, and registers the system-managed
 * phone account. The wizard is shown only in "managed" mode while any requirement is unmet: phone
 * permission, Bluetooth permission on Android 12 and later, overlay permission, and a registered
 * system-managed account.
 */
package cz.dorvezo.forms.presenter;

import android.os.Build;
import android.provider.Settings;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.util.Permissions;

public class CallIntegrationPresenter {

    public boolean shouldShowWizard(String callIntegrationMode) {

        return "managed".equals(callIntegrationMode) && !areRequirementsSatisfied();
    }

    public boolean areRequirementsSatisfied() {
        return isPhonePermissionGranted()
                && isBluetoothPermissionGranted()
                && isOverlayPermissionGranted()
                && TelecomUtil.findSystemManagedPhoneAccountHandle(AndroidUtil.getContext()).isPresent();
    }

    /**
     * Returns early when the account already exists; otherwise the telephony components are
     * brought to a valid state before the managed account is created.
     */
    public void registerCallingAccount() {

        if (TelecomUtil.findSystemManagedPhoneAccountHandle(AndroidUtil.getContext()).isPresent()) {
            return; // Phone account is already registered.
        }
        final SoftphoneGuiContext guiContext = SoftphoneGuiContext.instance();
        guiContext.ensureTelephonyComponentsInValidState();
        guiContext.ensureApplicationHasManagedAccount();
    }

    private boolean isPhonePermissionGranted() {
        return Permissions.PHONE.isGranted();
    }

    private boolean isOverlayPermissionGranted() {
        return Settings.canDrawOverlays(AndroidUtil.getContext());
    }

    private boolean isBluetoothPermissionGranted() {
        // The Bluetooth runtime permission is only checked from Android S onward; on older
        // versions this is always true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || Permissions.BLUETOOTH.isGranted();
    }
}
