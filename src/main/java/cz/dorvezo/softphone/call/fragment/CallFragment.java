package cz.dorvezo.softphone.call.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.app.Tab;
import cz.dorvezo.softphone.call.CallFunctions;
import cz.dorvezo.softphone.call.GuiCallHandler;
import cz.dorvezo.softphone.call.dialog.CallDialogManager;
import cz.dorvezo.softphone.call.util.CallUtil;

/**
 * Audio call screen: the party, the call state, and answer / hang-up buttons for the controlled
 * call of {@link GuiCallHandler}.
 */
public class CallFragment extends Fragment implements GuiCallHandler.Listener {
	private static final Log LOG = new Log(CallFragment.class);

	/** The hosting screen. */
	public interface CallActionListener {
		void onHomeClicked(Tab tab);

		void onBackClicked();

		void onFullScreenClicked();

		CallDialogManager getDialogManager();
	}

	@Nullable
	private CallActionListener mCallActionListener;
	private TextView mNameView;
	private TextView mStateView;
	private Button mAnswerButton;
	private Button mHangupButton;

	public void setCallActionListener(@Nullable CallActionListener listener) {
		mCallActionListener = listener;
	}

	@Nullable
	protected CallActionListener getCallActionListener() {
		return mCallActionListener;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		final LinearLayout root = new LinearLayout(inflater.getContext());
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER_HORIZONTAL);
		mNameView = new TextView(inflater.getContext());
		mStateView = new TextView(inflater.getContext());
		mAnswerButton = new Button(inflater.getContext());
		mAnswerButton.setText(R.string.answer);
		mAnswerButton.setOnClickListener(v -> onAnswerClicked());
		mHangupButton = new Button(inflater.getContext());
		mHangupButton.setText(R.string.hang_up);
		mHangupButton.setOnClickListener(v -> onHangupClicked("Hangup button clicked"));
		root.addView(mNameView);
		root.addView(mStateView);
		root.addView(mAnswerButton);
		root.addView(mHangupButton);
		return root;
	}

	@Override
	public void onStart() {
		super.onStart();
		final GuiCallHandler handler = Application.getService(GuiCallHandler.class);
		handler.registerListener(this);
		onControlledCallChanged(handler.getControlledCall(), handler.shouldPresentConference());
	}

	@Override
	public void onStop() {
		Application.getService(GuiCallHandler.class).unregisterListener(this);
		super.onStop();
	}

	@Override
	public void onControlledCallChanged(@Nullable CallEvent call, boolean conferenceSelected) {
		if (mNameView == null) {
			return;
		}
		final Call.State state = call != null ? Instance.Calls.getState(call) : null;
		mNameView.setText(call != null ? CallUtil.getUserName(call.getRemoteUser()) : "");
		mStateView.setText(state != null ? state.name() : "");
		final CallFunctions functions = CallFunctions.getFunctions(call, state, conferenceSelected);
		mAnswerButton.setVisibility(functions != null && functions.answer ? View.VISIBLE : View.GONE);
		mHangupButton.setVisibility(functions != null && functions.hangup ? View.VISIBLE : View.GONE);
	}

	/** @return true when the fragment handled back (nothing to close here) */
	public boolean onBackClicked() {
		return false;
	}

	/** Answers the controlled call with the media its offer asks for. */
	public void onAnswerClicked() {
		final GuiCallHandler handler = Application.getService(GuiCallHandler.class);
		final CallEvent call = handler.getControlledCall();
		if (call == null) {
			return;
		}
		handler.answerCallFromGui(call, Call.AnswerIntent.Auto);
	}

	/** Hangs up the controlled call. */
	public void onHangupClicked(String reason) {
		final CallEvent call = Application.getService(GuiCallHandler.class).getControlledCall();
		if (call == null) {
			return;
		}
		LOG.info("Hanging up: %s", reason);
		Instance.Calls.hangup(call, reason);
	}

	public void onPermissionRequestResult(int requestCode, String[] permissions, int[] grantResults) {
		LOG.debug("Permission result %d for %d permissions", requestCode, permissions.length);
	}
}
