package cz.dorvezo.softphone.call;

import android.net.Uri;
import android.os.Build;
import android.telecom.CallRedirectionService;
import android.telecom.PhoneAccountHandle;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import cz.dorvezo.ali.Log;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.util.Util;

/**
 * Sees the phone's outgoing calls (Android 10 and later, while the app holds the call redirection
 * role). It is enabled only while the settings ask to catch new native outgoing calls; the calls
 * themselves go on unchanged here.
 */
@RequiresApi(Build.VERSION_CODES.Q)
public class CallRedirectionServiceImp extends CallRedirectionService {
    private static final Log LOG = new Log(CallRedirectionServiceImp.class);

    /**
     * Enables the service when {@code catchNewNativeOutgoingCall} names any package, and disables
     * it otherwise.
     */
    public static void updatePreferences() {
        String packages = GuiContext.instance().catchNewNativeOutgoingCall.get();
        boolean enabled = packages != null && !packages.trim().isEmpty();
        Util.enableComponent(CallRedirectionServiceImp.class, enabled);
        LOG.debug("Outgoing call redirection %s", enabled ? "enabled" : "disabled");
    }

    @Override
    public void onPlaceCall(@NonNull Uri handle, @NonNull PhoneAccountHandle initialPhoneAccount, boolean allowInteractiveResponse) {
        LOG.info("Native outgoing call seen");
        placeCallUnmodified();
    }
}
