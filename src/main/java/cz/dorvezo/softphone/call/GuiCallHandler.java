package cz.dorvezo.softphone.call;

import android.content.Context;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.badge.BadgeChannel;
import cz.dorvezo.libsoftphone.badge.BadgeService;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.internal.ServiceManager;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.libsoftphone.support.SDKServices;
import cz.dorvezo.softphone.notification.NotificationType;
import cz.dorvezo.softphone.notification.SoftphoneNotificationHandler;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Runtime service that keeps the call the GUI shows (the controlled call): a new call becomes the
 * controlled call and opens the call screen; when it ends, another live call takes its place.
 */
public class GuiCallHandler extends ServiceManager.RuntimeService<Application.Service> implements Application.Service,
		Listeners.OnCallStateChanged, Listeners.OnCallRepositoryChanged, Listeners.OnMissedCalls,
		Listeners.OnCallHoldStateChanged, Listeners.OnVoicemail {
	private static final Log LOG = new Log(GuiCallHandler.class);

	/** Told when the controlled call, or whether its conference is shown, changes. */
	public interface Listener {
		void onControlledCallChanged(@Nullable CallEvent event, boolean conferenceSelected);
	}

	private final Set<Listener> mListeners = new CopyOnWriteArraySet<>();
	@Nullable
	private CallEvent mControlledCall;

	@Override
	public void onServiceCreated() {
	}

	@Override
	public void onServiceStarted() {
		Application.listeners.register(this);
	}

	@Override
	public void onServiceStopped() {
		Application.listeners.unregister(this);
	}

	public void registerListener(@NonNull Listener listener) {
		mListeners.add(listener);
	}

	public void unregisterListener(@NonNull Listener listener) {
		mListeners.remove(listener);
	}

	@Nullable
	public CallEvent getControlledCall() {
		return mControlledCall;
	}

	/** True when the controlled call is part of a conference of more than one call. */
	public boolean shouldPresentConference() {
		final CallEvent call = mControlledCall;
		return call != null && Instance.Calls.Conferences.getSize(call) > 1;
	}

	/** Hold states of the controlled call; not held when there is none. */
	@NonNull
	public Call.HoldStates isHeldControlledCall() {
		final CallEvent call = mControlledCall;
		final Call.HoldStates states = call != null ? Instance.Calls.isHeld(call) : null;
		return states != null ? states : new Call.HoldStates(false, false);
	}

	/** True while the user is in a "together" (web) conference. */
	public boolean isInTogetherConference() {
		return getService(TogetherStateService.class).isInConference();
	}

	/** The engine reports a call to show: it becomes the controlled call and the call screen opens. */
	@MainThread
	public void onNewCall(@NonNull CallEvent event) {
		setControlledCall(event);
		CallActivity.startCallActivity(AndroidUtil.getContext());
	}

	public boolean answerCallFromGui(@NonNull CallEvent event, @NonNull Call.AnswerIntent answerIntent) {
		setControlledCall(event);
		return Instance.Calls.answerIncoming(event, answerIntent);
	}

	public boolean answerCallFromGui(@NonNull CallEvent event, @NonNull Call.DesiredMedia desiredMedia) {
		setControlledCall(event);
		return Instance.Calls.answerIncoming(event, desiredMedia);
	}

	/** Removes the missed-call notifications (the history tab is being looked at). */
	public void cancelMissedCallNotifications() {
		getService(SoftphoneNotificationHandler.class).cancelNotificationType(NotificationType.MissedCall);
	}

	@Override
	public void onCallStateChanged(CallEvent callEvent, Call.State state) {
		if (state == Call.State.Terminated && callEvent.isSameAs(mControlledCall)) {
			setControlledCall(findLiveCall());
		}
		else if (mControlledCall == null && state != Call.State.Terminated) {
			setControlledCall(callEvent);
		}
		updateCallNotifications(state == Call.State.IncomingRinging ? callEvent : null);
		if (state == Call.State.Terminated && callEvent.getResult() == CallEvent.Result.ANSWERED_ELSEWHERE) {
			getService(SoftphoneNotificationHandler.class).showCallAnsweredElseWhereNotification(callEvent);
		}
	}

	/**
	 * A call held while no conference has the audio was put on hold by the app, not by the user
	 * (who holds one call, whose conference keeps the audio): e.g. for a GSM call. The user is told;
	 * the notification goes when the call is taken off hold or ends.
	 */
	@Override
	public void onCallHoldStateChanged(CallEvent callEvent, Call.HoldStates holdStates) {
		final SoftphoneNotificationHandler notifications = getService(SoftphoneNotificationHandler.class);
		if (holdStates.local && Instance.Calls.Conferences.getActive() == null) {
			notifications.showCallOnHoldNotification();
		}
		else if (!holdStates.local) {
			notifications.cancelNotificationType(NotificationType.CallPutOnHold);
		}
	}

	/** The voicemail box of an account reports its message counts: the notification follows them. */
	@Override
	public void onVoicemail(String account, Voicemail.Record voicemail) {
		final AccountXml xml = Instance.Registration.getAccount(account);
		if (xml != null) {
			getService(SoftphoneNotificationHandler.class).updateVoicemailNotification(xml, voicemail);
		}
	}

	@Override
	public void onMissedCalls(CallEvent[] callsWithMissedCalls) {
		// The Calls badge counts the missed calls until the history tab is looked at.
		final BadgeService badges = SDKServices.get(BadgeService.class);
		final String address = new BadgeChannel.Calls().getAddress();
		badges.setBadgeCount(address, badges.getBadgeCount(address) + callsWithMissedCalls.length);
		getService(SoftphoneNotificationHandler.class).showMissedCallsNotification(AndroidUtil.getContext(), Arrays.asList(callsWithMissedCalls));
	}

	/**
	 * The call notifications follow the calls: a ringing call gets the incoming-call notification
	 * (Answer, Dismiss); once no call rings it goes, and the controlled call placed or established
	 * gets the ongoing-call notification (Hang up), which goes when no live call is left.
	 */
	private void updateCallNotifications(@Nullable CallEvent ringing) {
		final SoftphoneNotificationHandler notifications = getService(SoftphoneNotificationHandler.class);
		if (ringing != null) {
			notifications.showRingingCallNotification(ringing);
			return;
		}
		if (!isAnyCallIn(Call.State.IncomingRinging)) {
			notifications.cancelNotificationType(NotificationType.CallIncoming);
		}
		final CallEvent call = mControlledCall;
		final Call.State state = call != null ? Instance.Calls.getState(call) : null;
		if (state == Call.State.Trying || state == Call.State.Established) {
			notifications.showCallInProgressNotification(call, state);
		}
		else if (call == null) {
			notifications.cancelNotificationType(NotificationType.CallInProgress);
			notifications.cancelNotificationType(NotificationType.CallPutOnHold);
		}
	}

	private static boolean isAnyCallIn(@NonNull Call.State state) {
		final CallEvent[] active = Instance.Calls.getActive();
		if (active != null) {
			for (CallEvent call : active) {
				if (call != null && Instance.Calls.getState(call) == state) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onCallRepositoryChanged() {
		final CallEvent call = mControlledCall;
		if (call != null && !Instance.Calls.isAlive(call)) {
			setControlledCall(findLiveCall());
		}
		else {
			notifyListeners();
		}
	}

	@Nullable
	private static CallEvent findLiveCall() {
		final CallEvent[] active = Instance.Calls.getActive();
		if (active == null) {
			return null;
		}
		for (CallEvent call : active) {
			if (call != null && Instance.Calls.getState(call) != Call.State.Terminated) {
				return call;
			}
		}
		return null;
	}

	private void setControlledCall(@Nullable CallEvent call) {
		final CallEvent previous = mControlledCall;
		mControlledCall = call;
		if (previous == null ? call != null : !previous.isSameAs(call)) {
			LOG.debug("Controlled call: %s", call);
		}
		notifyListeners();
	}

	private void notifyListeners() {
		final CallEvent call = mControlledCall;
		final boolean conference = shouldPresentConference();
		for (Listener listener : mListeners) {
			listener.onControlledCallChanged(call, conference);
		}
	}
}
