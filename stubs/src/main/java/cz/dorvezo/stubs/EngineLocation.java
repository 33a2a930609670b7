/*
 * Engine stand-in (not the real engine): the engine's use of the device location. The engine sends
 * the location with the REGISTER of an account while the registration location policy
 * (regLocationPolicy) is set, and with a call while the call location policy (locationPolicy) is
 * set, provided the app may read the location. It reports each use to the SDK's
 * LocationStateManager (which tells the app, which shows the location notification): the
 * registration use while an account is registered, the call use while a call is established.
 * ShadowRegistration and CallRepository call update() after a registration or a call changed.
 */
package cz.dorvezo.stubs;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.internal.location.LocationStateManager;
import cz.dorvezo.libsoftphone.internal.location.LocationUseCase;
import cz.dorvezo.libsoftphone.support.SDKServices;

import java.util.Locale;

final class EngineLocation {
    private EngineLocation() {
    }

    /** Works out what the location is used for now and reports it, from the message loop. */
    static void update() {
        Notify.later(EngineLocation::report);
    }

    private static void report() {
        if (!(Instance.preferences instanceof GuiContext) || Instance.library == null || !AndroidUtil.hasContext())
            return;
        GuiContext context = (GuiContext) Instance.preferences;
        boolean allowed = mayLocate(AndroidUtil.getContext());
        boolean registration = allowed && isSet(context.regLocationPolicy.get()) && anyRegistered();
        boolean call = allowed && isSet(context.locationPolicy.get()) && anyEstablished();
        LocationStateManager manager = SDKServices.get(LocationStateManager.class);
        manager.setLocationUsed(LocationUseCase.Registration, registration);
        manager.setLocationUsed(LocationUseCase.Call, call);
    }

    private static boolean mayLocate(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** A policy is off when empty or "none", "off", "disabled", "0", "false". */
    private static boolean isSet(String policy) {
        if (policy == null || TextUtils.isEmpty(policy.trim()))
            return false;
        String value = policy.trim().toLowerCase(Locale.ROOT);
        return !value.equals("none") && !value.equals("off") && !value.equals("disabled")
                && !value.equals("0") && !value.equals("false");
    }

    private static boolean anyRegistered() {
        String[] ids = Instance.Registration.getAccounts();
        if (ids != null)
            for (String id : ids)
                if (Instance.Registration.getRegistrationState(id) == RegistrationState.Registered)
                    return true;
        return false;
    }

    private static boolean anyEstablished() {
        for (CallRepository.CallState cs : CallRepository.inRepository())
            if (cs.state == Call.State.Established)
                return true;
        return false;
    }
}
