package cz.dorvezo.libsoftphone.telecom;

import android.os.Build;
import android.telecom.Call;

import androidx.annotation.RequiresApi;

/**
 * The system's in-call service seen by the SDK: tells which phone call states are live.
 */
@RequiresApi(Build.VERSION_CODES.M)
public class InCallService extends android.telecom.InCallService {

    /** True for a call that is being set up or is connected (not new, waiting for an account, or ended). */
    protected static boolean isCallStateActive(int state) {
        switch (state) {
            case Call.STATE_DIALING:
            case Call.STATE_CONNECTING:
            case Call.STATE_RINGING:
            case Call.STATE_ACTIVE:
            case Call.STATE_HOLDING:
            case Call.STATE_PULLING_CALL:
                return true;
            default:
                return false;
        }
    }
}
