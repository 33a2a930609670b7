/*
 * A banner that lets the user return to an ongoing Chime meeting or to the call controlled by
 * GuiCallHandler. updateView must be called by its owner to refresh it. The view hides itself when
 * there is neither a meeting nor a call, and a meeting takes precedence over a call. For a call it
 * shows a party-derived background color and the name or a conference label. An established call
 * also gets a hold text or a running chronometer. The action text becomes cancel transfer or
 * cancel forward while a redirect is in progress.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.LiveData;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.InstanceExt;
import cz.dorvezo.libsoftphone.call.CallRedirectionManager;
import cz.dorvezo.libsoftphone.call.RedirectState;
import cz.dorvezo.libsoftphone.call.RedirectType;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.Timestamp;
import cz.dorvezo.libsoftphone.support.SDKServices;
import cz.dorvezo.softphone.call.GuiCallHandler;
import cz.dorvezo.softphone.call.util.CallUtil;
import cz.dorvezo.softphone.chime.controller.MeetingController;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;

/**
 * Provides a view for "Back to call" with the contact name within it, so that it is clear,
 * what the last call is.
 * Requires: {@link R.layout#back_to_call} where each part is described.
 */
public class BackToCallView extends LinearLayout {
    /**
     * Used only to report an established call that has no established time.
     */
    private static final Log LOG = new Log(BackToCallView.class);

    private final TextView mContactNameView;
    private final Chronometer mCallTimeView;
    private final TextView mHoldTextView;
    private final TextView mBackToCallTextView;

    public BackToCallView(Context context) {
        this(context, null);
    }

    public BackToCallView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.back_to_call, this);

        mContactNameView = findViewById(R.id.name_view);
        mCallTimeView = findViewById(R.id.call_time);
        mHoldTextView = findViewById(R.id.hold_view);
        mBackToCallTextView = findViewById(R.id.text_view);

        mCallTimeView.setFormat("(%s)"); // e.g. "(00:20)" = 20 sec
        // The timer stays hidden until updateView finds an established call that is not held.
        mCallTimeView.setVisibility(GONE);
    }

    public void updateView() {
        GuiCallHandler guiCallHandler = Application.getService(GuiCallHandler.class);
        CallEvent call = guiCallHandler.getControlledCall();

        LiveData<Boolean> isInMeetingLiveData = MeetingController.Companion.getInstance().isInMeeting();
        // A LiveData with no value yet counts as not in a meeting.
        boolean isInChimeMeeting = Boolean.TRUE.equals(isInMeetingLiveData.getValue());

        boolean visible = (isInChimeMeeting || call != null);
        setVisibility(visible ? VISIBLE : GONE);
        if (!visible) return;

        if (isInChimeMeeting) {
            updateViewsVisibility();
            mContactNameView.setText(R.string.chime_meeting_is_in_progress);
            setBackgroundColor(AndroidUtil.getColor(R.color.chime_personal_meeting_bg_color));
            setBackToCallViewText(AndroidUtil.getResources().getString(R.string.chime_meeting_back_to_meeting));
        } else {

            boolean isConference = CallUtil.isConference(call);

            Call.State callState = Instance.Calls.getState(call);
            RemoteUser remoteUser = call.getRemoteUser();
            // The background color is picked from a party built from the remote transport URI and
            // matched against the default account.
            StreamParty actor = new StreamParty(remoteUser.getTransportUri());
            actor.match(Instance.Registration.getDefaultAccountId());
            setBackgroundColor(AvatarDrawable.pickColor(actor));

            if (isConference) {
                mContactNameView.setText(R.string.conference_call);
            } else {
                String remoteUserName = CallUtil.getUserName(remoteUser);
                // An empty name clears whatever text the view already showed.
                if (!TextUtils.isEmpty(remoteUserName)) {
                    mContactNameView.setText(remoteUserName);
                } else {
                    mContactNameView.setText("");
                }
            }
            if (callState == Call.State.Established) {
                // For a held call the chronometer is stopped as well as hidden, so it does not
                // keep ticking out of view.
                Call.HoldStates controlledCallHeldStates = guiCallHandler.isHeldControlledCall();
                if (controlledCallHeldStates.isLocallyOrRemotelyHeld()) {
                    // The hold texts are passed as suppliers, so the resources are read only for
                    // the strings that formatHoldStates uses.
                    mHoldTextView.setText(InstanceExt.Calls.formatHoldStates(controlledCallHeldStates,
                            () -> getResources().getString(R.string.on_hold),
                            () -> getResources().getString(R.string.placed_on_hold),
                            () -> getResources().getString(R.string.on_hold),
                            null, ""));
                    mHoldTextView.setVisibility(VISIBLE);
                    mCallTimeView.stop();
                    mCallTimeView.setVisibility(GONE);
                } else {
                    mHoldTextView.setVisibility(GONE);
                    Timestamp callEstablishedTime = call.getTimeEstablished();
                    if (callEstablishedTime == null) {
                        LOG.warning("Got established call without established time!");
                        mCallTimeView.setVisibility(GONE);
                    } else {
                        // Chronometer counts from a SystemClock.elapsedRealtime base, so the
                        // wall-clock established time is shifted by the offset between the two
                        // clocks. For example, with wall time 1,000,000 ms, elapsed time 50,000 ms
                        // and establishment at 980,000 ms, the base is 30,000 and the timer shows
                        // 20 seconds.
                        long base = SystemClock.elapsedRealtime() -
                                System.currentTimeMillis() + callEstablishedTime.toMilliseconds();
                        mCallTimeView.setBase(base);
                        mCallTimeView.start();
                        // Conferences keep the timer running but hidden.
                        mCallTimeView.setVisibility(isConference ? GONE : VISIBLE);
                    }
                }
            } else {
                // Calls that are not yet established, or already ended, show neither time nor hold
                // text.
                updateViewsVisibility();
            }

            // Runs after the name is set, because the content description built from the label
            // reads the name view's current text.
            setBackToCallText(call, isConference);
        }
    }

    /**
     * Stops the chronometer as well as hiding it, together with the hold text.
     */
    private void updateViewsVisibility() {
        mCallTimeView.stop();
        mCallTimeView.setVisibility(GONE);
        mHoldTextView.setVisibility(GONE);
    }

    /**
     * The accessibility description combines the action text with the name shown at that moment.
     */
    private void setBackToCallViewText(String text) {
        mBackToCallTextView.setText(text);
        setContentDescription(AndroidUtil.getResources().getString(R.string.tb_back_to_call, text,
            mContactNameView.getText().toString()));
    }

    /**
     * A redirect flow other than None whose state is not terminal turns the action into cancelling
     * it. Transfer types get the cancel-transfer text and all other flows get the cancel-forward
     * text. Otherwise the action is plain back to call.
     */
    private void setBackToCallText(CallEvent call, boolean isConference) {

        CallRedirectionManager callRedirectionManager = SDKServices.get(CallRedirectionManager.class);
        RedirectType redirectType = callRedirectionManager.getCurrentRedirectFlow();
        RedirectState redirectState = callRedirectionManager.getState();

        if (redirectType != RedirectType.None && !redirectState.isTerminal()) {
            setBackToCallViewText(AndroidUtil.getResources().getString(
                    redirectType.isTransferType() ? R.string.lbl_cancel_transfer : R.string.lbl_cancel_forward));
        } else {
            setBackToCallViewText(AndroidUtil.getResources().getString(R.string.back_to_call));
        }
    }
}
