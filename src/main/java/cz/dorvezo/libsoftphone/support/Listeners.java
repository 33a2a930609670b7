/*
 * Fans out engine callbacks from the Observer interface to sets of application listeners, one set
 * per callback. The register method takes a listener implementing any mix of the nested listener
 * interfaces and adds it to the set for each one it implements; unregister removes it from every
 * set. Each dispatch method walks its set in registration order and calls the matching method.
 * onCallThroughResult stops at the first listener that claims the result, onTransferOffered
 * rejects the transfer when nobody listens, and onDnsSrvQueryDone only logs. Listeners of the four
 * per-type new-event interfaces sit in mNewEvent inside a wrapper that routes each Event by its
 * runtime type.
 */
package cz.dorvezo.libsoftphone.support;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.NetworkInterface;
import cz.dorvezo.ali.PeerAddress;
import cz.dorvezo.commons.Disposable;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Observer;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Balance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.DnsSrvRecord;
import cz.dorvezo.libsoftphone.data.PushTestScheduleResult;
import cz.dorvezo.libsoftphone.data.Rate;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.SubscriptionState;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.data.push.MessageVariant;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.FileTransferEvent;
import cz.dorvezo.libsoftphone.event.InboundComposingInfo;
import cz.dorvezo.libsoftphone.event.LocationEvent;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.libsoftphone.network.NetworkConditions;
import cz.dorvezo.libsoftphone.network.SipMessage;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.permission.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public abstract class Listeners implements Observer {
	/**
	 * Shared logger for registration results, listener exceptions and the unsupported DNS SRV
	 * callback.
	 */
	private static final Log LOG = new Log(Listeners.class) ;

	/**
	 * Each set below holds the listeners for one callback. LinkedHashSet keeps dispatch in
	 * registration order and ignores a second add of an equal listener, with add returning false.
	 * Dispatch loops iterate these sets directly. A listener that registers or unregisters from
	 * inside a callback changes the set mid-iteration, and the fail-fast iterator can then throw
	 * ConcurrentModificationException.
	 */
	private final Set<OnAudioRouteChanged> mAudioRouteChanged = new LinkedHashSet<>();
	private final Set<OnAudioAvailableRoutesChanged> mAudioAvailableRoutesChanged = new LinkedHashSet<>();
	private final Set<OnBalance> mBalance = new LinkedHashSet<>();
	private final Set<OnCallHoldStateChanged> mCallHoldStateChanged = new LinkedHashSet<>();
	private final Set<OnCallRate> mCallRate = new LinkedHashSet<>();
	private final Set<OnCallRepositoryChanged> mCallRepositoryChanged = new LinkedHashSet<>();
	private final Set<OnCallStateChanged> mCallStateChanged = new LinkedHashSet<>();
	private final Set<OnMissedCalls> mCallMissed = new LinkedHashSet<>();
	private final Set<OnCallThroughResult> mCallThroughResult = new LinkedHashSet<>();
	private final Set<OnCertificateVerification> mCertificateVerification = new LinkedHashSet<>();
	private final Set<OnComposingInfo> mComposingInfo = new LinkedHashSet<>();
	private final Set<OnContactsChanged> mContactsChanged = new LinkedHashSet<>();
	private final Set<OnContactSourceStateChanged> mContactSourceStateChanged = new LinkedHashSet<>();
	private final Set<OnContactSourceLoginStateChanged> mContactSourceLoginStateChanged = new LinkedHashSet<>();
	private final Set<OnContactSourceIndexChanged> mContactSourceIndexChanged = new LinkedHashSet<>();
	private final Set<OnDialogEvent> mDialogEvent = new LinkedHashSet<>();
	private final Set<OnDndActiveChanged> mDndActiveChanged = new LinkedHashSet<>();
	private final Set<OnEventsChanged> mEventsChanged = new LinkedHashSet<>();
	/**
	 * Holds generic OnNewEvent listeners as they are and specific new-event listeners wrapped in
	 * WrapOnNewEvent, so one dispatch loop serves both kinds.
	 */
	private final Set<OnNewEvent> mNewEvent = new LinkedHashSet<>();
	private final Set<OnMediaStatusChanged> mMediaStatusChanged = new LinkedHashSet<>();
	private final Set<OnNetworkChangeDetected> mNetworkChangeDetected = new LinkedHashSet<>();
	private final Set<OnNetworkConditions> mNetworkConditions = new LinkedHashSet<>();
	private final Set<OnSipMessageCapture> mSipMessageCapture = new LinkedHashSet<>();
	private final Set<OnPushTestArrived> mPushTestArrived = new LinkedHashSet<>();
	private final Set<OnPushTestScheduled> mPushTestScheduled = new LinkedHashSet<>();
	private final Set<OnRegistrationErrorMessage> mRegistrationErrorMessage = new LinkedHashSet<>();
	private final Set<OnRegistrationStateChanged> mRegistrationStateChanged = new LinkedHashSet<>();
	private final Set<OnSecurityStatusChanged> mSecurityStatusChanged = new LinkedHashSet<>();
	private final Set<OnSimulatedMicrophoneStopped> mOnSimulatedMicrophoneStopped = new LinkedHashSet<>();
	private final Set<OnSmartContactsChanged> mSmartContactsChanged = new LinkedHashSet<>();
	private final Set<OnSubscriptionNotify> mSubscriptionNotify = new LinkedHashSet<>();
	private final Set<OnSubscriptionStateChanged> mSubscriptionStateChanged = new LinkedHashSet<>();
	private final Set<OnTransferOffered> mTransferOffered = new LinkedHashSet<>();
	private final Set<OnTransferResult> mTransferResult = new LinkedHashSet<>();
	private final Set<OnVideoFlowChanged> mVideoFlowChanged = new LinkedHashSet<>();
	private final Set<OnVoicemail> mVoicemail = new LinkedHashSet<>();
	private final Set<OnSettingsChanged> mOnSettingsChanged = new LinkedHashSet<>();
	private final Set<OnPushMessageArrived> mOnPushMessageArrived = new LinkedHashSet<>();

	/**
	 * Marker supertype of every listener interface here, letting register and unregister accept
	 * one object that implements any combination of them.
	 */
	public interface Any {}

	public interface OnAudioRouteChanged extends Any {
		void onAudioRouteChanged(AudioRoute route);
	}

	public interface OnAudioAvailableRoutesChanged extends Any {
		void onAudioAvailableRoutesChanged(AudioRoute[] routes);
	}

	public interface OnBalance extends Any {
		void onBalance(String account, Balance.Record balance);
	}

	public interface OnCallHoldStateChanged extends Any {
		void onCallHoldStateChanged(CallEvent callEvent, Call.HoldStates stateChange);
	}

	public interface OnCallRate extends Any {
		void onCallRate(CallEvent callEvent, Rate.Record.Call rate);
	}

	public interface OnCallRepositoryChanged extends Any {
		void onCallRepositoryChanged();
	}

	public interface OnCallStateChanged extends Any {
		void onCallStateChanged(CallEvent callEvent, Call.State state);
	}

	public interface OnMissedCalls extends Any {
		void onMissedCalls(CallEvent[] callsWithMissedCalls);
	}

	/**
	 * Return true to claim the result; the dispatcher returns as soon as one listener does, and
	 * later listeners are not asked.
	 */
	public interface OnCallThroughResult extends Any {
		boolean onCallThroughResult(CallEvent callEvent, PeerAddress result);
	}

	public interface OnCertificateVerification extends Any {
		void onCertificateVerificationFailed(String name, String reason);
	}

	public interface OnComposingInfo extends Any {
		void onComposingInfo(InboundComposingInfo info);
	}

	public interface OnContactsChanged extends Any {
		void onContactsChanged(ContactSource contactSource);
	}

	public interface OnContactSourceLoginStateChanged extends Any {
		void onContactSourceLoginStateChanged(ContactSource contactSource);
	}

	public interface OnContactSourceStateChanged extends Any {
		void onContactSourceStateChanged(ContactSource contactSource);
	}

	public interface OnContactSourceIndexChanged extends Any {
		void onContactSourceIndexChanged(ContactSource contactSource);
	}

	public interface OnDialogEvent extends Any {
		void onDialogEvent(String dialogMessage);
	}

	public interface OnDndActiveChanged extends Any {
		void onDndActiveChanged(String account, boolean dndActive);
	}
	
	public interface OnEventsChanged extends Any {
		void onEventsChanged(ChangedEvents changedEvents, ChangedStreams changedStreams);
	}

	public interface OnNewEvent extends Any {
		void onNewEvent(Event event);
	}

	public interface OnMediaStatusChanged extends Any {
		void onMediaStatusChanged(CallEvent callEvent);
	}

	public interface OnNetworkChangeDetected extends Any {
		void onNetworkChangeDetected(Network network);
	}

	public interface OnNetworkConditions extends Any {
		void onNetworkConditions(NetworkConditions networkConditions);
	}

	public interface OnSipMessageCapture extends Any {
		void onSipMessageCapture(SipMessage sipMessage);
	}

	public interface OnPushTestArrived extends Any {
		void onPushTestArrived(String testId);
	}

	public interface OnPushTestScheduled extends Any {
		void onPushTestScheduled(String testId, PushTestScheduleResult scheduled);
	}

	public interface OnRegistrationErrorMessage extends Any {
		void onRegistrationErrorMessage(String account, String errorMessage);
	}

	public interface OnRegistrationStateChanged extends Any {
		void onRegistrationStateChanged(String account, RegistrationState registrationState);
	}

	public interface OnSecurityStatusChanged extends Any {
		void onSecurityStatusChanged(CallEvent callEvent);
	}

	public interface OnSimulatedMicrophoneStopped extends Any {
		void onSimulatedMicrophoneStopped();
	}

	public interface OnSmartContactsChanged extends Any {
		void onSmartContactsChanged();
	}

	public interface OnSubscriptionNotify extends Any {
		void onSubscriptionNotify(String account, String resource, String eventPackage, String body);
	}

	public interface OnSubscriptionStateChanged extends Any {
		void onSubscriptionStateChanged(String account, String resource, SubscriptionState subscriptionState);
	}

	public interface OnTransferOffered extends Any {
		void onTransferOffered(CallEvent callEvent);
	}

	public interface OnTransferResult extends Any {
		void onTransferResult(CallEvent callEvent, boolean success);
	}

	public interface OnVideoFlowChanged extends Any {
		void onVideoFlowChanged(boolean isVideoSending, boolean isReceiving);
	}

	public interface OnVoicemail extends Any {
		void onVoicemail(String account, Voicemail.Record voicemail);
	}

	public interface OnSettingsChanged extends Any {
		void onSettingsChanged();
	}

	public interface OnPushMessageArrived extends Any {
		void onPushMessageArrived(MessageVariant messageVariant);
	}

	/**
	 * Marker for the four per-type new-event interfaces. A listener implementing any of them must
	 * not also implement OnNewEvent, as register enforces.
	 */
	public interface SpecificOnNewEvent extends Any {}
	public interface OnNewMessage extends SpecificOnNewEvent {
		void onNewMessage(MessageEvent messageEvent);
	}
	public interface OnNewLocation extends SpecificOnNewEvent {
		void onNewLocation(LocationEvent locationEvent);
	}
	public interface OnNewFileTransfer extends SpecificOnNewEvent {
		void onNewFileTransfer(FileTransferEvent fileTransferEvent);
	}
	public interface OnNewCall extends SpecificOnNewEvent {
		void onNewCall(CallEvent callEvent);
	}
	/**
	 * Adapts a listener of one or more specific new-event interfaces to the generic OnNewEvent, so
	 * it can live in mNewEvent next to generic listeners.
	 */
	private static final class WrapOnNewEvent implements OnNewEvent {
		/**
		 * The listener as registered, used for equality and hashing; each of the four typed
		 * references below is either this same object or null.
		 */
		private final SpecificOnNewEvent mListener;
		private final OnNewCall mCall;
		private final OnNewFileTransfer mFileTransfer;
		private final OnNewLocation mLocation;
		private final OnNewMessage mMessage;

		/**
		 * The instanceof tests run once here, leaving null for each interface the listener does
		 * not implement, so dispatch needs only a null check per event.
		 */
		public WrapOnNewEvent(SpecificOnNewEvent listener) {
			mListener = listener;
			mCall = listener instanceof OnNewCall ? (OnNewCall) listener : null;
			mFileTransfer = listener instanceof OnNewFileTransfer ? (OnNewFileTransfer) listener : null;
			mLocation = listener instanceof OnNewLocation ? (OnNewLocation) listener : null;
			mMessage = listener instanceof OnNewMessage ? (OnNewMessage) listener : null;
		}

		@Override
		public void onNewEvent(Event event) {
			// Routes by the event's runtime type, testing CallEvent, FileTransferEvent,
			// LocationEvent and MessageEvent in that order, and only the first match is used. An
			// event of any other type, or of a type the listener does not handle, is dropped.
			// Example: a listener implementing only OnNewMessage gets nothing for a CallEvent,
			// because mCall is null.
			if (event instanceof CallEvent) {
				if (mCall != null)
					mCall.onNewCall((CallEvent) event);
			}
			else if (event instanceof FileTransferEvent) {
				if (mFileTransfer != null)
					mFileTransfer.onNewFileTransfer((FileTransferEvent) event);
			}
			else if (event instanceof LocationEvent) {
				if (mLocation != null)
					mLocation.onNewLocation((LocationEvent) event);
			}
			else if (event instanceof MessageEvent) {
				if (mMessage != null)
					mMessage.onNewMessage((MessageEvent) event);
			}
		}

		/**
		 * Hash and equality follow the wrapped listener, so a fresh wrapper built in unregister
		 * around the same listener finds the stored one in mNewEvent.
		 */
		@Override
		public int hashCode() {
			return mListener.hashCode();
		}

		@Override
		public boolean equals(Object other) {
			// A wrapper equals another wrapper around an equal listener, and also equals the bare
			// listener itself.
			if (other instanceof WrapOnNewEvent)
				return mListener.equals(((WrapOnNewEvent) other).mListener);
			else if (other instanceof Any)
				return mListener.equals(other);
			else
				return false;
		}
	}

	public interface OnPermissionDenied extends Any {
		void onPermissionDenied(String permission, boolean askAgain);
	}

	/**
	 * The message carries the simple class name and, through %H, the listener's hash code in hex.
	 * Locale.ROOT keeps the formatting independent of the default locale.
	 */
	public static class AlreadyRegisteredException extends IllegalStateException {
		public AlreadyRegisteredException(Any listener) {
			super(String.format(Locale.ROOT, "Listener %s(%H) is already registered", listener.getClass().getSimpleName(), listener));
		}
	}

	/**
	 * The method argument names the callback for which both forms were found; register passes only
	 * "onNewEvent".
	 */
	public static class GenericAndSpecificListenerException extends IllegalStateException {
		public GenericAndSpecificListenerException(Any listener, String method) {
			super(String.format("%s implements both generic and specific interfaces for %s", listener.getClass().getName(), method));
		}
	}

	/**
	 * Tests the listener against every interface and adds it to each matching set, so an object
	 * implementing three interfaces ends up in three sets. A repeated add leaves its set
	 * unchanged. Each add result is handed to the Counter, whose success value is logged at the
	 * end as the number of callbacks registered.
	 */
	public final void register(Any listener) throws AlreadyRegisteredException, GenericAndSpecificListenerException {
		Counter c = new Counter();
		if (listener instanceof OnAudioRouteChanged) c.count(mAudioRouteChanged.add((OnAudioRouteChanged) listener));
		if (listener instanceof OnAudioAvailableRoutesChanged) c.count(mAudioAvailableRoutesChanged.add((OnAudioAvailableRoutesChanged) listener));
		if (listener instanceof OnBalance) c.count(mBalance.add((OnBalance) listener));
		if (listener instanceof OnCallHoldStateChanged) c.count(mCallHoldStateChanged.add((OnCallHoldStateChanged) listener));
		if (listener instanceof OnCallRate) c.count(mCallRate.add((OnCallRate) listener));
		if (listener instanceof OnCallRepositoryChanged) c.count(mCallRepositoryChanged.add((OnCallRepositoryChanged) listener));
		if (listener instanceof OnCallStateChanged) c.count(mCallStateChanged.add((OnCallStateChanged) listener));
		if (listener instanceof OnMissedCalls) c.count(mCallMissed.add((OnMissedCalls) listener));
		if (listener instanceof OnCallThroughResult) c.count(mCallThroughResult.add((OnCallThroughResult) listener));
		if (listener instanceof OnCertificateVerification) c.count(mCertificateVerification.add((OnCertificateVerification) listener));
		if (listener instanceof OnComposingInfo) c.count(mComposingInfo.add((OnComposingInfo) listener));
		if (listener instanceof OnContactsChanged) c.count(mContactsChanged.add((OnContactsChanged) listener));
		if (listener instanceof OnContactSourceLoginStateChanged) c.count(mContactSourceLoginStateChanged.add((OnContactSourceLoginStateChanged) listener));
		if (listener instanceof OnContactSourceStateChanged) c.count(mContactSourceStateChanged.add((OnContactSourceStateChanged) listener));
		if (listener instanceof OnContactSourceIndexChanged) c.count(mContactSourceIndexChanged.add((OnContactSourceIndexChanged) listener));
		if (listener instanceof OnDialogEvent) c.count(mDialogEvent.add((OnDialogEvent) listener));
		if (listener instanceof OnDndActiveChanged) c.count(mDndActiveChanged.add((OnDndActiveChanged) listener));
		if (listener instanceof OnEventsChanged) c.count(mEventsChanged.add((OnEventsChanged) listener));
		// Remembered so the specific-interface check at the end can detect a listener implementing
		// both the generic and a specific new-event form.
		boolean genericOnNewEvent = listener instanceof OnNewEvent;
		if (genericOnNewEvent) c.count(mNewEvent.add((OnNewEvent) listener));
		if (listener instanceof OnMediaStatusChanged) c.count(mMediaStatusChanged.add((OnMediaStatusChanged) listener));
		if (listener instanceof OnNetworkChangeDetected) c.count(mNetworkChangeDetected.add((OnNetworkChangeDetected) listener));
		if (listener instanceof OnNetworkConditions) c.count(mNetworkConditions.add((OnNetworkConditions) listener));
		if (listener instanceof OnSipMessageCapture) c.count(mSipMessageCapture.add((OnSipMessageCapture) listener));
		if (listener instanceof OnPushTestArrived) c.count(mPushTestArrived.add((OnPushTestArrived) listener));
		if (listener instanceof OnPushTestScheduled) c.count(mPushTestScheduled.add((OnPushTestScheduled) listener));
		if (listener instanceof OnRegistrationErrorMessage) c.count(mRegistrationErrorMessage.add((OnRegistrationErrorMessage) listener));
		if (listener instanceof OnRegistrationStateChanged) c.count(mRegistrationStateChanged.add((OnRegistrationStateChanged) listener));
		if (listener instanceof OnSecurityStatusChanged) c.count(mSecurityStatusChanged.add((OnSecurityStatusChanged) listener));
		if (listener instanceof OnSimulatedMicrophoneStopped) c.count(mOnSimulatedMicrophoneStopped.add((OnSimulatedMicrophoneStopped) listener));
		if (listener instanceof OnSmartContactsChanged) c.count(mSmartContactsChanged.add((OnSmartContactsChanged) listener));
		if (listener instanceof OnSubscriptionNotify) c.count(mSubscriptionNotify.add((OnSubscriptionNotify) listener));
		if (listener instanceof OnSubscriptionStateChanged) c.count(mSubscriptionStateChanged.add((OnSubscriptionStateChanged) listener));
		if (listener instanceof OnTransferOffered) c.count(mTransferOffered.add((OnTransferOffered) listener));
		if (listener instanceof OnTransferResult) c.count(mTransferResult.add((OnTransferResult) listener));
		if (listener instanceof OnVideoFlowChanged) c.count(mVideoFlowChanged.add((OnVideoFlowChanged) listener));
		if (listener instanceof OnVoicemail) c.count(mVoicemail.add((OnVoicemail) listener));
		if (listener instanceof OnSettingsChanged) c.count(mOnSettingsChanged.add((OnSettingsChanged) listener));
		if (listener instanceof OnPushMessageArrived) c.count(mOnPushMessageArrived.add((OnPushMessageArrived) listener));
		// A specific listener is stored as a wrapper, not as itself. If it also implements
		// OnNewEvent, the exception is thrown here, after every earlier add, including the generic
		// one into mNewEvent, has already taken effect. A caller that catches it can call
		// unregister to undo those adds.
		if (listener instanceof SpecificOnNewEvent) {
			if (genericOnNewEvent) throw new GenericAndSpecificListenerException(listener, "onNewEvent");
			// Example: a listener implementing OnNewCall and OnCallStateChanged is added bare to
			// mCallStateChanged and as a wrapper to mNewEvent, which makes two adds passed to the
			// Counter.
			c.count(mNewEvent.add(new WrapOnNewEvent((SpecificOnNewEvent) listener)));
		}
		LOG.info("%s(%H): %d callbacks registered", listener.getClass().getSimpleName(), listener, c.success);
	}

	/**
	 * Removes the listener from every set with no type checks. Set.remove accepts any object and
	 * returns false where it is absent, so unregistering an unknown or already removed listener
	 * changes no set.
	 */
	public final void unregister(Any listener) {
		Counter c = new Counter();
		c.count(mAudioRouteChanged.remove(listener));
		c.count(mAudioAvailableRoutesChanged.remove(listener));
		c.count(mBalance.remove(listener));
		c.count(mCallHoldStateChanged.remove(listener));
		c.count(mCallRate.remove(listener));
		c.count(mCallRepositoryChanged.remove(listener));
		c.count(mCallStateChanged.remove(listener));
		c.count(mCallMissed.remove(listener));
		c.count(mCallThroughResult.remove(listener));
		c.count(mCertificateVerification.remove(listener));
		c.count(mComposingInfo.remove(listener));
		c.count(mContactsChanged.remove(listener));
		c.count(mContactSourceLoginStateChanged.remove(listener));
		c.count(mContactSourceStateChanged.remove(listener));
		c.count(mContactSourceIndexChanged.remove(listener));
		c.count(mDialogEvent.remove(listener));
		c.count(mDndActiveChanged.remove(listener));
		c.count(mEventsChanged.remove(listener));
		// Matches a generic OnNewEvent listener stored as it is. A specific listener lives in
		// mNewEvent inside a wrapper and is removed below.
		c.count(mNewEvent.remove(listener));
		c.count(mMediaStatusChanged.remove(listener));
		c.count(mNetworkChangeDetected.remove(listener));
		c.count(mNetworkConditions.remove(listener));
		c.count(mSipMessageCapture.remove(listener));
		c.count(mPushTestArrived.remove(listener));
		c.count(mPushTestScheduled.remove(listener));
		c.count(mRegistrationErrorMessage.remove(listener));
		c.count(mRegistrationStateChanged.remove(listener));
		c.count(mSecurityStatusChanged.remove(listener));
		c.count(mOnSimulatedMicrophoneStopped.remove(listener));
		c.count(mSmartContactsChanged.remove(listener));
		c.count(mSubscriptionNotify.remove(listener));
		c.count(mSubscriptionStateChanged.remove(listener));
		c.count(mTransferOffered.remove(listener));
		c.count(mTransferResult.remove(listener));
		c.count(mVideoFlowChanged.remove(listener));
		c.count(mVoicemail.remove(listener));
		c.count(mOnSettingsChanged.remove(listener));
		c.count(mOnPushMessageArrived.remove(listener));

		// Builds a new wrapper around the listener. Because wrapper equality and hashing follow
		// the wrapped listener, it matches the wrapper that register stored.
		if (listener instanceof SpecificOnNewEvent) c.count(mNewEvent.remove(new WrapOnNewEvent((SpecificOnNewEvent) listener)));

		LOG.info("%s(%H): %d callbacks unregistered", listener.getClass().getSimpleName(), listener, c.success);
	}

	/**
	 * register runs first, so if it throws, no Disposable is returned and nothing needs undoing
	 * through one. Disposing the result runs unregister for the same listener.
	 */
	public final Disposable registerDisposing(Any listener) throws AlreadyRegisteredException, GenericAndSpecificListenerException {
		register(listener);
		return Disposable.fromRunnable(() -> unregister(listener));
	}

	@Override
	public void handleThrowable(Throwable throwable) {
		// Renders the full stack trace, causes included, into an in-memory buffer so it is logged
		// as one message. The %s argument formats the buffer through its toString, which decodes
		// the bytes with the platform default charset. This method is not final, so a subclass may
		// replace this handling.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		throwable.printStackTrace(new PrintStream(os));
		LOG.fail("Exception in Observer: %s", os);
	}

	@Override
	public final void onAudioRouteChanged(AudioRoute route) {
		// Like every dispatcher here, calls the listeners directly on the calling thread in
		// registration order. An exception thrown by one listener leaves the loop, so later
		// listeners in the set miss that event.
		for (final OnAudioRouteChanged changed : mAudioRouteChanged) {
			changed.onAudioRouteChanged(route);
		}
	}

	@Override
	public final void onAudioAvailableRoutesChanged(AudioRoute[] routes) {
		// Each listener gets its own copy of the array, so a listener that changes elements cannot
		// alter what later listeners or the caller see. The copy is shallow and the AudioRoute
		// objects are shared. With at least one listener registered, a null array throws
		// NullPointerException here.
		for (final OnAudioAvailableRoutesChanged changed : mAudioAvailableRoutesChanged) {
			changed.onAudioAvailableRoutesChanged(Arrays.copyOf(routes, routes.length));
		}
	}

	@Override
	public final void onBalance(String account, Balance.Record balance) {
		for (final OnBalance changed : mBalance) {
			changed.onBalance(account, balance);
		}
	}

	@Override
	public final void onCallHoldStateChanged(CallEvent callEvent, Call.HoldStates stateChange) {
		for (final OnCallHoldStateChanged changed : mCallHoldStateChanged) {
			changed.onCallHoldStateChanged(callEvent, stateChange);
		}
	}

	@Override
	public final void onCallRate(CallEvent callEvent, Rate.Record.Call rate) {
		for (final OnCallRate changed : mCallRate) {
			changed.onCallRate(callEvent, rate);
		}
	}

	@Override
	public final void onCallRepositoryChanged() {
		for (final OnCallRepositoryChanged changed : mCallRepositoryChanged) {
			changed.onCallRepositoryChanged();
		}
	}

	@Override
	public final void onCallStateChanged(CallEvent event, Call.State state) {
		for (final OnCallStateChanged changed : mCallStateChanged) {
			changed.onCallStateChanged(event, state);
		}
	}

	@Override
	public final void onMissedCalls(CallEvent[] callsWithMissedCalls) {
		// Unlike onAudioAvailableRoutesChanged, every listener receives the same array instance,
		// so changes one listener makes to it are visible to the next.
		for (final OnMissedCalls changed : mCallMissed) {
			changed.onMissedCalls(callsWithMissedCalls);
		}
	}

	/**
	 * Worked case: with listeners A then B, where A returns false and B returns true, both run, B
	 * claims the result, and true is returned; any listener after B is skipped. If both return
	 * false the method returns false, the same value as with no listeners.
	 */
	@Override
	public final boolean onCallThroughResult(CallEvent callEvent, PeerAddress result) {
		if (!mCallThroughResult.isEmpty()) { // Empty callback list means no callback handled onCallThroughResult and it must be handled by engine.
			for (final OnCallThroughResult changed : mCallThroughResult) {
				if (changed.onCallThroughResult(callEvent, result)) return true; // returning true here means onCallThroughResult has been handled
			}
			return false; // onCallThroughResult has not been handled
		}
		else return false; // onCallThroughResult will be handled by engine
	}

	@Override
	public final void onCertificateVerificationFailed(String domain, String reason) {
		for (final OnCertificateVerification changed : mCertificateVerification) {
			changed.onCertificateVerificationFailed(domain, reason);
		}
	}

	@Override
	public final void onComposingInfo(InboundComposingInfo info) {
		for (final OnComposingInfo changed : mComposingInfo) {
			changed.onComposingInfo(info);
		}
	}

	@Override
	public final void onContactsChanged(ContactSource contactSource) {
		for (final OnContactsChanged changed : mContactsChanged) {
			changed.onContactsChanged(contactSource);
		}
	}

	@Override
	public final void onContactSourceLoginStateChanged(ContactSource contactSource) {
		for (final OnContactSourceLoginStateChanged changed : mContactSourceLoginStateChanged) {
			changed.onContactSourceLoginStateChanged(contactSource);
		}
	}

	@Override
	public final void onContactSourceStateChanged(ContactSource contactSource) {
		for (final OnContactSourceStateChanged changed : mContactSourceStateChanged) {
			changed.onContactSourceStateChanged(contactSource);
		}
	}

	@Override
	public final void onContactSourceIndexChanged(ContactSource contactSource) {
		for (final OnContactSourceIndexChanged changed : mContactSourceIndexChanged) {
			changed.onContactSourceIndexChanged(contactSource);
		}
	}

	@Override
	public final void onDndActiveChanged(String account, boolean dndActive) {
		for (final OnDndActiveChanged changed : mDndActiveChanged) {
			changed.onDndActiveChanged(account, dndActive);
		}
	}

	@Override
	public final void onDnsSrvQueryDone(long preparedQuery, DnsSrvRecord[] dnsSrvRecords) {
		LOG.warning("Unsupported: DNS SRV query %d done", preparedQuery);
	}

	@Override
	public final void onEventsChanged(ChangedEvents changedEvents, ChangedStreams changedStreams) {
		for (final OnEventsChanged changed : mEventsChanged) {
			changed.onEventsChanged(changedEvents, changedStreams);
		}
	}

	@Override
	public final void onNewEvent(Event event) {
		// Each element is either a generic listener or a WrapOnNewEvent. The wrapper does the
		// per-type routing, so this single loop serves both kinds.
		for (final OnNewEvent changed : mNewEvent) {
			changed.onNewEvent(event);
		}
	}

	@Override
	public final void onMediaStatusChanged(CallEvent callEvent) {
		for (final OnMediaStatusChanged changed : mMediaStatusChanged) {
			changed.onMediaStatusChanged(callEvent);
		}
	}

	@Override
	public final void onNetworkChangeDetected(Network network) {
		for (final OnNetworkChangeDetected changed : mNetworkChangeDetected) {
			changed.onNetworkChangeDetected(network);
		}
	}

	/**
	 * Unlike most dispatchers this one is not final, so a subclass override replaces delivery to
	 * mNetworkConditions.
	 */
	@Override
	public void onNetworkConditions(NetworkConditions networkConditions) {
		for (final OnNetworkConditions changed : mNetworkConditions) {
			changed.onNetworkConditions(networkConditions);
		}
	}

	@Override
	public final void onSipMessageCapture(SipMessage sipMessage) {
		for (final OnSipMessageCapture changed : mSipMessageCapture) {
			changed.onSipMessageCapture(sipMessage);
		}
	}

	/**
	 * Not final. It forwards the request to Permission.request and adapts the engine's callback
	 * through a method reference to its onResult.
	 */
	@Override
	public void onPermissionRequested(String permission, PermissionCallback listener) {
		Permission.request(permission, listener::onResult);
	}

	/**
	 * Returns null for any input. The method is not final, so a subclass can override it to supply
	 * its own result.
	 */
	@Override
	public NetworkInterface[] overrideNetworkPriorities(NetworkInterface[] networkInterfaces) {
		return null;
	}

	@Override
	public final void onPushTestArrived(String testId) {
		for (final OnPushTestArrived changed : mPushTestArrived) {
			changed.onPushTestArrived(testId);
		}
	}

	@Override
	public final void onPushTestScheduled(String testId, PushTestScheduleResult scheduled) {
		for (final OnPushTestScheduled changed : mPushTestScheduled) {
			changed.onPushTestScheduled(testId, scheduled);
		}
	}

	@Override
	public final void onRegistrationErrorMessage(String account, String errorMessage) {
		for (final OnRegistrationErrorMessage changed : mRegistrationErrorMessage) {
			changed.onRegistrationErrorMessage(account, errorMessage);
		}
	}

	@Override
	public final void onRegistrationStateChanged(String account, RegistrationState registrationState) {
		for (final OnRegistrationStateChanged changed : mRegistrationStateChanged) {
			changed.onRegistrationStateChanged(account, registrationState);
		}
	}

	@Override
	public final void onSecurityStatusChanged(CallEvent callEvent) {
		for (final OnSecurityStatusChanged changed : mSecurityStatusChanged) {
			changed.onSecurityStatusChanged(callEvent);
		}
	}

	@Override
	public final void onSimulatedMicrophoneStopped() {
		for (final OnSimulatedMicrophoneStopped changed : mOnSimulatedMicrophoneStopped) {
			changed.onSimulatedMicrophoneStopped();
		}
	}

	@Override
	public final void onSmartContactsChanged() {
		for (final OnSmartContactsChanged changed : mSmartContactsChanged) {
			changed.onSmartContactsChanged();
		}
	}

	@Override
	public final void onSubscriptionNotify(String account, String resource, String eventPackage, String body) {
		for (final OnSubscriptionNotify changed : mSubscriptionNotify) {
			changed.onSubscriptionNotify(account, resource, eventPackage, body);
		}
	}

	@Override
	public final void onSubscriptionStateChanged(String account, String resource, SubscriptionState subscriptionState) {
		for (final OnSubscriptionStateChanged changed : mSubscriptionStateChanged) {
			changed.onSubscriptionStateChanged(account, resource, subscriptionState);
		}
	}

	@Override
	public final void onTransferOffered(CallEvent callEvent) {
		// With no listener registered, the offered transfer is rejected right away through
		// Instance.Calls.Conferences. Once any listener exists, nothing is rejected here; every
		// listener is notified, and acting on the offer falls to them.
		if (mTransferOffered.isEmpty()) Instance.Calls.Conferences.rejectOfferedTransfer(callEvent);
		else for (final OnTransferOffered changed : mTransferOffered) {
			changed.onTransferOffered(callEvent);
		}
	}

	@Override
	public final void onTransferResult(CallEvent callEvent, boolean success) {
		for (final OnTransferResult changed : mTransferResult) {
			changed.onTransferResult(callEvent, success);
		}
	}

	/**
	 * Not final, like onNetworkConditions, so a subclass override replaces delivery to
	 * mVideoFlowChanged unless it calls this implementation.
	 */
	@Override
	public void onVideoFlowChanged(boolean isVideoSending, boolean isReceiving) {
		for (final OnVideoFlowChanged changed : mVideoFlowChanged) {
			changed.onVideoFlowChanged(isVideoSending, isReceiving);
		}
	}

	@Override
	public final void onVoicemail(String account, Voicemail.Record voicemail) {
		for (final OnVoicemail changed : mVoicemail) {
			changed.onVoicemail(account, voicemail);
		}
	}

	@Override
	public final void onDialogEvent(String dialogMessage) {
		for (final OnDialogEvent changed : mDialogEvent) {
			changed.onDialogEvent(dialogMessage);
		}
	}

	@Override
	public final void onSettingsChanged() {
		for (final OnSettingsChanged changed : mOnSettingsChanged) {
			changed.onSettingsChanged();
		}
	}

	/**
	 * Not final, so a subclass override replaces delivery to mOnPushMessageArrived unless it calls
	 * this implementation.
	 */
	@Override
	public void onPushMessageArrived(MessageVariant messageVariant) {
		for (final OnPushMessageArrived changed : mOnPushMessageArrived) {
			changed.onPushMessageArrived(messageVariant);
		}
	}
}
