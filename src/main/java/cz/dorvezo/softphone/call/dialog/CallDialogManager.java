package cz.dorvezo.softphone.call.dialog;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

/**
 * Shows the dialogs of the call screen (transfer, DTMF, ...) in the screen's fragment manager.
 */
public class CallDialogManager {
	private final Activity mActivity;
	private final FragmentManager mFragmentManager;

	public CallDialogManager(@NonNull Activity activity, @NonNull FragmentManager fragmentManager) {
		mActivity = activity;
		mFragmentManager = fragmentManager;
	}
}
