package cz.dorvezo.libsoftphone.call;

import android.Manifest;
import android.app.role.RoleManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.CallRedirectionService;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.internal.ServiceManager;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.support.SDKServices;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Domain api implementation for GSM(Global System for Mobile Communications) calls
 */

public class GSMCallsServiceImpl extends ServiceManager.RuntimeService <SDKServices.Service> implements GSMCallsService {
    private static final Log LOG = new Log(GSMCallsServiceImpl.class);

    /**
     * Set just before placing a call that asked to skip redirection while this app holds the
     * call-redirection role. It is consumed once by checkInIgnoreRedirection for the matching URI.
     */
    private Uri mRedirectionIgnorePending = null;

    @Override
    public void placeCall(GSMCall call) {
        // Emergency numbers go to TelecomUtil.handleEmergencyCall first, and the normal path
        // continues only if it returns false.
        if (TelecomUtil.isEmergencyNumber(call.mUri)) {
            if (TelecomUtil.handleEmergencyCall(call.mUri)) {
                return;
            }
        }

        // Both CALL_PHONE and READ_PHONE_STATE are required; without either, the number is handed
        // to the system dialer instead.
        if(!AndroidUtil.checkPermission(Permission.fromStrings(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE))) {
            TelecomUtil.referToSystemDialerApp(call.mUri);
            LOG.error("Can't dial gsm, number : %s , missing permissions.", call.mUri);
            return;
        }

        TelecomManager telecomManager = AndroidUtil.getTelecomManager();

        if (telecomManager == null) {
            TelecomUtil.referToSystemDialerApp(call.mUri);
            LOG.error("Can't dial gsm, number : %s , missing system service.", call.mUri);
            return;
        }

        // A call that already names an account skips the default-account and SIM lookup below.
        if (call.mPhoneAccountHandle != null) {
            placeCallInternal(call);
            return;
        }

        try {
            // Checks if a default outgoing account exists for the scheme
            PhoneAccountHandle defaultAccount = telecomManager.getDefaultOutgoingPhoneAccount(call.mUri.getScheme());

            // With a default outgoing account for the URI scheme, Telecom is left to use it
            // itself.
            if (defaultAccount != null) {
                 placeCallInternal(call);
            } else {
                List<PhoneAccountHandle> accounts = TelecomUtil.getActiveSimPhoneAccountHandles().orElse(new ArrayList<>());
                int accountCount = accounts.size();
                // With no default set, exactly one active SIM is dialed directly; zero or several
                // go to the system dialer so the user can choose.
                switch (accountCount) {
                    case 0: {
                        LOG.warning("No SIM accounts available detected refer to " +
                                "system dialer, uri : %s", call.mUri);
                        TelecomUtil.referToSystemDialerApp(call.mUri);
                        break;
                    }
                    case 1: {
                        // Rebuilt to attach the single SIM account while keeping the caller's
                        // ignore-redirection flag.
                        placeCallInternal(new GSMCall.Builder(call.mUri)
                                .shouldIgnoreRedirection(call.mIgnoreRedirection)
                                .withAccount(accounts.get(0))
                                .build());
                        break;
                    }
                    default: {
                        LOG.info("Several SIM accounts available refer to system dialer, uri : %s",
                                call.mUri);
                        TelecomUtil.referToSystemDialerApp(call.mUri);
                    }
                }
            }
        } catch (SecurityException e) {
            // A SecurityException from Telecom also falls back to the system dialer.
            LOG.error("Error while dialing gsm, uri : %s , error : %s", call.mUri, e.getMessage());
            TelecomUtil.referToSystemDialerApp(call.mUri);
        }
    }

    @Override
    public boolean checkInIgnoreRedirection(CallRedirectionService service, Uri uri) {
        // One-shot check: a match clears the pending URI, so only the first redirection check for
        // that call is skipped.
        if (Objects.equals(mRedirectionIgnorePending, uri)) {
            mRedirectionIgnorePending = null;
            return  true;
        }
        return false;
    }

    @Override
    public void onServiceCreated() {}

    private void placeCallInternal(GSMCall call) {
        // Set before the call is placed. Only one URI is tracked, so each call replaces it, and it
        // stays null unless the redirection role is held.
        mRedirectionIgnorePending =
            call.mIgnoreRedirection && isCallRedirectionActive() ? call.mUri : null;

        if (call.mPhoneAccountHandle != null) {
            TelecomUtil.callWithAccount(this, call.mUri, Objects.requireNonNull(call.mPhoneAccountHandle));
        } else {
            Objects.requireNonNull(AndroidUtil.getTelecomManager()).placeCall(call.mUri, new Bundle());
        }
    }

    private boolean isCallRedirectionActive() {
        // The call-redirection role exists only from Android Q (API 29), and a missing RoleManager
        // counts as not held.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            Optional.ofNullable(getSystemService(RoleManager.class))
                .map((roleManager) ->
                    roleManager.isRoleHeld(RoleManager.ROLE_CALL_REDIRECTION))
                .orElse(false);
    }
}
