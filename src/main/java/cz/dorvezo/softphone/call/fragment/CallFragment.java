/*
 * Call screen whose view is built in code. Between onStart and onStop it is registered with
 * GuiCallHandler and with the app's call listeners. Each change of the controlled call, of any
 * call's state or of any call's hold state redraws the whole screen through
 * onControlledCallChanged. Button handlers fetch the controlled call fresh from GuiCallHandler,
 * act on it through Instance, and then call refresh so labels follow at once. Keypad keys send
 * DTMF tones for as long as they are touched.
 */
package cz.dorvezo.softphone.call.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Microphone;
import cz.dorvezo.libsoftphone.data.ResolvedPeerAddress;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.app.Tab;
import cz.dorvezo.softphone.call.CallFunctions;
import cz.dorvezo.softphone.call.GuiCallHandler;
import cz.dorvezo.softphone.call.dialog.CallDialogManager;
import cz.dorvezo.softphone.call.util.CallUtil;

/**
 * Audio call screen: the party, the call state, answer / hang-up buttons and, during a call, hold,
 * mute, speaker, a DTMF keypad and transfer for the controlled call of {@link GuiCallHandler}.
 */
public class CallFragment extends Fragment implements GuiCallHandler.Listener, Listeners.OnCallHoldStateChanged,
		Listeners.OnCallStateChanged {
	private static final Log LOG = new Log(CallFragment.class);

	/** The hosting screen. */
	public interface CallActionListener {
		void onHomeClicked(Tab tab);

		void onBackClicked();

		void onFullScreenClicked();

		CallDialogManager getDialogManager();
	}

	/**
	 * Null until the host sets it. Callers of getCallActionListener must check it, as
	 * VideoCallFragment does.
	 */
	@Nullable
	private CallActionListener mCallActionListener;
	private TextView mNameView;
	private TextView mStateView;
	private Button mAnswerButton;
	private Button mHangupButton;
	private Button mHoldButton;
	private Button mMuteButton;
	private Button mSpeakerButton;
	private Button mKeypadButton;
	private Button mTransferButton;
	private LinearLayout mKeypad;

	public void setCallActionListener(@Nullable CallActionListener listener) {
		mCallActionListener = listener;
	}

	@Nullable
	protected CallActionListener getCallActionListener() {
		return mCallActionListener;
	}

	/**
	 * The order of the addView calls below is the top-to-bottom order on screen. The keypad toggle
	 * reads mKeypad only when clicked, so the keypad can be created after that button.
	 */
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
		// The reason text goes both to the log and to the engine's hangup.
		mHangupButton.setOnClickListener(v -> onHangupClicked("Hangup button clicked"));
		mHoldButton = button(inflater.getContext(), R.string.callscreen_hold, v -> onHoldClicked());
		mMuteButton = button(inflater.getContext(), R.string.callscreen_mute, v -> onMuteClicked());
		mSpeakerButton = button(inflater.getContext(), R.string.speaker, v -> onSpeakerClicked());
		mKeypadButton = button(inflater.getContext(), R.string.callscreen_keypad, v -> {
			mKeypad.setVisibility(mKeypad.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		});
		mTransferButton = button(inflater.getContext(), R.string.lbl_transfer, v -> onTransferClicked());
		mKeypad = createKeypad(inflater);
		root.addView(mNameView);
		root.addView(mStateView);
		root.addView(mAnswerButton);
		root.addView(mHangupButton);
		root.addView(mHoldButton);
		root.addView(mMuteButton);
		root.addView(mSpeakerButton);
		root.addView(mKeypadButton);
		root.addView(mTransferButton);
		root.addView(mKeypad);
		return root;
	}

	private static Button button(Context context, int text, View.OnClickListener listener) {
		final Button button = new Button(context);
		button.setText(text);
		button.setOnClickListener(listener);
		return button;
	}

	/** Keys 1-9, *, 0, #: a key sounds its DTMF tone on the call while it is held down. */
	@SuppressLint("ClickableViewAccessibility")
	private LinearLayout createKeypad(LayoutInflater inflater) {
		final LinearLayout keypad = new LinearLayout(inflater.getContext());
		keypad.setOrientation(LinearLayout.VERTICAL);
		keypad.setVisibility(View.GONE);
		// Key index is row * 3 + col. For example, row 3, col 1 gives index 10, which is '0'.
		final String keys = "123456789*0#";
		for (int row = 0; row < 4; row++) {
			final LinearLayout line = new LinearLayout(inflater.getContext());
			for (int col = 0; col < 3; col++) {
				final char key = keys.charAt(row * 3 + col);
				final Button button = new Button(inflater.getContext());
				button.setText(String.valueOf(key));
				// A tone starts on ACTION_DOWN. ACTION_CANCEL stops it as well as ACTION_UP, so a
				// gesture taken over by a parent view does not leave the tone playing.
				button.setOnTouchListener((v, event) -> {
					if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
						Instance.Audio.dtmfOn(key);
					}
					else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
						Instance.Audio.dtmfOff();
					}
					// Returning false lets the button's own touch handling run, so it still shows
					// as pressed.
					return false;
				});
				line.addView(button);
			}
			keypad.addView(line);
		}
		return keypad;
	}

	/**
	 * Draws the current state right after registering, so the screen is correct without waiting
	 * for the next event.
	 */
	@Override
	public void onStart() {
		super.onStart();
		final GuiCallHandler handler = Application.getService(GuiCallHandler.class);
		handler.registerListener(this);
		Application.listeners.register(this);
		onControlledCallChanged(handler.getControlledCall(), handler.shouldPresentConference());
	}

	/**
	 * Unregisters both listeners that onStart registered, keeping the registrations paired over
	 * the lifecycle.
	 */
	@Override
	public void onStop() {
		Application.getService(GuiCallHandler.class).unregisterListener(this);
		Application.listeners.unregister(this);
		super.onStop();
	}

	@Override
	public void onControlledCallChanged(@Nullable CallEvent call, boolean conferenceSelected) {
		// Events can arrive before onCreateView has built the views. In that case nothing is
		// drawn.
		if (mNameView == null) {
			return;
		}
		final Call.State state = call != null ? Instance.Calls.getState(call) : null;
		mNameView.setText(call != null ? CallUtil.getUserName(call.getRemoteUser()) : "");
		// Indexes the call_states array by the enum's ordinal, so the array needs one entry per
		// Call.State, in enum order.
		mStateView.setText(state != null ? getResources().getStringArray(R.array.call_states)[state.ordinal()] : "");
		// When no functions are returned, both answer and hangup are hidden.
		final CallFunctions functions = CallFunctions.getFunctions(call, state, conferenceSelected);
		mAnswerButton.setVisibility(functions != null && functions.answer ? View.VISIBLE : View.GONE);
		mHangupButton.setVisibility(functions != null && functions.hangup ? View.VISIBLE : View.GONE);
		// A call not answered yet is declined with the same button.
		mHangupButton.setText(functions != null && functions.answer ? R.string.decline : R.string.hang_up);
		// Hold, mute, speaker, keypad and transfer are shown only for an Established call, and
		// only then is the hold state queried.
		final boolean established = state == Call.State.Established;
		final Call.HoldStates holdStates = established ? Instance.Calls.isHeld(call) : null;
		// The label shows "on hold" when either side holds the call, but the Hold/Resume button
		// follows only the local hold. If only the remote side holds, the text reads on hold while
		// the button still offers Hold.
		final boolean held = holdStates != null && holdStates.local;
		if (holdStates != null && holdStates.isLocallyOrRemotelyHeld()) {
			mStateView.setText(R.string.on_hold);
		}
		for (View control : new View[]{mHoldButton, mMuteButton, mSpeakerButton, mKeypadButton, mTransferButton}) {
			control.setVisibility(established ? View.VISIBLE : View.GONE);
		}
		// Closes an open keypad when the call leaves Established, so it stays hidden until toggled
		// again.
		if (!established) {
			mKeypad.setVisibility(View.GONE);
		}
		mHoldButton.setText(held ? R.string.callscreen_resume : R.string.callscreen_hold);
		// Each label names the action a click performs, which is the opposite of the current
		// state.
		mMuteButton.setText(Instance.Audio.isMuted(Microphone.Physical) ? R.string.callscreen_unmute : R.string.callscreen_mute);
		mSpeakerButton.setText(Instance.Audio.getCallAudioRoute() == AudioRoute.Speaker ? R.string.callscreen_earpiece : R.string.speaker);
	}

	/**
	 * Reacts to any call's event, not only the controlled one. refresh re-reads the controlled
	 * call anyway.
	 */
	@Override
	public void onCallStateChanged(CallEvent callEvent, Call.State state) {
		refresh();
	}

	@Override
	public void onCallHoldStateChanged(CallEvent callEvent, Call.HoldStates stateChange) {
		refresh();
	}

	private void refresh() {
		final GuiCallHandler handler = Application.getService(GuiCallHandler.class);
		onControlledCallChanged(handler.getControlledCall(), handler.shouldPresentConference());
	}

	/** Puts the controlled call on hold, or takes it off hold. */
	public void onHoldClicked() {
		final CallEvent call = Application.getService(GuiCallHandler.class).getControlledCall();
		if (call == null) {
			return;
		}
		// Toggles only the local hold. A call held by the remote side alone is put on local hold
		// by this click.
		Instance.Calls.setHeld(call, !Instance.Calls.isHeld(call).local);
		refresh();
	}

	/** Mutes or unmutes the microphone. */
	public void onMuteClicked() {
		Instance.Audio.setMuted(Microphone.Physical, !Instance.Audio.isMuted(Microphone.Physical));
		refresh();
	}

	/** Switches the call audio between the loudspeaker and the earpiece. */
	public void onSpeakerClicked() {
		// From Speaker the route goes to Receiver. From any other route it goes to Speaker.
		Instance.Audio.setCallAudioRoute(Instance.Audio.getCallAudioRoute() == AudioRoute.Speaker ? AudioRoute.Receiver : AudioRoute.Speaker);
		refresh();
	}

	/** Asks for a number and hands the controlled call over to it. */
	public void onTransferClicked() {
		final CallEvent call = Application.getService(GuiCallHandler.class).getControlledCall();
		if (call == null) {
			return;
		}
		// The call is captured when the dialog opens, so the transfer applies to that call even if
		// the controlled call changes while the dialog is shown.
		final EditText number = new EditText(requireContext());
		new AlertDialog.Builder(requireContext())
				.setTitle(R.string.callscreen_transfer_to)
				.setView(number)
				.setPositiveButton(R.string.lbl_transfer, (dialog, which) -> {
					// Surrounding spaces are trimmed. An empty entry closes the dialog without
					// transferring.
					final String target = number.getText().toString().trim();
					if (!target.isEmpty()) {
						LOG.info("Transferring to %s", target);
						Instance.Calls.Conferences.forward(call, new ResolvedPeerAddress(target));
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/** @return true when the fragment handled back (nothing to close here) */
	public boolean onBackClicked() {
		// Always false, so the host handles back itself.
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

	/**
	 * Only logs the result; no permission is acted on here.
	 */
	public void onPermissionRequestResult(int requestCode, String[] permissions, int[] grantResults) {
		LOG.debug("Permission result %d for %d permissions", requestCode, permissions.length);
	}
}
