package cz.dorvezo.softphone.app;

import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.telecom.Call;
import android.text.TextUtils;
import android.widget.Toast;

import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.softphone.content.receiver.OutgoingCallReceiver;

/**
 * Telecom in-call service that checks each added call, either at once or, through a callback, when
 * isCallStateActive accepts its state. An outgoing call that OutgoingCallReceiver allows to be
 * replaced is disconnected, and a toast names the dial action that takes over. The callback
 * unregisters itself after it handles the call or when the call is destroyed. All other calls are
 * passed to the parent's onCallAdded.
 */
@RequiresApi(Build.VERSION_CODES.M)
public class InCallService extends cz.dorvezo.libsoftphone.telecom.InCallService {

    private Call.Callback mCallCallback = new Call.Callback() {

        @Override
        public void onStateChanged(Call call, int state) {
            super.onStateChanged(call, state);
            if (isCallStateActive(state)) {
                processActiveCall(call);
                call.unregisterCallback(mCallCallback);
            }
        }

        @Override
        public void onCallDestroyed(Call call) {
            call.unregisterCallback(mCallCallback);
            super.onCallDestroyed(call);
        }
    };

    @Override
    public void onCreate() {
        // Starts the application core when the service is created.
        Application.start();
    }

    @Override
    public void onCallAdded(Call call) {
        if (isCallStateActive(call.getState())) {
            processActiveCall(call);
        } else {
            call.registerCallback(mCallCallback);
        }
    }

    private void processActiveCall(Call call) {
        String number = "";
        Uri address = call.getDetails().getHandle();
        if (address != null) {
            number = address.getSchemeSpecificPart();
        }

        boolean direct = OutgoingCallReceiver.isReceiverEnabled();
        DialAction dialAction = OutgoingCallReceiver.getApplicableDialAction();
        if (isOutgoing(call) && OutgoingCallReceiver.canReplaceGsmCall(dialAction)) {
            // If the receiver is already enabled, the call is only disconnected. Otherwise the
            // receiver is enabled and the number is dialled again through the dial action.
            if (!direct) {
                OutgoingCallReceiver.enableReceiver();
                // An empty number, as for a call with no handle, enables the receiver but places
                // no new call.
                if (!TextUtils.isEmpty(number)) {
                    OutgoingCallReceiver.makeCall(dialAction, number);
                }
            }
            call.disconnect();
            Toast.makeText(this,
                    getString(R.string.overriding_gsm_call, dialAction),
                    Toast.LENGTH_LONG)
                    .show();
        } else {
            super.onCallAdded(call);
        }
    }

    private boolean isOutgoing(Call call) {
        int state = call.getState();
        return state == Call.STATE_DIALING
                || state == Call.STATE_CONNECTING;
    }
}
