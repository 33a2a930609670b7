package cz.dorvezo.softphone.call.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.event.CallEvent;

/**
 * The video of a call: the remote (incoming) picture filling the view and the own (outgoing)
 * preview in a corner, which can be hidden.
 */
public class VideoView extends FrameLayout {
	private final View mIncomingView;
	private final View mOutgoingView;
	@Nullable
	private CallEvent mIncomingCall;

	public VideoView(Context context) {
		this(context, null);
	}

	public VideoView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		mIncomingView = new View(context);
		mOutgoingView = new View(context);
		addView(mIncomingView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mOutgoingView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	/** The call whose remote video is shown. */
	public void setIncomingCall(@Nullable CallEvent call) {
		mIncomingCall = call;
		mIncomingView.setVisibility(call != null ? VISIBLE : INVISIBLE);
	}

	@Nullable
	public CallEvent getIncomingCall() {
		return mIncomingCall;
	}

	/** @param visibility View.VISIBLE, INVISIBLE or GONE for the own preview */
	public void setOutgoingViewVisibility(int visibility) {
		mOutgoingView.setVisibility(visibility);
	}

	/** Releases the call; the view shows nothing afterwards. */
	public void destroy() {
		setIncomingCall(null);
		mOutgoingView.setVisibility(GONE);
	}
}
