/*
 * Wraps the inflated progress-dialog layout and exposes its root LinearLayout with its message and
 * title TextViews. inflate builds the layout and passes it to bind, which looks up both text views
 * and hands all three to the private constructor, so a binding exists only when both views were
 * found.
 */
package cz.dorvezo.gui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import cz.dorvezo.gui.R;

/**
 * View binding of {@code res/layout/progress_bar_dialog_layout.xml}, written by hand in the form
 * the Android build generates (this build has no view binding generator).
 */
public final class ProgressBarDialogLayoutBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView logsProgressMessage;

    @NonNull
    public final TextView logsProgressTitle;

    private ProgressBarDialogLayoutBinding(@NonNull LinearLayout rootView,
            @NonNull TextView logsProgressMessage, @NonNull TextView logsProgressTitle) {
        this.rootView = rootView;
        this.logsProgressMessage = logsProgressMessage;
        this.logsProgressTitle = logsProgressTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ProgressBarDialogLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflated with no parent, so the root gets no layout params from a parent until the
        // caller adds it somewhere.
        return bind(inflater.inflate(R.layout.progress_bar_dialog_layout, null, false));
    }

    /**
     * @throws NullPointerException when the view lacks one of the layout's views
     */
    @NonNull
    public static ProgressBarDialogLayoutBinding bind(@NonNull View rootView) {
        final TextView message = rootView.findViewById(R.id.logs_progress_message);
        final TextView title = rootView.findViewById(R.id.logs_progress_title);
        if (message == null || title == null) {
            // The message view is checked first, so when both views are missing the error names
            // the message ID.
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(message == null ? R.id.logs_progress_message : R.id.logs_progress_title));
        }
        // The cast needs the layout's root to be a LinearLayout; any other root type fails here
        // with ClassCastException.
        return new ProgressBarDialogLayoutBinding((LinearLayout) rootView, message, title);
    }
}
