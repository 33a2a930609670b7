/*
 * Shows a two-row dialog whose clicked row index goes to onItem. Index ITEM_EVENT submits an
 * Event-type tracking record named "firebaseTest" through the TrackingNative service. Index
 * ITEM_CRASH logs a warning and then throws, and the cancel button only closes the dialog.
 */
package cz.dorvezo.softphone.app;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.tracking.Tracking;
import cz.dorvezo.softphone.tracking.TrackingNative;
import cz.dorvezo.softphone.tracking.TrackingType;

/**
 * Hidden test dialog (keypad code): sends a test record through the tracking service, or throws
 * a test exception to exercise crash reporting.
 */
public class FirebaseTestingEventFragment extends DialogFragment {
    private static final Log LOG = new Log(FirebaseTestingEventFragment.class);

    /**
     * These indexes must match the order of the items array in onCreateDialog, so reordering that
     * array means changing them too.
     */
    static final int ITEM_EVENT = 0;
    static final int ITEM_CRASH = 1;

    public static FirebaseTestingEventFragment newInstance() {
        return new FirebaseTestingEventFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final String[] items = {
                getString(R.string.firebase_test_event),
                getString(R.string.firebase_test_crash)
        };
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.firebase_test_title)
                .setItems(items, (dialog, which) -> onItem(which))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void onItem(int which) {
        if (which == ITEM_EVENT) {
            // The service is looked up on each click, not when the dialog is built.
            Application.getService(TrackingNative.class)
                    .submitData(new Tracking.Data(TrackingType.Event, "firebaseTest"));
        } else if (which == ITEM_CRASH) {
            LOG.warning("Test crash requested");
            // Nothing here catches this exception, so it leaves the dialog's click callback.
            throw new RuntimeException("Test crash");
        }
    }
}
