package cz.dorvezo.forms.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.R;

/**
 * The alert the engine shows while it looks for the device's location before a call: the intent
 * action says which state to show. "fetching": a message that the location is being found;
 * "not_found": the location could not be found (OK closes it); "dismiss": the alert goes away.
 */
public class LocationAlertActivity extends Activity {
    public static final String ACTION_FETCHING = "fetching";
    public static final String ACTION_NOT_FOUND = "not_found";
    public static final String ACTION_DISMISS = "dismiss";

    private AlertDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        show(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        show(intent);
    }

    private void show(Intent intent) {
        if (mDialog != null) {
            mDialog.setOnDismissListener(null);
            mDialog.dismiss();
            mDialog = null;
        }
        String action = intent == null ? null : intent.getAction();
        if (ACTION_FETCHING.equals(action)) {
            mDialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.alert_location_fetching)
                    .setCancelable(false)
                    .create();
        } else if (ACTION_NOT_FOUND.equals(action)) {
            mDialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.alert_location_fetching_failed)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        } else {
            finish();
            return;
        }
        mDialog.setOnDismissListener(dialog -> finish());
        mDialog.show();
    }
}
