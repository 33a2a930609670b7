/*
 * Bridges the softphone's call events and Android's Telecom framework. reportCall announces an
 * internal CallEvent to TelecomManager with the event id in the extras. Telecom then calls
 * onCreateIncomingConnection or onCreateOutgoingConnection, which recover the event from the
 * request and wrap it in a Connection that is handed to native code once creation completes. A
 * static State, shared with native code through onStateChanged, moves from Idle through
 * ReportingCall and a Creating state to Established, or to Error when creation fails or a 2-second
 * bind timeout on the shared handler expires. The static sInstance lets static and native callers
 * reach the live service, and audio state changes are passed on to registered callbacks.
 */
package cz.dorvezo.libsoftphone.telecom;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.CallAudioState;
import android.telecom.ConnectionRequest;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.InstanceExt;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.libsoftphone.internal.OEMUtil;
import cz.dorvezo.libsoftphone.internal.service.ElevationStateManager;
import cz.dorvezo.libsoftphone.permission.AppOpsManagerUtil;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Optional;

/**
 * Abstract, so the platform always runs a concrete subclass; it also listens for audio state
 * changes from its own Connections.
 */
@SuppressWarnings({"unused"})
public abstract class ConnectionService extends android.telecom.ConnectionService implements Connection.AudioStateListener {

    private static final Log LOG = TelecomLog.createLog(ConnectionService.class);

    // Key for the CallEvent id: reportCall puts it in the top-level extras for incoming calls and
    // inside EXTRA_OUTGOING_CALL_EXTRAS for outgoing ones, and extractWaitingCall reads it back
    // with -1 meaning absent.
    public static final String EXTRA_CALL_EVENT_ID = "call_event_id";
    /**
     * This transient info is added when a call is placed by ConnectionService,
     * as opposed to announced to the telecom subsystem.
     */
    public static final String TRANSIENT_CALL_PLACED_FROM_OUTSIDE = "call_placed_from_outside";
    /**
     * This transient info is added by us when a call is announced to the telecom subsystem.
     */
    public static final String TRANSIENT_CALL_ANNOUNCED = "call_announced";

    /**
     * Allows any initialization to pass before we declare a fatal error occurred in the
     * ConnectionService.
     */
    private static final int TELECOM_TIMEOUT_MS = 2000;

    // Progress of call integration as seen by native code; it changes only through updateState.
    @JNI
    public enum State {
        Idle,
        ReportingCall,
        CreatingOutgoingConnection,
        CreatingIncomingConnection,
        Established,
        Error,
    }

    // Live service, set in onCreate and cleared in onDestroy only while it still points to the
    // instance being destroyed.
    private static ConnectionService sInstance;

    // Static so that it outlives any one service instance; reportCall sets it before Telecom has
    // created or bound the service.
    private static State sInstanceState = State.Idle;
    // One shared Runnable so removeCallbacks can find the pending post; it is posted on entering
    // ReportingCall and turns the state into Error if no Creating or Established state and no
    // create-failed callback cancels it first.
    private final static Runnable sTelecomTimeoutMessage = () -> {
        LOG.warning("Telecom subsystem did not bind in time.");
        updateState(State.Error);
    };

    /** Whether this service has gained focus before */
    private boolean mPreviouslyHadFocus;

    @JNI
    public static State getState() {
        return sInstanceState;
    }

    // A change to Established is accepted only from a Creating state, so Idle, ReportingCall,
    // Error or Established followed by Established is logged and dropped with no listener
    // notified.
    private static void updateState(State newState) {
        LOG.debug("Updating state to %s, current state: %s", newState, sInstanceState);

        // Do not re-establish a call if we are confident we already have a call and another call
        // is being created in parallel.
        if (!isCreating(sInstanceState) && newState == State.Established) {
            LOG.debug("Ignoring state change to %s, current state: %s", newState, sInstanceState);
            return;
        }
        // Read before the state is overwritten; it is false when no service instance exists.
        boolean hadFocus = hasInstance() && getInstance().mPreviouslyHadFocus;
        sInstanceState = newState;
        // Idle and Error leave any pending timeout in place, which is why the create-failed
        // callbacks remove it themselves.
        switch (newState) {
            case ReportingCall:
                // Make sure any lingering timeout is cleared.
                AndroidUtil.handler.removeCallbacks(sTelecomTimeoutMessage);
                // Make sure that the possible Telecom timeout is set running.
                AndroidUtil.handler.postDelayed(sTelecomTimeoutMessage, TELECOM_TIMEOUT_MS);
                break;
            case CreatingOutgoingConnection:
            case CreatingIncomingConnection:
            case Established:
                // Once we progress to establishing a call, cancel the timeout.
                AndroidUtil.handler.removeCallbacks(sTelecomTimeoutMessage);
                break;
        }
        LOG.info("State changed to %s", sInstanceState);
        // Native code is told only after the new value is stored, so a getState call from the
        // listener already sees it.
        onStateChanged(newState);
        printRecordAudioAppOp();

        // A service that had focus before goes on to Established without waiting for another focus
        // event; the recursive call passes the guard because the state is now Creating. Example:
        // incoming call with focus gained earlier gives CreatingIncomingConnection, then
        // Established.
        if (hadFocus && isCreating(newState)) {
            LOG.debug("ConnectionService is creating a call, but we already had focus. ");
            updateState(State.Established);
        }
    }

    private static boolean isCreating(State state) {
        return state == State.CreatingIncomingConnection || state == State.CreatingOutgoingConnection;
    }

    // True for ReportingCall, both Creating states and Established.
    @JNI
    public static boolean telecomShouldManageAudio() {
        return sInstanceState != State.Idle && sInstanceState != State.Error;
    }

    // Opens a 10-second elevation window before anything else, then returns null if no reported
    // call can be found or if bestEffort mode already holds one connection.
    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        LOG.debug("Requested to create incoming connection");
        // Allow elevation for the next 10 seconds.
        ElevationStateManager.getInstance().allowFor(Duration.of(10, ChronoUnit.SECONDS));
        Optional<CallEvent> incomingCall = extractWaitingCall(request);
        if (!incomingCall.isPresent()) {
            LOG.debug("No call event found to extract");
            return null;
        }
        if (hasMaximumSelfManagedConnections()) {
            LOG.debug("Self managed mode can report only 1 call at a time.");
            return null;
        }
        // Only the first connection moves the state, so a second call does not send an Established
        // state back to Creating.
        if (getConnectionCount() == 0) {
            LOG.debug("No connection exists yet");
            updateState(State.CreatingIncomingConnection);
        }
        // Self-managed or not is decided from the phone account Telecom chose for this request.
        boolean isSelfManaged = TelecomUtil.isSelfManaged(this, connectionManagerPhoneAccount);
        LOG.debug("Creating incoming connection, self managed: %s", isSelfManaged ? "yes" : "no");

        return new Connection(incomingCall.get(), isSelfManaged, this);
    }

    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        LOG.debug("Create incoming connection failed.");
        Optional<CallEvent> incomingCall = extractWaitingCall(request);
        if (incomingCall.isPresent()) {
            LOG.debug("Rejecting incoming call");
            Instance.Calls.rejectIncomingHere(incomingCall.get(), "ConnectionService incoming connection create failed");
        }
        if (getConnectionCount() == 0) {
            LOG.debug("No connection exists yet, updating state to error");
            updateState(State.Error);
        }
        AndroidUtil.handler.removeCallbacks(sTelecomTimeoutMessage);

    }

    @Override
    public void onCreateOutgoingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        LOG.debug("Create outgoing connection failed.");
        extractWaitingCall(request).ifPresent(event -> {
            Instance.Calls.hangup(event, "ConnectionService outgoing connection create failed");
        });

        if (getConnectionCount() == 0) {
            updateState(State.Error);
        }

        AndroidUtil.handler.removeCallbacks(sTelecomTimeoutMessage);
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        LOG.debug("Requested to create outgoing connection");
        ElevationStateManager.getInstance().allowFor(Duration.of(10, ChronoUnit.SECONDS));
        CallEvent callEvent = extractWaitingCall(request).orElse(null);

        if (hasMaximumSelfManagedConnections()) {
            LOG.debug("Self managed mode can report only 1 call at a time.");
            return null;
        }
        if (callEvent == null) {
            LOG.debug("Waiting outgoing call not found.");
            // With no address there is no destination to dial, so no connection is created.
            if (request.getAddress() == null) {
                LOG.debug("Cannot place call to null address");
                return null;
            }
            String destination = request.getAddress().getSchemeSpecificPart();

            // Self-managed accounts give no connection here, so only a call reported by the app
            // can reach a self-managed connection.
            if (TelecomUtil.isSelfManaged(this, connectionManagerPhoneAccount)) {
                return null;
            }
            callEvent = new CallEvent();
            // Outgoing direction
            callEvent.setDirection(Event.Direction.OUTGOING);
            callEvent.setAttribute("gui", "system");
            // The party is built from the scheme-specific part of the address, so a request for
            // tel:123 matches and dials 123.
            final StreamParty streamParty = new StreamParty();
            streamParty.setCurrentTransportUri(destination);
            streamParty.match(destination);
            callEvent.setStream(getEventStream(streamParty));
            callEvent.addRemoteUser(streamParty.toRemoteUser());
            // reportCall returns early for events carrying this mark, so this call is not
            // announced back to Telecom.
            callEvent.transients.put(TRANSIENT_CALL_PLACED_FROM_OUTSIDE, true);
            LOG.debug("Placing new call.");
            // Any result other than SUCCESS aborts without a connection and leaves the state
            // unchanged.
            int result = Instance.Events.post(callEvent);
            if (result != Instance.Events.PostResult.SUCCESS) {
                LOG.debug("New call failed with code %d.", result);
                return null;
            }
        }
        if (getConnectionCount() == 0) {
            LOG.debug("No connection exists yet");
            updateState(State.CreatingOutgoingConnection);
        }
        boolean isSelfManaged = TelecomUtil.isSelfManaged(this, connectionManagerPhoneAccount);
        LOG.debug("Creating outgoing connection, self managed: %s", isSelfManaged ? "yes" : "no");
        return new Connection(callEvent, isSelfManaged, this);
    }

    // Runs on the shared handler 100 ms after onCreateConnectionComplete and passes the finished
    // connection to native code.
    private void onConnectionCreated(Connection connection) {
        LOG.debug("Connection created");
        printRecordAudioAppOp();
        this.onNewConnection(connection);
    }

    // Only logs the record-audio app op; it does nothing when no service instance is live.
    private static void printRecordAudioAppOp() {
        ConnectionService instance = getInstance();
        if (instance == null) {
            LOG.debug("Context is null, cannot check app op");
            return;
        }

        AppOpsManagerUtil.OpMode op = AppOpsManagerUtil.checkOpNoThrow(instance, "android:record_audio");
        LOG.debug("AppOp RECORD_AUDIO=%s", op);
    }

    @Override
    public void onConnectionServiceFocusGained() {
        super.onConnectionServiceFocusGained();
        LOG.debug("ConnectionService gained focus, previously had focus: %s", mPreviouslyHadFocus ? "yes" : "no");
        mPreviouslyHadFocus = true;
        if (hasAnyConnection()) {
            LOG.debug("ConnectionService has connections, updating state to established");
            updateState(State.Established);
        }
    }

    @Override
    public void onConnectionServiceFocusLost() {
        super.onConnectionServiceFocusLost();
        LOG.info("ConnectionService lost focus, previously had focus: %s", mPreviouslyHadFocus ? "yes" : "no");
    }


    // The preference chooses between one shared legacy call-history stream and a stream matched to
    // the remote party.
    public EventStream getEventStream(StreamParty streamParty) {
        if (Instance.preferences.useLegacyStream.get()) {
            return EventStream.load(StreamQuery.legacyCallHistoryStreamKey());
        } else {
            return EventStream.getSingle(streamParty, true);
        }
    }

    // Publishes this instance so static and native callers can reach it.
    @Override
    public void onCreate() {
        LOG.info("ConnectionService created");
        sInstance = this;
    }

    @Override
    public void onDestroy() {
        LOG.info("ConnectionService destroyed");
        super.onDestroy();
        if (sInstance == this) {
            sInstance = null;
            if (sInstanceState != State.Error) {
                updateState(State.Idle);
            }
        }
    }

    @JNI
    public static ConnectionService getInstance() {
        return sInstance;
    }

    @JNI
    public static boolean hasInstance() {
        LOG.debug("hasInstance: %s", sInstance != null);
        return sInstance != null;
    }

    @Override
    public void onConference(android.telecom.Connection connection1, android.telecom.Connection connection2) {

        CallEvent calleventA = ((Connection) connection1).getCallEvent();
        CallEvent calleventB = ((Connection) connection2).getCallEvent();

        String confidA = Instance.Calls.Conferences.get(calleventA);
        String confidB = Instance.Calls.Conferences.get(calleventB);
        if (confidA.equals(confidB)) {
            //already joined
            return;
        }

        String newconfId = Instance.Calls.Conferences.generate("newConf");

        TelecomUtil.moveCalls(confidA, newconfId);
        TelecomUtil.moveCalls(confidB, newconfId);
        Instance.Calls.Conferences.setActive(newconfId);
    }

    @JNI
    private native void onNewConnection(Connection connection);

    @JNI
    private static native void onStateChanged(State newState);

    @JNI
    public AudioRoute getCurrentAudioRoute() {
        Connection[] connections = getAllConnectionsArray();
        if (connections.length == 0) {
            return AudioRoute.Unselected;
        }
        return connections[0].getConnectionAudioRoute();
    }

    // Null when no connection exists; otherwise the first connection's audio state.
    public CallAudioState getCallAudioState() {
        Connection[] connections = getAllConnectionsArray();
        if (connections.length == 0) {
            return null;
        }
        return connections[0].getCallAudioState();
    }

    // Only the first connection is changed; with none the request is logged and dropped.
    public void setRoute(AudioRoute newRoute) {
        Connection[] connections = getAllConnectionsArray();
        if (connections.length == 0) {
            LOG.warning("No connection available, cannot set audio route!");
            return;
        }
        if (connections.length > 1) {
            LOG.warning("More than one connection available, setting audio route for the first one only!");
        }
        connections[0].setAudioRoute(newRoute);
    }

    @JNI
    public Connection[] getAllConnectionsArray() {
        ConnectionService instance = getInstance();
        if (instance == null) {
            return new Connection[0];
        }
        return instance.getAllConnections().toArray(new Connection[0]);
    }

    @JNI
    public Connection connectionForCall(CallEvent callEvent) {
        final long eId = callEvent.getEventId();
        for (android.telecom.Connection connection : getAllConnections()) {
            Connection c = (Connection) connection;
            if (c.getCallEvent().getEventId() == eId) {
                return c;
            }
        }
        return null;
    }

    @JNI
    public int getConnectionCount() {
        return getAllConnections().size();
    }

    @Override
    public void onCreateConnectionComplete(android.telecom.Connection connection) {
        if (!(connection instanceof Connection)) {
            LOG.fail("Connection is not an instance of Connection!");
            return;
        }

        AndroidUtil.handler.postDelayed(() -> onConnectionCreated((Connection) connection), 100);
    }

    public boolean hasAnyConnection() {
        return getConnectionCount() > 0;
    }

    // Only bestEffort mode is capped, and there the cap is one connection.
    public boolean hasMaximumSelfManagedConnections() {
        return "bestEffort".equals(Instance.preferences.callIntegrationMode.get()) && hasAnyConnection();
    }

    @JNI
    public Conference[] getAllConferencesArray() {
        if (getInstance() == null) {
            return new Conference[0];
        }
        Collection<android.telecom.Conference> all = getAllConferences();
        return all.toArray(new Conference[all.size()]);
    }

    // An OEM result of CI_UNSUPPORTED wins over the integration mode; every other result falls
    // through to canReportCall.
    public static boolean shouldReportCall() {
        // An unsupported result disables reporting whatever the integration mode.
        switch (OEMUtil.considerCISupportNow()) {
            case OEMUtil.CI_UNSUPPORTED:
                return false;
        }
        return canReportCall(Instance.preferences.callIntegrationMode.get());
    }

    // In bestEffort mode a live instance blocks reporting while it holds any connection; without
    // an instance any state other than Idle or Error blocks it. Example: bestEffort, no instance,
    // state ReportingCall gives false. Every other mode always allows reporting.
    private static boolean canReportCall(String callIntegrationMode) {
        switch (callIntegrationMode) {
            case "bestEffort":
                ConnectionService instance = ConnectionService.getInstance();
                // Only 1 connection is allowed in self managed mode.
                boolean hasActiveCall = instance != null ? instance.hasMaximumSelfManagedConnections() : ConnectionService.getState() != ConnectionService.State.Idle && ConnectionService.getState() != ConnectionService.State.Error;
                if (hasActiveCall) {
                    LOG.debug("Self managed mode can report only 1 call at a time.");
                }
                return !hasActiveCall;
            default:
                return true;
        }
    }

    @JNI
    public static void reportCall(final CallEvent callEvent) {
        LOG.info("Asked to report call %s", callEvent.getEventId());
        Uri remoteUserUri = TelecomUtil.getCompatibleRemoteUserUri(callEvent.getRemoteUser());
        if (remoteUserUri == null) {
            return;
        }

        // Establish an elevation window.
        ElevationStateManager.getInstance().start();

        if (TelecomUtil.isEmergencyNumber(remoteUserUri)) {
            LOG.warning("Emergency call detected, abort call reporting to telecom subsystem.");
            return;
        }
        if (!shouldReportCall()) {
            return;
        }

        if (callEvent.transients.containsKey(TRANSIENT_CALL_PLACED_FROM_OUTSIDE)) {
            // Suppress reporting this call via Telecom subsystem if we initiated the call from
            // inside ConnectionService: we were picked by the Telecom subsystem and so we know
            // that it is managing this particular call.
            LOG.debug("Event created from ConnectionService, no need to announce it.");
            return;
        }
        if (callEvent.transients.containsKey(TRANSIENT_CALL_ANNOUNCED)) {
            LOG.fail("Event already announced!");
            return;
        }

        Context ctx = AndroidUtil.getContext();
        // The phone account is the one that applies to the current integration mode; without it
        // the call cannot be announced.
        Optional<PhoneAccountHandle> phoneAccountHandle = TelecomUtil.findApplicablePhoneAccountHandle(ctx)
                .map(TelecomUtil.PhoneAccountHandleInfo::getPhoneAccountHandle);
        if (!phoneAccountHandle.isPresent()) {
            LOG.debug("Can't announce call, AccountHandle for integration mode %s not found!", Instance.preferences.callIntegrationMode.get());
            return;
        }
        // Direction 1 is incoming
        if (callEvent.getDirection() == Event.Direction.INCOMING ? !TelecomUtil.canAddIncomingCallWithHandle(ctx, phoneAccountHandle.get())
                : !TelecomUtil.canPlaceCallWithHandle(ctx, phoneAccountHandle.get())) {
            LOG.debug("Can't announce call without required permissions.");
            return;
        }

        // Marked and saved before Telecom is called, so a repeated request for the same event is
        // refused by the check above.
        callEvent.transients.put(TRANSIENT_CALL_ANNOUNCED, true);
        callEvent.save();


        Bundle extras = new Bundle();
        TelecomManager tm = AndroidUtil.getTelecomManager();
        LOG.debug("Reporting call.");
        // From any state other than Idle, including Error, the state and any running timeout are
        // left as they are.
        if (sInstanceState == State.Idle) {
            // Start waiting for the telecom subsystem to bind.
            updateState(State.ReportingCall);
        }
        // For outgoing calls the id travels inside EXTRA_OUTGOING_CALL_EXTRAS, which Telecom hands
        // back as the request extras that extractWaitingCall reads.
        if (callEvent.getDirection() == Event.Direction.INCOMING) {
            extras.putLong(EXTRA_CALL_EVENT_ID, callEvent.getEventId());
            extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, remoteUserUri);
            tm.addNewIncomingCall(phoneAccountHandle.get(), extras);
        } else {
            Bundle creationExtras = new Bundle();
            creationExtras.putLong(EXTRA_CALL_EVENT_ID, callEvent.getEventId());
            extras.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, creationExtras);
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandle.get());
            tm.placeCall(remoteUserUri, extras);
        }
    }

    // Three lookups in order: the event whose id is in the extras, then any call in a Trying or
    // Ringing state, then the platform's current incoming call event. Example: extras holding 42
    // return event 42 if it is among the calls. A request with no extras or no id returns empty at
    // once.
    private Optional<CallEvent> extractWaitingCall(ConnectionRequest request) {
        if (request.getExtras() == null) {
            return Optional.empty();
        }
        final long id = request.getExtras().getLong(EXTRA_CALL_EVENT_ID, -1);
        if (id == -1) {
            return Optional.empty();
        }
        // We were reported a call previously and now we were asked to create it.
        Optional<CallEvent> event = extractWaitingCall(id);
        if (event.isPresent()) {
            LOG.debug("CallEvent found by id.");
            return event;
        }

        // If that fails, at least we have that single waiting call, hopefully.
        event = extractSomeWaitingCall();
        if (event.isPresent()) {
            LOG.debug("CallEvent found by random change.");
            return event;
        }

        // If that fails, try to recover some state from Android's incoming call stuff.
        return Optional.ofNullable(AndroidUtil.getCurrentIncomingCallEvent());
    }

    // Searches the calls known to the conference registry for one with this event id.
    public static Optional<CallEvent> extractWaitingCall(long id) {
        return InstanceExt.Calls.Conferences.filterCall((call) -> (call.getEventId() == id));
    }

    // Returns a call in any of the four outgoing or incoming Trying and Ringing states, if there
    // is one.
    public static Optional<CallEvent> extractSomeWaitingCall() {
        return InstanceExt.Calls.Conferences.filterCallByState(
                EnumSet.of(
                        Call.State.Trying,
                        Call.State.Ringing,
                        Call.State.IncomingTrying,
                        Call.State.IncomingRinging));
    }

    // A set, so registering the same callback twice still calls it once per change; call order is
    // not defined.
    private final HashSet<AudioStateCallback> mAudioStateCallbacks = new HashSet<>();

    public interface AudioStateCallback {

        void onCallAudioStateChanged(CallAudioState audioState);
    }

    public void registerAudioStateCallback(AudioStateCallback callback) {
        LOG.info("Registering audio state callback " + callback);
        mAudioStateCallbacks.add(callback);
    }

    public void unregisterAudioStateCallback(AudioStateCallback callback) {
        LOG.info("Unregistering audio state callback " + callback);
        mAudioStateCallbacks.remove(callback);
    }

    @Override
    public void onCallAudioStateChanged(CallAudioState state) {
        printRecordAudioAppOp();
        if (mAudioStateCallbacks.isEmpty()) {
            LOG.warning("No audio state callbacks registered!");
            return;
        }

        for (AudioStateCallback callback : mAudioStateCallbacks) {
            callback.onCallAudioStateChanged(state);
        }
    }
}
