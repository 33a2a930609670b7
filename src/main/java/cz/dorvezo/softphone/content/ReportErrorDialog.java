/*
 * Dialog fragment that shows an info alert with a title, a message and an OK button, configured
 * through setDialogInfo before it is shown.
 */
package cz.dorvezo.softphone.content;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import cz.dorvezo.util.ViewUtil;

public class ReportErrorDialog extends DialogFragment {
    public static final int DIALOG_CONCURRENT_CALL = 1;
    public static final int DIALOG_GOOGLEVOICE_CALL = 2;
    public static final int DIALOG_TEST_CALL = 3;

    private int mDialogId;
    private String mTitle;
    private String mMessage;

    /**
     * Must be called before the dialog is created. The values live only in fields, not in saved
     * state.
     */
    public void setDialogInfo(int dialogId, String title, String message) {
        mDialogId = dialogId;
        mTitle = title;
        mMessage = message;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only DIALOG_TEST_CALL builds a dialog. Every other ID, including the default 0 when
        // setDialogInfo was never called, returns null.
        if (mDialogId != DIALOG_TEST_CALL) {
            return null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(mTitle)
                .setMessage(mMessage)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(getString(android.R.string.ok), null);
        AlertDialog dialog = builder.create();
        ViewUtil.setDialogShowListener(dialog);
        return dialog;
    }
}
