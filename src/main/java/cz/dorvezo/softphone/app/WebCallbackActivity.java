package cz.dorvezo.softphone.app;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.Listeners;

/**
 * Shown after a web callback was requested when the callback call is answered automatically
 * ({@code webCallbackAutoAnswer}): it tells the user that the phone is about to ring and closes
 * when the call comes in, or when the user closes it.
 */
public class WebCallbackActivity extends cz.dorvezo.app.Activity implements Listeners.OnCallStateChanged {

    public static boolean shouldStart() {
        return Boolean.TRUE.equals(GuiContext.instance().webCallbackAutoAnswer.get());
    }

    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.alert_web_callback_complete)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setOnDismissListener(d -> finish());
        dialog.show();
    }

    @Override
    public void onCallStateChanged(CallEvent callEvent, Call.State state) {
        if (state == Call.State.IncomingRinging || state == Call.State.Established) {
            if (dialog != null) {
                dialog.dismiss();
            }
            finish();
        }
    }
}
