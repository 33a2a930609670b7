package cz.dorvezo.softphone.call;

import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;

/**
 * What the user can do with a call in a given state.
 */
public final class CallFunctions {
	/** An incoming call that has not been answered yet can be answered. */
	public final boolean answer;
	/** Any call that has not ended can be hung up. */
	public final boolean hangup;

	private CallFunctions(boolean answer, boolean hangup) {
		this.answer = answer;
		this.hangup = hangup;
	}

	/**
	 * @param conference whether the call is shown as part of a conference; a conference is not
	 *                   answered as a whole
	 * @return null when there is no call
	 */
	@Nullable
	public static CallFunctions getFunctions(@Nullable CallEvent call, @Nullable Call.State state, boolean conference) {
		if (call == null || state == null) {
			return null;
		}
		final boolean incoming = state == Call.State.IncomingTrying || state == Call.State.IncomingRinging
				|| state == Call.State.IncomingIgnored;
		final boolean ended = state == Call.State.Terminated || Call.State.isFailed(state);
		return new CallFunctions(incoming && !conference, !ended);
	}
}
