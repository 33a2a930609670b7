/*
 * Full-screen call screen that follows the call GuiCallHandler marks as controlled and shows it as
 * an audio or a video interface. Every choice goes through the mCallInterface LiveData, whose
 * observer swaps or reuses the tagged fragment in R.id.call_fragment. Call state, media status and
 * call repository changes all funnel into updateCallFragment, which derives the interface from the
 * call state, early media and a SWITCH_TO_FULL_VIDEO_SCREEN flag stored in the call's transients.
 * The activity finishes itself once no non-terminal call is left, and static helpers build the
 * intents that open it or answer a call.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.MutableLiveData;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.InstanceExt;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.SecurityStatus;
import cz.dorvezo.libsoftphone.data.StreamAvailability;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.NotificationBroadcastReceiver;
import cz.dorvezo.softphone.app.SoftphoneActivity;
import cz.dorvezo.softphone.app.Tab;
import cz.dorvezo.softphone.call.dialog.CallDialogManager;
import cz.dorvezo.softphone.call.fragment.CallFragment;
import cz.dorvezo.softphone.call.fragment.VideoCallFragment;
import cz.dorvezo.softphone.call.util.CallUtil;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.overlay.InCallOverlayManager;
import cz.dorvezo.softphone.util.RecordingPlayer;
import cz.dorvezo.softphone.util.SecurityStatusParser;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;

/**
 * Registers as a GuiCallHandler listener in onCreate and unregisters in onDestroy; the listener
 * interfaces route call events and fragment actions (back, full screen, home) back here.
 */
public class CallActivity extends SoftphoneActivity implements Listeners.OnCallRepositoryChanged, Listeners.OnCallStateChanged, Listeners.OnMediaStatusChanged,
        CallFragment.CallActionListener, VideoCallFragment.CallActionListener, GuiCallHandler.Listener {
    /**
     * When true in an intent, onNewIntent answers the call whose id is in EXTRA_EVENT_ID, with
     * video if EXTRA_START_WITH_VIDEO is true.
     */
    public static final String EXTRA_ANSWER_CALL = "answerCall";

    public static final String EXTRA_START_WITH_VIDEO = "startWithVideo";
    public static final String EXTRA_CANCEL_REDIRECT = "cancelRedirect";
    public static final String EXTRA_DIAL_NUMBER = "dialNumber";
    public static final String EXTRA_DIAL_ACTION = "dialAction";
    public static final String EXTRA_EVENT_DIRECTION = "eventDirection";
    public static final String EXTRA_DIAL_GUI = "dialGui";
    public static final String EXTRA_EVENT_ID = "eventId";
    /**
     * Used both as an intent extra and as a key in the call's transients; a transient value of
     * true makes an established, unheld video call use the video interface.
     */
    public final static String SWITCH_TO_FULL_VIDEO_SCREEN = "switch_to_full_video_screen";

    public final static Log LOG = new Log(CallActivity.class);

    /**
     * The two values mCallInterface carries; AudioCallInterface maps to the fragment tagged
     * "CallFragment", VideoCallInterface to "VideoCallFragment".
     */
    enum CallInterface {
        AudioCallInterface,
        VideoCallInterface,
    }

    private CallFragment mCallFragment;
    /**
     * True only when the call has early media and is IncomingRinging or IncomingIgnored at
     * selection time.
     */
    private boolean mEarlyVideoAvailable;
    /**
     * True when video is available in either direction; recomputed on call selection and on every
     * media status change of the controlled call.
     */
    private boolean mVideoCall;
    private VideoCallFragment mVideoCallFragment;
    /**
     * Local copy of the handler's controlled call, refreshed by updateControlledCall and cleared
     * by postCallExistenceCheck, so it can be null.
     */
    private CallEvent mControlledCall;
    private GuiCallHandler mGuiCallHandler;
    private CallDialogManager mDialogManager;
    private InCallOverlayManager mInCallOverlayManager;
    private SecurityStatusParser mParser;
    /**
     * Each setValue runs onCallInterfaceChanged, even when the value is the same as before, which
     * lets the current fragment be re-attached to its listener.
     */
    private MutableLiveData<CallInterface> mCallInterface;
    private boolean mConferenceSelected;

    // delay check call existence - if we try to end it immediately, it will stay on the screen
    private final Runnable mCheckCallExistsRunnable = () -> {
        if (isFinishing()) return;
        // Rechecks the handler instead of mControlledCall, because another call may have become
        // controlled between posting and running.
        if (mGuiCallHandler.getControlledCall() == null) {
            finishAndRemoveTask();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showWhenLocked();

        // Both services are read before the early exit below, so onDestroy and onResume can use
        // mGuiCallHandler even when the activity finishes right away.
        mGuiCallHandler = getService(GuiCallHandler.class);
        mInCallOverlayManager = getService(InCallOverlayManager.class);
        if (mGuiCallHandler.getControlledCall() == null) {
            // the call was disconnected before the activity could launch
            // prevent being stuck on the empty call screen
            startActivity(new Intent(this, HomeActivity.class));
            finishAndRemoveTask();
            return;
        }
        setContentView(R.layout.call_screen);
        // Registered only after the early exit, so listener callbacks always find the layout and
        // mCallInterface set up.
        mGuiCallHandler.registerListener(this);
        mDialogManager = new CallDialogManager(this, getSupportFragmentManager());
        mCallInterface = new MutableLiveData<>();
        // Observer is tied to this activity's lifecycle, so fragment transactions happen only
        // while the activity is active.
        mCallInterface.observe(this,
                this::onCallInterfaceChanged);
        getService(RecordingPlayer.class).stopRecording();

        mParser = new SecurityStatusParser();
        Utils.setExcludeFromRecents(this, false);
        // Goes through the same path as later handler notifications, so the first screen is chosen
        // the same way as any later switch.
        onControlledCallChanged(mGuiCallHandler.getControlledCall(), mGuiCallHandler.shouldPresentConference());
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // We are updating existing call event transients with flag, so when we call updateCallFragment() it will switch to video fragment by that flag
        CallEvent call = mGuiCallHandler.getControlledCall();
        // The flag is stored only when a call exists; updateCallFragment later reads it and picks
        // the video interface.
        if (call != null && intent.getBooleanExtra(SWITCH_TO_FULL_VIDEO_SCREEN, false)) {
            call.transients.put(SWITCH_TO_FULL_VIDEO_SCREEN, true);
        }
        if (intent.getBooleanExtra(EXTRA_ANSWER_CALL, false)) {
            answerCall(intent);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Re-evaluates media after 500 ms so video views match the current streams after returning
        // to the screen.
        AndroidUtil.handler.postDelayed(this::checkVideoStateForVideoViews, 500);
        if (mGuiCallHandler.getControlledCall() == null) {
            finishAndRemoveTask();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mGuiCallHandler.unregisterListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards to whichever of the two fragments is currently referenced, possibly both.
        if (mCallFragment != null) {
            mCallFragment.onPermissionRequestResult(requestCode, permissions, grantResults);
        }
        if (mVideoCallFragment != null) {
            mVideoCallFragment.onPermissionRequestResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onControlledCallChanged(final CallEvent call, final boolean conferenceSelected) {
        // Finishes only when there is no controlled call and no non-terminal call; a null call
        // with other calls pending still goes on to clear mControlledCall.
        if (call == null && Instance.Calls.getNonTerminalCount() == 0) {
            finishAndRemoveTask();
        } else {
            onCallEventSelected(call, conferenceSelected);
        }
    }


    

    /**
     * Stores the call and selection, derives video and early-video state, sets the initial
     * interface, then lets updateCallFragment apply the state-specific choice and sets the title.
     */
    private void onCallEventSelected(CallEvent call, boolean conferenceSelected) {
        setControlledCall(call);
        mConferenceSelected = conferenceSelected;

        // A null call only clears the stored call and leaves the current interface in place.
        if (call == null) return;

        boolean earlyMedia = CallUtil.isEarlyMediaAvailable(call);
        StreamAvailability streamAvailability = Instance.Calls.isVideoAvailable(mControlledCall);
        this.mVideoCall = streamAvailability.incoming || streamAvailability.outgoing;

        // With an UNSPECIFIED direction the interface and title stay unchanged.
        if (mControlledCall.getDirection() == Event.Direction.UNSPECIFIED) {
            LOG.error("Invalid direction specified or wrong state");
            return;
        }
        // Check if current call has video that is possible to show - if so we will enable
        // single/multi view for the 2 possibilities.
        Call.State curState = Instance.Calls.getState(call);

        // Example: early media while IncomingRinging gives true and the video interface; the same
        // call once Established gives false here.
        mEarlyVideoAvailable = earlyMedia && (curState == Call.State.IncomingRinging || curState == Call.State.IncomingIgnored);
        mCallInterface.setValue(mEarlyVideoAvailable ? CallInterface.VideoCallInterface : CallInterface.AudioCallInterface);

        String cid = Instance.Calls.Conferences.get(mControlledCall);
        // A conference counts as selected only with more than one member; a conference of size 1
        // is treated as a single call.
        mConferenceSelected = conferenceSelected && Instance.Calls.Conferences.getSize(cid) > 1;
        //We need to reset fragment to let each call start with correct screen
        updateCallFragment();

        // Set title to current name with app name
        setTitle(getString(R.string.tb_call_activity_title, AndroidUtil.getApplicationName(), Util.getUserName(mControlledCall.getRemoteUser())));
    }

    private void setControlledCall(final CallEvent call) {
        this.mControlledCall = call;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        CallEvent call = mControlledCall;

        //extra menu item for the named ZRTP
        SecurityStatus securityStatus = mParser.parse(call.transients.get("security"));
        // Adds the rename item only when the parsed "security" transient reports ZRTP key exchange
        // for audio.
        if (securityStatus != null && securityStatus.audio.keyExchange == SecurityStatus.KeyExchange.ZRTP) {
            menu.add(getString(R.string.rename_party));
        }
        ViewUtil.API.applyFontToMenu(menu, true);
        return true;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys during a call ignore the incoming call, and the key event is consumed only
        // if ignoreIncoming returns true.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) && updateControlledCall()) {
            return Instance.Calls.ignoreIncoming(mControlledCall);
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Without a controlled call all keys get default handling.
        if (!updateControlledCall()) return super.onKeyUp(keyCode, event);

        // handle updates from the call fragment before this activity
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The audio fragment gets first chance at back; otherwise a shown video fragment
                // returns to the audio interface and the key is consumed.
                if (mCallFragment != null && mCallFragment.onBackClicked()) return true;
                else if (mVideoCallFragment != null) {
                    onBackClicked();
                    return true;
                }

                break;
            case KeyEvent.KEYCODE_HEADSETHOOK:
                // Conference functions apply only when the call is a conference and the conference
                // is selected.
                boolean isConference = CallUtil.isConference(mControlledCall) && mConferenceSelected;
                CallFunctions functions = CallFunctions.getFunctions(mControlledCall, Instance.Calls.getState(mControlledCall), isConference);
                // The video fragment is preferred when present; it is used through the
                // CallFragment type.
                CallFragment callFragment = mVideoCallFragment != null ? mVideoCallFragment : mCallFragment;
                if (functions != null && callFragment != null) {
                    // Answer takes priority over hangup, and the hook key is consumed even when
                    // neither function is available.
                    if (functions.answer) callFragment.onAnswerClicked();
                    else if (functions.hangup)
                        callFragment.onHangupClicked("Headset hook hangup clicked");
                }
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onCallStateChanged(CallEvent event, Call.State state) {
        if (isFinishing()) return;
        updateCallFragment();
    }

    /**
     * Launch home screen.
     */
    public void launchHomeScreen(Tab tab) {
        // Show the default activity
        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With a tab, the tag extra and SHOW_TAB action ask HomeActivity to open that tab; with
        // null it just starts HomeActivity.
        if (tab != null) {
            intent.putExtra("cz.dorvezo.softphone.TAB_ID", tab.tag);
            intent.setAction("cz.dorvezo.softphone.SHOW_TAB");
        }
        startActivity(intent);
    }

    /**
     * Chooses the interface: a selected conference always gets audio; otherwise early video while
     * ringing or ignored gets video. An established video call gets video only when unheld and its
     * transient flag is true, and everything else gets audio.
     */
    private void updateCallFragment() {
        if (!updateControlledCall()) return;

        Call.State state = Instance.Calls.getState(mControlledCall);

        //Enable conference colors / view if we have a conference and it is selected
        if (CallUtil.isConference(mControlledCall) && mConferenceSelected) {
            // always show audio call interface in conference
            mCallInterface.setValue(CallInterface.AudioCallInterface);
            setConferenceStatusBarColor();
        } else {
            // get the remote party uri to get the correct color
            final StreamParty party = new StreamParty(mControlledCall.getRemoteUser().getTransportUri());
            // Matches the remote party against the default account so the avatar color is picked
            // for the right account.
            party.match(Instance.Registration.getDefaultAccountId());
            // A ringing incoming call uses the action bar color, and every other state uses the
            // remote party's avatar color.
            setStatusBarColor(state != Call.State.IncomingRinging ? AvatarDrawable.pickColor(party) : AndroidUtil.getColor(R.color.actionbar_background_color));
            boolean isHeld = InstanceExt.Calls.isLocallyOrRemotelyHeld(mControlledCall);
            //Don't use the video fragment if we are in a held state or not in a recognized state
            if (mEarlyVideoAvailable && (state == Call.State.IncomingRinging || state == Call.State.IncomingIgnored)) {
                mCallInterface.setValue(CallInterface.VideoCallInterface);
            } else if (state == Call.State.Established && mVideoCall) {
                // A missing flag gives audio; example: an established video call after
                // onBackClicked holds false and stays on audio.
                Json json = mControlledCall.transients.get(SWITCH_TO_FULL_VIDEO_SCREEN);
                // show the video interface only if the video transient flag is set and the call is neither locally nor remotely held
                mCallInterface.setValue((!isHeld && json != null && json.asBool()) ? CallInterface.VideoCallInterface : CallInterface.AudioCallInterface);
            } else {
                mCallInterface.setValue(CallInterface.AudioCallInterface);
                //show overlay while any audio call is in progress
                mInCallOverlayManager.postShowOverlayMessage();
            }
        }
    }

    /**
     * Finishes the activity when no calls are left, unless a failed call is still shown.
     */
    @Override
    public void onCallRepositoryChanged() {
        updateControlledCall();
        if (Instance.Calls.getNonTerminalCount() == 0) {
            // Keep showing a failed call that is still in the repository
            if (mControlledCall != null && CallUtil.isCallInRepository(mControlledCall) && Call.State.isFailed(Instance.Calls.getState(mControlledCall))) {
                return;
            }

            finishAndRemoveTask();
        } else if (mGuiCallHandler.getControlledCall() == null) {
            postCallExistenceCheck();
        }
    }

    /**
     * Syncs mControlledCall with the handler and returns whether a call exists; callers use it as
     * a guard before touching the call.
     */
    protected boolean updateControlledCall() {
        mControlledCall = mGuiCallHandler.getControlledCall();
        return mControlledCall != null;
    }

    private void postCallExistenceCheck() {
        // Clearing first makes the null checks in other callbacks skip work until the posted check
        // runs.
        setControlledCall(null);
        AndroidUtil.handler.post(mCheckCallExistsRunnable);
    }

    @Override
    public void onHomeClicked(Tab tab) {
        // Finishes the call task, then starts HomeActivity in a new task with the chosen tab.
        finishAndRemoveTask();
        launchHomeScreen(tab);
    }


    @Override
    public void onMediaStatusChanged(CallEvent event) {
        // Ignores media events for any call other than the controlled one, compared by event id.
        if (mControlledCall == null || event.getEventId() != mControlledCall.getEventId()) {
            return;
        }
        StreamAvailability streamAvailability = Instance.Calls.isVideoAvailable(event);
        this.mVideoCall = streamAvailability.incoming || streamAvailability.outgoing;
        // Sets the flag only when absent, so a false stored by onBackClicked is not overwritten by
        // later media changes.
        if (this.mVideoCall && !mControlledCall.transients.containsKey(SWITCH_TO_FULL_VIDEO_SCREEN)) {
            // when video streams are provided, signal to avoid re setting these again if other media are changed
            mControlledCall.transients.put(SWITCH_TO_FULL_VIDEO_SCREEN, true);
        }
        updateCallFragment();
    }


    @Override
    public void onBackClicked() {
        // set flag to be able to reset the fragment when we receive media status changed intent
        if (mControlledCall != null) {
            // Storing false keeps the key present, so onMediaStatusChanged will not switch back to
            // video by itself.
            mControlledCall.transients.put(SWITCH_TO_FULL_VIDEO_SCREEN, false);
            mCallInterface.setValue(CallInterface.AudioCallInterface);
        }
    }

    @Override
    public void onFullScreenClicked() {
        // Switches without touching the transient flag, so the next state or media change
        // recomputes the interface from that flag.
        mCallInterface.setValue(CallInterface.VideoCallInterface);
    }

    private void checkVideoStateForVideoViews() {
        if (mControlledCall != null) {
            // Reuses the media status path to refresh video state and the interface for the
            // current call.
            onMediaStatusChanged(mControlledCall);
        }
    }

    /**
     * Change the color of the status bar to the call screen background color.
     */
    public void setConferenceStatusBarColor() {
        setStatusBarColor(AndroidUtil.getColor(R.color.call_screen_bg));
    }


    @Override
    public CallDialogManager getDialogManager() {
        return mDialogManager;
    }

    protected void answerCall(final Intent intent) {
        // Uses -1 when the extra is missing; if no call matches the id nothing is answered.
        long eventId = intent.getLongExtra(EXTRA_EVENT_ID, -1);
        boolean startWithVideo = intent.getBooleanExtra(EXTRA_START_WITH_VIDEO, false);
        InstanceExt.Calls.Conferences.filterCallById(eventId).ifPresent(event -> {
            NotificationBroadcastReceiver.closeTray(this);
            boolean offersIncomingVideo = Instance.Calls.offersIncomingVideo(event);
            // Video both ways only when video was requested and the call offers incoming video;
            // voice only when video was declined but offered; otherwise the answer mode is Auto.
            if (startWithVideo && offersIncomingVideo) {
                mGuiCallHandler.answerCallFromGui(event, Call.AnswerIntent.VideoBothWays);
            } else if (!startWithVideo && offersIncomingVideo) {
                mGuiCallHandler.answerCallFromGui(event, Call.DesiredMedia.voiceOnly());
            } else {
                mGuiCallHandler.answerCallFromGui(event, Call.AnswerIntent.Auto);
            }
        });
    }

    public static void startCallActivityAndSwitchToFullVideoScreen(Context context) {
        Intent intent = getCallActivityIntent(context);
        // The extra reaches onNewIntent if an instance already exists, where it sets the call's
        // transient flag.
        intent.putExtra(SWITCH_TO_FULL_VIDEO_SCREEN, true);
        context.startActivity(intent);
    }

    public static void startCallActivity(Context context) {
        context.startActivity(getCallActivityIntent(context));
    }

    public static Intent getIntentForAnswerCall(Context context, long eventId, boolean startWithVideo) {
        // Builds the intent that makes onNewIntent answer the call with the given event id.
        return CallActivity.getCallActivityIntent(context)
                .putExtra(CallActivity.EXTRA_EVENT_ID, eventId)
                .putExtra(CallActivity.EXTRA_ANSWER_CALL, true)
                .putExtra(CallActivity.EXTRA_START_WITH_VIDEO, startWithVideo);
    }

    public static void startCallActivityAndAnswer(Context context, long eventId, boolean startWithVideo) {
        context.startActivity(getIntentForAnswerCall(context, eventId, startWithVideo));
    }

    public static Intent getCallActivityIntent(Context context) {
        // Opens the activity in its own task, clearing any activities above an existing instance.
        return new Intent(context, CallActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .addFlags(Intent.FLAG_ACTIVITY_RETAIN_IN_RECENTS)
                .addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
    }

    /**
     * Reuses a fragment already attached under the interface's tag, otherwise replaces the
     * container with a new one. In each case the fragment is wired to this activity as listener.
     */
    private void onCallInterfaceChanged(CallInterface callInterface) {
        if (mControlledCall == null || isFinishing()) {
            return;
        }
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
        switch (callInterface) {
            case AudioCallInterface -> {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("CallFragment");
                if (fragment instanceof CallFragment) {
                    mCallFragment = (CallFragment) fragment;
                } else {
                    mCallFragment = new CallFragment();
                    fragmentTransaction.replace(R.id.call_fragment, mCallFragment, "CallFragment");
                }
                // Dropping the video reference makes back handling and the headset hook use the
                // audio fragment.
                mVideoCallFragment = null;
                mCallFragment.setCallActionListener(this);
                mInCallOverlayManager.postShowOverlayMessage();
            }
            case VideoCallInterface -> {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("VideoCallFragment");
                if (fragment instanceof VideoCallFragment) {
                    mVideoCallFragment = (VideoCallFragment) fragment;
                } else {
                    mVideoCallFragment = new VideoCallFragment();
                    fragmentTransaction.replace(R.id.call_fragment, mVideoCallFragment, "VideoCallFragment");
                }
                mVideoCallFragment.setCallActionListener(this);
                // The video branch updates the active overlay instead of posting a new overlay
                // message.
                mInCallOverlayManager.updateActiveOverlay();
            }
        }
        // The transaction is empty when an existing fragment was reused, so nothing is committed
        // and the overlay message is posted only after a real swap.
        if (!fragmentTransaction.isEmpty()) {
            fragmentTransaction.runOnCommit(() -> {
                mInCallOverlayManager.postShowOverlayMessage();
            });
            fragmentTransaction.commit();
        }
    }

    /**
     * True when the call has video but the audio CallFragment is the one attached, that is, video
     * is running behind the audio screen.
     */
    public boolean shouldShowOverlay() {
        return mVideoCall
                && getSupportFragmentManager().findFragmentByTag("CallFragment") instanceof CallFragment;
    }
}
