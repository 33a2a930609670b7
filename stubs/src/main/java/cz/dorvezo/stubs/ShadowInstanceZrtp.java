// Engine stand-in for cz.dorvezo.libsoftphone.Instance.Security.ZRTP (the engine's ZRTP key agreement):
// per call, the caller ID given to the peer, the SAS and enrollment prompts' flags; no key exchange
// runs. A change tells the observer onSecurityStatusChanged.
package cz.dorvezo.stubs;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.function.Consumer;

@Implements(Instance.Security.ZRTP.class)
public class ShadowInstanceZrtp {
    /** Applies the change to the live call's state and tells the observer; false for a call not live. */
    private static boolean change(CallEvent call, Consumer<CallRepository.CallState> change) {
        CallRepository.CallState cs = CallRepository.live(call);
        if (cs == null)
            return false;
        change.accept(cs);
        Notify.observer(o -> o.onSecurityStatusChanged(call));
        return true;
    }

    @Implementation
    protected static String getCallerId(CallEvent call) {
        CallRepository.CallState cs = CallRepository.state(call);
        return cs == null ? null : cs.zrtpCallerId;
    }

    @Implementation
    protected static boolean setCallerId(CallEvent call, String callerId) {
        return change(call, cs -> cs.zrtpCallerId = callerId);
    }

    @Implementation
    protected static boolean isSasDismissed(CallEvent call) {
        CallRepository.CallState cs = CallRepository.state(call);
        return cs != null && cs.sasDismissed;
    }

    @Implementation
    protected static boolean dismissSas(CallEvent call) {
        return change(call, cs -> cs.sasDismissed = true);
    }

    /** Verifying (or not) also dismisses the SAS prompt. */
    @Implementation
    protected static boolean setSasVerified(CallEvent call, boolean verified) {
        return change(call, cs -> {
            cs.sasVerified = verified;
            cs.sasDismissed = true;
        });
    }

    @Implementation
    protected static boolean isEnrollmentDismissed(CallEvent call) {
        CallRepository.CallState cs = CallRepository.state(call);
        return cs != null && cs.enrollmentDismissed;
    }

    /** Answering the enrollment request dismisses it. */
    @Implementation
    protected static boolean toggleEnrollmentAccepted(CallEvent call) {
        return change(call, cs -> {
            cs.enrollmentAccepted = !cs.enrollmentAccepted;
            cs.enrollmentDismissed = true;
        });
    }

    /** Forgets what earlier calls verified. */
    @Implementation
    protected static void clearCache() {
        for (CallRepository.CallState cs : CallRepository.calls.values()) {
            cs.sasVerified = false;
            cs.zrtpCallerId = null;
        }
    }
}
