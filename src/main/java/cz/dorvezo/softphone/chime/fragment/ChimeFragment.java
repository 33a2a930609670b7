// A plain stand-in for the meeting client, which is not in the first commit: the conferencing tab
// shows only its title.
package cz.dorvezo.softphone.chime.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.app.HomeFragment;

/**
 * Conferencing tab of the meeting service.
 */
public class ChimeFragment extends HomeFragment {
    private static final Log LOG = new Log(ChimeFragment.class);

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LOG.debug("onCreateView");
        TextView view = new TextView(inflater.getContext());
        view.setGravity(Gravity.CENTER);
        view.setText(R.string.chime_meetings);
        return view;
    }

    @Override
    protected int getSoftInputMode() {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
    }
}
