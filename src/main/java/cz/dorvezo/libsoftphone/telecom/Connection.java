package cz.dorvezo.libsoftphone.telecom;

import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.telecom.CallAudioState;
import android.telecom.StatusHints;
import android.telecom.TelecomManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.R;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.internal.voiceunit.AudioUtil;

/**
 * Represents local side of a call.
 */
public class Connection extends android.telecom.Connection {
    private static final Log LOG = TelecomLog.createLog(Connection.class);

    /**
     * Gets every system audio-state change of this connection. It must be non-null, because it is
     * called without a check.
     */
    public interface AudioStateListener {
        void onCallAudioStateChanged(CallAudioState state);
    }

    // The call event this connection represents.
    private CallEvent mCallEvent;
    // Receives audio state changes of this connection.
    private final AudioStateListener mAudioListener;
    // Whether the connection is currently on hold.
    private boolean mIsOnHold;
    // Flag which is set to true once the connection
    // becomes destroyed
    private boolean mIsDestroyed = false;

    // region: Standard connection creation

    public Connection(CallEvent callEvent, boolean isSelfManaged, AudioStateListener audioListener) {
        LOG.info("Creating connection for event: " + callEvent);

        // Make sure all required objects are assigned.
        setCallEvent(callEvent);
        // Must be non-null; onCallAudioStateChanged() calls it unconditionally.
        mAudioListener = audioListener;

        // Initial connection capabilities; the hold capability
        // itself is enabled later by notifyHoldSupported().
        setConnectionCapabilities(CAPABILITY_SUPPORT_HOLD | CAPABILITY_MUTE
                | CAPABILITY_SEPARATE_FROM_CONFERENCE | CAPABILITY_DISCONNECT_FROM_CONFERENCE);

        // If it is self-managed call, mark the connection
        // as self-managed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isSelfManaged) {
            // The self-managed property exists only from API 26. On older versions, or when
            // isSelfManaged is false, no connection properties are set here.
            setConnectionProperties(PROPERTY_SELF_MANAGED);
        }
    }

    @JNI
    protected CallEvent getCallEvent() {
        return mCallEvent;
    }

    /**
     * Assigns the call event to this connection and updates the caller
     * information shown by the system.
     *
     * @param callEvent call event, must be not-null
     */
    @JNI
    protected void setCallEvent(CallEvent callEvent) {
        LOG.info("Setting call event: " + callEvent);
        // With no remote user, the display name and address are left as they were.
        RemoteUser ru = callEvent.getRemoteUser();

        if (ru != null) {
            setCallerDisplayName(ru.getDisplayName(), TelecomManager.PRESENTATION_ALLOWED);

            String sUri = ru.getTransportUri();
            // A missing transport URI becomes an empty string, so Uri.parse always gets a non-null
            // argument.
            if (sUri == null) sUri = "";

            setAddress(Uri.parse(sUri), TelecomManager.PRESENTATION_ALLOWED);
        }

        // Set the status hints for an account
        setStatusHints(new StatusHints(callEvent.getAccountHint(),
                Icon.createWithResource(AndroidUtil.getContext(), R.drawable.ic_call_24px), null)
        );

        // Stored only after the system-facing info is updated. A null callEvent throws at
        // getRemoteUser() before anything changes.
        mCallEvent = callEvent;
    }

    // endregion


    // region: Audio state


    /**
     * Get the audio route of the current connection.
     * <p>
     * Always returns a not-null value; if the system has no
     * audio state yet, {@link AudioRoute#Unselected} is returned.
     *
     * @return audio route of the current connection
     */
    AudioRoute getConnectionAudioRoute() {
        final CallAudioState state = getCallAudioState();

        // Audio state may be missing, fall back to a dummy value.
        if (state == null) {
            LOG.warning("Call audio state is null, returning dummy value!");
            return AudioRoute.Unselected;
        }

        return AudioRoute.fromAudioStateValue(state.getRoute());
    }

    /**
     * Switch route of an audio connection.
     * <p>
     * Nothing is changed if the route is already set or
     * the connection is on hold.
     *
     * @param audioRoute route of an audio stream.
     */
    void setAudioRoute(AudioRoute audioRoute) {
        // Checked before the hold state, so asking for the current route just returns, even while
        // on hold. With no audio state the current route reads as Unselected.
        if (audioRoute == getConnectionAudioRoute()) {
            LOG.warning("Connection audio route is already set to: " + audioRoute);
            return;
        }

        if (mIsOnHold) {
            LOG.warning("Connection cannot set audio route in hold state!");
            return;
        }

        final int frameworkState = AudioRoute.toAudioStateValue(audioRoute);

        LOG.info("Setting audio route to: " + AudioUtil.formatCallAudioStateRoute(frameworkState));
        // This is the framework's setAudioRoute(int) overload, not a recursive call.
        setAudioRoute(frameworkState);
    }

    // endregion


    // region: System callbacks

    @Override
    public void onAnswer(int videoState) {
        LOG.info("onAnswer: " + ConnectionUtil.formatVideoProfileState(videoState));
        // Posted to AndroidUtil.handler, so the native answer runs after this telecom callback
        // returns, on that handler's thread.
        AndroidUtil.handler.post(this::native_onAnswer);
    }

    @Override
    public void onAnswer() {
        LOG.info("onAnswer");
        // Unlike onAnswer(int), the incoming-call UI notification runs synchronously first, and
        // the answer is posted after it.
        native_onShowIncomingCallUi();
        AndroidUtil.handler.post(this::native_onAnswer);
    }

    @Override
    public void onDisconnect() {
        LOG.info("onDisconnect");
        AndroidUtil.handler.post(this::native_onDisconnect);
    }

    @Override
    public void onReject() {
        LOG.info("onReject");
        AndroidUtil.handler.post(this::native_onReject);
    }

    @Override
    public void onStateChanged(int state) {
        LOG.info("onStateChanged: " + ConnectionUtil.formatConnectionState(state));

        // The hold flag changes only on HOLDING and ACTIVE. Any other state keeps the previous
        // value, so setAudioRoute keeps refusing until the connection becomes active again.
        if (state == Connection.STATE_HOLDING) {
            mIsOnHold = true;
        }

        if (state == Connection.STATE_ACTIVE) {
            mIsOnHold = false;
        }
    }

    @Override
    public void onHold() {
        LOG.info("onHold");
        // Hold and unhold go to the native side directly, not through the handler like answer,
        // reject and disconnect.
        native_onHold();
    }

    @Override
    public void onUnhold() {
        LOG.info("onUnhold");
        native_onUnhold();
    }

    @Override
    public void onCallAudioStateChanged(CallAudioState state) {
        LOG.info("onCallAudioStateChanged: " + state);
        mAudioListener.onCallAudioStateChanged(state);
    }

    @Override
    public void onShowIncomingCallUi() {
        LOG.info("onShowIncomingCallUi");
        native_onShowIncomingCallUi();
    }

    /**
     * Start playing DTMF tone.
     *
     * @param c value of DTMF being pressed
     */
    @Override
    public void onPlayDtmfTone(char c) {
        Instance.Audio.dtmfOn(c);
    }

    /**
     * Stop playing currently played DTMF.
     */
    @Override
    public void onStopDtmfTone() {
        Instance.Audio.dtmfOff();
    }

    // endregion



    // region: Switch of connections on native side


    @JNI
    public void notifyHoldSupported(boolean supported) {
        // Read-modify-write, so only the hold bit changes and the other capability bits are kept.
        int caps = getConnectionCapabilities();

        if (supported) {
            setConnectionCapabilities(caps | CAPABILITY_HOLD);
        } else {
            setConnectionCapabilities(caps & ~CAPABILITY_HOLD);
        }
    }

    /**
     * Sets the connection active and switches the audio
     * mode to VoIP.
     */
    @JNI
    public void enterInAnsweredMode() {
        doSetActive();
        // The VoIP audio mode switch is posted, so it runs after setActive() and after this method
        // returns.
        AndroidUtil.handler.post(() -> setAudioModeIsVoip(true));
    }

    /**
     * Used by native platform to notify system that the call
     * is ongoing.
     * <p>
     * Enables hold, sets the connection active and switches
     * the audio mode to VoIP.
     */
    @JNI
    public void enterInCallMode() {
        // Hold is enabled before the connection goes active. enterInAnsweredMode() leaves the hold
        // capability as it is.
        notifyHoldSupported(true);
        doSetActive();
        AndroidUtil.handler.post(() -> setAudioModeIsVoip(true));
    }

    /**
     * Explicitly set the connection as active.
     */
    private void doSetActive() {
        LOG.info("setting active");
        super.setActive();
    }

    // endregion


    // region: UI callbacks using event objects

    @Override
    public void onSeparate() {
        Instance.Calls.Conferences.split(mCallEvent, false);
    }

    // endregion


    // region: UI callbacks

    @Override
    public void onSilence() {
        Instance.Calls.ignoreIncoming(mCallEvent);
    }

    // endregion


    // region: Connection destroy management


    @JNI
    private void doDestroy() {
        // Guards against repeated native calls, so destroy() runs at most once per connection.
        if (mIsDestroyed) {
            return;
        }

        mIsDestroyed = true;
        LOG.info("Destroying connection");
        destroy();
    }

    // endregion


    // region: Native callbacks


    @JNI private native void native_onHold();
    @JNI private native void native_onUnhold();
    @JNI private native void native_onAnswer();
    @JNI private native void native_onReject();
    @JNI private native void native_onDisconnect();
    @JNI private native void native_onShowIncomingCallUi();


    // endregion
}
