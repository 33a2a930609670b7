/*
 * Reuses the audio call screen's view and appends an "audio only" button, which asks the host to
 * go back through onBackClicked when a CallActionListener is set.
 */
package cz.dorvezo.softphone.call.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.gui.softphone.R;

/**
 * Video call screen: the audio call screen plus a button back to the audio screen.
 */
public class VideoCallFragment extends CallFragment {

	/** The hosting screen. */
	public interface CallActionListener extends CallFragment.CallActionListener {
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The cast relies on CallFragment building its root as a LinearLayout.
		final LinearLayout root = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);
		final Button back = new Button(inflater.getContext());
		back.setText(R.string.audio_only);
		back.setOnClickListener(v -> {
			if (getCallActionListener() != null) {
				getCallActionListener().onBackClicked();
			}
		});
		root.addView(back);
		return root;
	}
}
