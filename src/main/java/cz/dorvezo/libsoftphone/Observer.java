package cz.dorvezo.libsoftphone;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.NetworkInterface;
import cz.dorvezo.ali.PeerAddress;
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
import cz.dorvezo.libsoftphone.event.InboundComposingInfo;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.libsoftphone.network.NetworkConditions;
import cz.dorvezo.libsoftphone.network.SipMessage;
import cz.dorvezo.libsoftphone.permission.PermissionCallback;

/**
 * Receives the engine's notifications; set with {@link Instance#setObserver}. The engine calls
 * every method on the main thread.
 */
@JNI
public interface Observer {
    @JNI void onAudioRouteChanged(AudioRoute route);

    @JNI void onAudioAvailableRoutesChanged(AudioRoute[] routes);

    @JNI void onBalance(String account, Balance.Record balance);

    @JNI void onCallHoldStateChanged(CallEvent callEvent, Call.HoldStates stateChange);

    @JNI void onCallRate(CallEvent callEvent, Rate.Record.Call rate);

    /**
     * The set of calls changed (a call was added or removed).
     */
    @JNI void onCallRepositoryChanged();

    @JNI void onCallStateChanged(CallEvent callEvent, Call.State state);

    @JNI void onMissedCalls(CallEvent[] callsWithMissedCalls);

    /**
     * Result of a call-through request.
     *
     * @return true if the result was handled, false to let the engine handle it
     */
    @JNI boolean onCallThroughResult(CallEvent callEvent, PeerAddress result);

    @JNI void onCertificateVerificationFailed(String name, String reason);

    @JNI void onComposingInfo(InboundComposingInfo info);

    @JNI void onContactsChanged(ContactSource contactSource);

    @JNI void onContactSourceLoginStateChanged(ContactSource contactSource);

    @JNI void onContactSourceStateChanged(ContactSource contactSource);

    @JNI void onContactSourceIndexChanged(ContactSource contactSource);

    @JNI void onDndActiveChanged(String account, boolean dndActive);

    /**
     * Answer of {@code Instance.DNS.querySrv}.
     */
    @JNI void onDnsSrvQueryDone(long preparedQuery, DnsSrvRecord[] dnsSrvRecords);

    @JNI void onEventsChanged(ChangedEvents changedEvents, ChangedStreams changedStreams);

    @JNI void onNewEvent(Event event);

    @JNI void onMediaStatusChanged(CallEvent callEvent);

    @JNI void onNetworkChangeDetected(Network network);

    @JNI void onNetworkConditions(NetworkConditions networkConditions);

    @JNI void onSipMessageCapture(SipMessage sipMessage);

    /**
     * The engine needs a permission; the result goes to the callback.
     */
    @JNI void onPermissionRequested(String permission, PermissionCallback callback);

    /**
     * Lets the app reorder the networks the engine may use.
     *
     * @return the interfaces in the order to use, or null to keep the engine's order
     */
    @JNI NetworkInterface[] overrideNetworkPriorities(NetworkInterface[] networkInterfaces);

    @JNI void onPushTestArrived(String testId);

    @JNI void onPushTestScheduled(String testId, PushTestScheduleResult scheduled);

    @JNI void onRegistrationErrorMessage(String account, String errorMessage);

    @JNI void onRegistrationStateChanged(String account, RegistrationState registrationState);

    @JNI void onSecurityStatusChanged(CallEvent callEvent);

    @JNI void onSimulatedMicrophoneStopped();

    @JNI void onSmartContactsChanged();

    @JNI void onSubscriptionNotify(String account, String resource, String eventPackage, String body);

    @JNI void onSubscriptionStateChanged(String account, String resource, SubscriptionState subscriptionState);

    /**
     * A remote party asks to transfer the call; answer with
     * {@code Instance.Calls.Conferences.acceptOfferedTransfer} or {@code rejectOfferedTransfer}.
     */
    @JNI void onTransferOffered(CallEvent callEvent);

    @JNI void onTransferResult(CallEvent callEvent, boolean success);

    @JNI void onVideoFlowChanged(boolean isVideoSending, boolean isReceiving);

    @JNI void onVoicemail(String account, Voicemail.Record voicemail);

    /**
     * A dialog (busy lamp field) state of the account changed.
     */
    @JNI void onDialogEvent(String account);

    /**
     * Preference values changed; {@link Preferences.ROKey#hasChanged()} tells which, until this
     * call returns.
     */
    @JNI void onSettingsChanged();

    @JNI void onPushMessageArrived(MessageVariant messageVariant);

    /**
     * An exception was thrown by one of the other methods.
     */
    @JNI void handleThrowable(Throwable throwable);

    /**
     * The ringtone to play for an incoming call: a {@code Uri} or the name of a tone file, or null
     * for the default.
     */
    @JNI Object getRingtone(CallEvent event);
}
