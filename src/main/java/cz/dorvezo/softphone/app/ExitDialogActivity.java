/*
 * Asks the user to confirm quitting the application, or quits at once when the confirmExit setting
 * is off. The Exit button terminates the application with an Exit termination intent. Cancel,
 * dismissing the dialog, or the activity being paused all close the dialog and finish the activity
 * without exiting.
 */
package cz.dorvezo.softphone.app;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.util.ViewUtil;

public class ExitDialogActivity extends Activity {
    private AlertDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With confirmation turned off, the application exits without ever building the dialog.
        if (!SoftphoneGuiContext.instance().confirmExit.get()) {
            onExit();
            return;
        }

        String applicationName = AndroidUtil.getApplicationName();

        mDialog = new AlertDialog.Builder(this)
                .setTitle(AndroidUtil.getResources().getString(R.string.exit_app, applicationName))
                .setMessage(AndroidUtil.getResources().getString(R.string.exit_text, applicationName))
                .setPositiveButton(AndroidUtil.getResources().getString(R.string.exit), (dialog, which) -> onExit())
                .setNegativeButton(AndroidUtil.getResources().getString(android.R.string.cancel), (dialog, which) -> finishDialog())
                .setOnCancelListener(dialog -> finish())
                .setCancelable(true)
                .create();

        ViewUtil.setDialogShowListener(mDialog);
        mDialog.show();
    }

    /**
     * mDialog may be null when the activity was finished before the dialog was created, hence the
     * check.
     */
    private void finishDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }

        finish();
    }

    /**
     * Dismiss the dialog and finish when the activity is paused
     */
    @Override
    protected void onPause() {
        // Dismissing here means the dialog never outlives the activity's foreground time; leaving
        // the screen counts as declining to exit.
        finishDialog();
        super.onPause();
    }

    private void onExit() {
        finishDialog();

        // The dialog is closed first, then the application termination is requested.
        Application.terminate(new Application.TerminationIntent.Exit());
    }
}
