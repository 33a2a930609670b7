/*
 * Engine stand-in (not the real engine): the engine's calls - each call's state, hold flags, media and
 * recording, the conferences the calls are in and which conference has the audio - kept in memory. The
 * shadows of Instance.Calls, Instance.Calls.Conferences, Instance.Security.ZRTP and the telecom classes
 * work on it, and it tells the observer (onCallStateChanged, onCallRepositoryChanged,
 * onCallHoldStateChanged, onMissedCalls, ...) what the engine would. It also keeps what the engine keeps
 * of calls in the settings: the number dialled last and the usage statistics. Nothing is sent anywhere: the
 * public methods let a test play the remote party (a call arrives, the callee answers, hangs up, ...).
 */
package cz.dorvezo.stubs;

import android.os.SystemClock;
import android.telecom.DisconnectCause;
import android.text.TextUtils;

import cz.dorvezo.ali.Json;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.content.NativeGuiAndroidSoftphoneAppInterface;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.ResponseStatusLine;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.telecom.Connection;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class CallRepository {
    /** What the engine knows of one call. */
    static final class CallState {
        final CallEvent call;
        Call.State state;
        /** The conference the call is in; null once the call has left the repository. */
        String conference;
        boolean localHold;
        boolean remoteHold;
        Call.DesiredMedia desiredMedia = Call.DesiredMedia.voiceOnly();
        /** Whether the remote side offers (incoming) or accepted (outgoing) video. */
        boolean remoteVideo;
        File recording;
        long recordingStartedAt;
        final StringBuilder dtmfDigits = new StringBuilder();
        String dtmfToDial = "";
        ResponseStatusLine statusLine;
        String offeredTransfer;
        double incomingEnergyPeriod = DEFAULT_ENERGY_PERIOD;
        double outgoingEnergyPeriod = DEFAULT_ENERGY_PERIOD;
        String zrtpCallerId;
        boolean sasDismissed;
        boolean sasVerified;
        boolean enrollmentDismissed;
        boolean enrollmentAccepted;
        Connection connection;

        CallState(CallEvent call) {
            this.call = call;
        }
    }

    static final double DEFAULT_ENERGY_PERIOD = 0.1;

    /** Every call the engine has handled, by event id; kept after the call left the repository. */
    static final Map<Long, CallState> calls = new LinkedHashMap<>();
    /** Conference id -> its calls, in the order they were created. */
    static final Map<String, List<CallState>> conferences = new LinkedHashMap<>();
    /** Conference id -> the stream it was made for. */
    static final Map<String, String> conferenceStreams = new LinkedHashMap<>();
    /** The conference that has the audio; the calls of the others are held. */
    static String activeConference;
    private static int nextConference = 1;
    /** The month that the usage statistics' "this month" figures are of; null before the first call counted. */
    private static YearMonth usageMonth;

    private CallRepository() {
    }

    static void reset() {
        calls.clear();
        conferences.clear();
        conferenceStreams.clear();
        activeConference = null;
        nextConference = 1;
        usageMonth = null;
    }

    // ------------------------------------------------------------------------------------------
    // Test helpers: the remote party's part
    // ------------------------------------------------------------------------------------------

    /** A voice call from {@code from} arrives on {@code account} and rings. */
    public static CallEvent incomingCall(String account, String from) {
        return incomingCall(account, from, false);
    }

    /**
     * A call from {@code from} arrives on {@code account} (offering video when {@code video}): it is
     * stored in the sender's stream, rings in a conference of its own, and the observer is told
     * (onNewEvent, onCallRepositoryChanged, onCallStateChanged IncomingRinging, onEventsChanged).
     */
    public static CallEvent incomingCall(String account, String from, boolean video) {
        StreamParty party = new StreamParty(from).match(account);
        CallEvent call = new CallEvent();
        call.setStream(EventStore.single(party, true));
        call.addRemoteUser(party.toRemoteUser());
        call.setDirection(Event.Direction.INCOMING);
        call.setAccount(account);
        call.setSender(from);
        EventStore.shadow(call).timestamp = EventStore.now();
        EventStore.store(call);
        CallState cs = new CallState(call);
        cs.state = Call.State.IncomingRinging;
        cs.remoteVideo = video;
        calls.put(call.getEventId(), cs);
        enter(cs, newConference(call.getStreamKey()));
        Notify.observer(o -> o.onNewEvent(call));
        Notify.observer(o -> o.onCallRepositoryChanged());
        Notify.observer(o -> o.onCallStateChanged(call, Call.State.IncomingRinging));
        EventStore.changed(Collections.singletonList(call), null, null);
        showCall(call);
        return call;
    }

    /** The engine asks the GUI to show a call that was placed or arrived (showCallWithId). */
    static void showCall(CallEvent call) {
        Notify.later(() -> {
            for (Object o : ShadowGroundwireApplication.getAppInterfaces())
                if (o instanceof NativeGuiAndroidSoftphoneAppInterface)
                    ((NativeGuiAndroidSoftphoneAppInterface) o).showCallWithId(call);
        });
    }

    /** The callee's phone rings (Trying -> Ringing). */
    public static void remoteRinging(CallEvent call) {
        CallState cs = live(call);
        if (cs != null && cs.state == Call.State.Trying)
            setState(cs, Call.State.Ringing);
    }

    /** The callee answers an outgoing call; video flows when the caller asked for it. */
    public static void remoteAnswered(CallEvent call) {
        CallState cs = live(call);
        if (cs == null || !isOutgoingUnanswered(cs.state))
            return;
        cs.remoteVideo = cs.desiredMedia.incomingVideo || cs.desiredMedia.outgoingVideo;
        call.setResult(CallEvent.Result.ANSWERED);
        established(cs);
    }

    /**
     * The remote side hangs up: a ringing incoming call becomes a missed one (onMissedCalls), an
     * outgoing one not answered yet an unanswered one.
     */
    public static void remoteHangup(CallEvent call) {
        CallState cs = live(call);
        if (cs == null || isTerminal(cs.state))
            return;
        if (isIncomingUnanswered(cs.state))
            end(cs, Call.State.Terminated, CallEvent.Result.MISSED, DisconnectCause.MISSED);
        else if (isOutgoingUnanswered(cs.state))
            end(cs, Call.State.Terminated, CallEvent.Result.UNANSWERED, DisconnectCause.REMOTE);
        else
            end(cs, Call.State.Terminated, -1, DisconnectCause.REMOTE);
    }

    /**
     * Another device of the account answers a call that rings here (the caller's INVITE is
     * cancelled "call completed elsewhere"): the call ends as answered elsewhere, not missed.
     */
    public static void answeredElsewhere(CallEvent call) {
        CallState cs = live(call);
        if (cs != null && isIncomingUnanswered(cs.state))
            end(cs, Call.State.Terminated, CallEvent.Result.ANSWERED_ELSEWHERE, DisconnectCause.ANSWERED_ELSEWHERE);
    }

    /** The callee is busy (486 Busy Here); the failed call stays in the repository until closed. */
    public static void remoteBusy(CallEvent call) {
        CallState cs = live(call);
        if (cs == null || !isOutgoingUnanswered(cs.state))
            return;
        cs.statusLine = new ResponseStatusLine(486, "Busy Here");
        end(cs, Call.State.Busy, CallEvent.Result.BUSY, DisconnectCause.BUSY);
    }

    /** The call fails with a SIP status; it stays in the repository until closed. */
    public static void remoteError(CallEvent call, int code, String reason) {
        CallState cs = live(call);
        if (cs == null || isTerminal(cs.state))
            return;
        cs.statusLine = new ResponseStatusLine(code, reason);
        end(cs, Call.State.Error, CallEvent.Result.ERROR, DisconnectCause.ERROR);
    }

    /** The remote side puts the call on hold or takes it off. */
    public static void remoteHold(CallEvent call, boolean held) {
        CallState cs = live(call);
        if (cs != null && cs.state == Call.State.Established)
            hold(cs, cs.localHold, held);
    }

    /** The remote side asks to transfer the call to {@code target} (onTransferOffered). */
    public static void offerTransfer(CallEvent call, String target) {
        CallState cs = live(call);
        if (cs == null || isTerminal(cs.state))
            return;
        cs.offeredTransfer = target;
        Notify.observer(o -> o.onTransferOffered(call));
    }

    // ------------------------------------------------------------------------------------------
    // State
    // ------------------------------------------------------------------------------------------

    static CallState state(CallEvent call) {
        return call == null ? null : calls.get(call.getEventId());
    }

    /** A call still in the repository. */
    static CallState live(CallEvent call) {
        CallState cs = state(call);
        return cs != null && cs.conference != null ? cs : null;
    }

    static boolean isTerminal(Call.State state) {
        return state == Call.State.Terminated || state == Call.State.Busy || state == Call.State.Error;
    }

    static boolean isIncomingUnanswered(Call.State state) {
        return state == Call.State.IncomingTrying || state == Call.State.IncomingRinging
                || state == Call.State.IncomingIgnored;
    }

    static boolean isOutgoingUnanswered(Call.State state) {
        return state == Call.State.Trying || state == Call.State.Ringing;
    }

    static long uptime() {
        return SystemClock.uptimeMillis();
    }

    /** The calls in the repository, conference by conference. */
    static List<CallState> inRepository() {
        List<CallState> list = new ArrayList<>();
        for (List<CallState> members : conferences.values())
            list.addAll(members);
        return list;
    }

    static void setState(CallState cs, Call.State state) {
        cs.state = state;
        Notify.observer(o -> o.onCallStateChanged(cs.call, state));
        updateConnection(cs);
        EngineLocation.update();
    }

    // ------------------------------------------------------------------------------------------
    // Conferences
    // ------------------------------------------------------------------------------------------

    static String newConference(String stream) {
        String id = "conference:" + nextConference++;
        conferences.put(id, new ArrayList<>());
        conferenceStreams.put(id, stream);
        return id;
    }

    static void enter(CallState cs, String conference) {
        cs.conference = conference;
        conferences.get(conference).add(cs);
    }

    /** Takes the call out of its conference; an emptied conference ends. */
    static void leave(CallState cs) {
        List<CallState> members = conferences.get(cs.conference);
        if (members != null) {
            members.remove(cs);
            if (members.isEmpty()) {
                conferences.remove(cs.conference);
                conferenceStreams.remove(cs.conference);
                if (cs.conference.equals(activeConference))
                    activeConference = null;
            }
        }
        cs.conference = null;
    }

    /** Gives the audio to one conference (none for null): its calls are taken off hold, all others held. */
    static void activate(String conference) {
        activeConference = conference;
        for (CallState cs : inRepository())
            if (cs.state == Call.State.Established)
                hold(cs, !Objects.equals(cs.conference, conference), cs.remoteHold);
    }

    static boolean move(CallEvent call, String destination) {
        CallState cs = live(call);
        if (cs == null || destination == null || !conferences.containsKey(destination))
            return false;
        if (!destination.equals(cs.conference)) {
            leave(cs);
            enter(cs, destination);
            Notify.observer(o -> o.onCallRepositoryChanged());
        }
        return true;
    }

    static void split(CallEvent call, boolean heldState) {
        CallState cs = live(call);
        if (cs == null)
            return;
        String conference = newConference(conferenceStreams.get(cs.conference));
        leave(cs);
        enter(cs, conference);
        if (heldState)
            hold(cs, cs.state == Call.State.Established, cs.remoteHold);
        else
            activate(conference);
        Notify.observer(o -> o.onCallRepositoryChanged());
    }

    // ------------------------------------------------------------------------------------------
    // What the user does
    // ------------------------------------------------------------------------------------------

    /**
     * Instance.Events.post of a call: it is placed (Trying) in a conference of its own that gets the audio, and
     * shown; the number dialled is stored as the last one (lastDialedUri).
     */
    static void placed(CallEvent call) {
        CallState cs = new CallState(call);
        cs.state = Call.State.Trying;
        Json dialAction = call.transients.get(Event.Transients.DIAL_ACTION);
        if (dialAction != null && String.valueOf(dialAction).contains("videoCall"))
            cs.desiredMedia = new Call.DesiredMedia(true, true);
        RemoteUser user = call.getRemoteUser();
        String uri = user == null ? null : user.getTransportUri();
        if (uri != null && uri.indexOf(',') >= 0)
            cs.dtmfToDial = uri.substring(uri.indexOf(',') + 1);
        if (!TextUtils.isEmpty(uri) && Instance.preferences != null)
            Instance.preferences.lastDialedUri.set(uri);
        ((ShadowCallEvent) EventStore.shadow(call)).result = CallEvent.Result.INITIATED;
        calls.put(call.getEventId(), cs);
        enter(cs, newConference(call.getStreamKey()));
        activate(cs.conference);
        Notify.observer(o -> o.onCallRepositoryChanged());
        Notify.observer(o -> o.onCallStateChanged(call, Call.State.Trying));
        showCall(call);
    }

    static boolean answer(CallEvent call, Call.DesiredMedia media) {
        CallState cs = live(call);
        if (cs == null || !isIncomingUnanswered(cs.state))
            return false;
        cs.desiredMedia = media != null ? media : Call.DesiredMedia.voiceOnly();
        call.setResult(CallEvent.Result.ACCEPTED);
        established(cs);
        return true;
    }

    static boolean answer(CallEvent call, Call.AnswerIntent intent) {
        CallState cs = live(call);
        boolean video = intent == Call.AnswerIntent.VideoBothWays || (cs != null && cs.remoteVideo);
        return answer(call, new Call.DesiredMedia(video, video));
    }

    private static void established(CallState cs) {
        cs.call.setVideoEnabled(cs.remoteVideo && cs.desiredMedia.incomingVideo,
                cs.remoteVideo && cs.desiredMedia.outgoingVideo);
        if (cs.call.getRemoteUser() != null)
            cs.call.setTimeEstablished(EventStore.now());
        setState(cs, Call.State.Established);
        activate(cs.conference);
        EventStore.save(cs.call);
    }

    /** The user ends the call: a ringing incoming call is rejected, an unanswered outgoing one canceled. */
    static boolean hangup(CallEvent call) {
        CallState cs = live(call);
        if (cs == null || isTerminal(cs.state))
            return false;
        if (isIncomingUnanswered(cs.state))
            return end(cs, Call.State.Terminated, CallEvent.Result.REJECTED, DisconnectCause.REJECTED);
        if (isOutgoingUnanswered(cs.state))
            return end(cs, Call.State.Terminated, CallEvent.Result.CANCELED, DisconnectCause.CANCELED);
        return end(cs, Call.State.Terminated, -1, DisconnectCause.LOCAL);
    }

    /** Rejects a call not answered yet; with a destination the caller is redirected there. */
    static boolean reject(CallEvent call, String destination) {
        CallState cs = live(call);
        if (cs == null || !isIncomingUnanswered(cs.state))
            return false;
        if (TextUtils.isEmpty(destination))
            return end(cs, Call.State.Terminated, CallEvent.Result.REJECTED, DisconnectCause.REJECTED);
        call.setAttribute(CallEvent.Attributes.FORWARDED_TO, destination);
        return end(cs, Call.State.Terminated, CallEvent.Result.FORWARDED, DisconnectCause.REJECTED);
    }

    static boolean ignore(CallEvent call) {
        CallState cs = live(call);
        if (cs == null || (cs.state != Call.State.IncomingRinging && cs.state != Call.State.IncomingTrying))
            return false;
        setState(cs, Call.State.IncomingIgnored);
        return true;
    }

    /** Holding a call holds it alone; taking it off hold gives its conference the audio. */
    static void setHeld(CallEvent call, boolean paused) {
        CallState cs = live(call);
        if (cs == null || cs.state != Call.State.Established)
            return;
        if (paused)
            hold(cs, true, cs.remoteHold);
        else
            activate(cs.conference);
    }

    static void hold(CallState cs, boolean local, boolean remote) {
        if (cs.localHold == local && cs.remoteHold == remote)
            return;
        cs.localHold = local;
        cs.remoteHold = remote;
        Call.HoldStates states = new Call.HoldStates(local, remote);
        Notify.observer(o -> o.onCallHoldStateChanged(cs.call, states));
        updateConnection(cs);
    }

    /**
     * Ends a call: its result ({@code result} < 0 keeps it) and duration are saved, the observer is
     * told, and a normally ended call leaves the repository (a failed one stays until closed).
     */
    static boolean end(CallState cs, Call.State finalState, int result, int disconnectCause) {
        if (isTerminal(cs.state))
            return false;
        boolean wasEstablished = cs.state == Call.State.Established;
        if (cs.recording != null)
            stopRecording(cs);
        if (result >= 0)
            cs.call.setResult(result);
        if (wasEstablished && cs.call.getRemoteUserCount() > 0 && cs.call.getTimeEstablished() != null)
            cs.call.setDuration((EventStore.nowMillis() - EventStore.millis(cs.call.getTimeEstablished())) / 1000.0);
        countUsage(wasEstablished ? (int) Math.round(cs.call.getDuration()) : 0);
        cs.state = finalState;
        cs.offeredTransfer = null;
        Notify.observer(o -> o.onCallStateChanged(cs.call, finalState));
        if (cs.connection != null) {
            Connection connection = cs.connection;
            cs.connection = null;
            connection.setDisconnected(new DisconnectCause(disconnectCause));
            ReflectionHelpers.callInstanceMethod(connection, "doDestroy");
        }
        EventStore.save(cs.call);
        if (finalState == Call.State.Terminated) {
            leave(cs);
            Notify.observer(o -> o.onCallRepositoryChanged());
        }
        if (result == CallEvent.Result.MISSED)
            Notify.observer(o -> o.onMissedCalls(new CallEvent[]{cs.call}));
        EngineLocation.update();
        return true;
    }

    /**
     * The usage statistics (GuiContext's counters): each call that ends counts once, with its talk time
     * (0 for one never answered), in the totals and this month's figures; in a new month, this month's figures move to the
     * previous month's (or, after a month without calls, those become 0) before the call is counted.
     */
    private static void countUsage(int seconds) {
        if (!(Instance.preferences instanceof GuiContext))
            return;
        GuiContext context = (GuiContext) Instance.preferences;
        YearMonth month = YearMonth.from(Instant.ofEpochMilli(EventStore.nowMillis()).atZone(ZoneId.systemDefault()));
        if (usageMonth != null && !usageMonth.equals(month)) {
            boolean previous = usageMonth.plusMonths(1).equals(month);
            context.prevMonthCallCount.set(previous ? context.thisMonthCallCount.get() : 0);
            context.prevMonthTalkTimeInSeconds.set(previous ? context.thisMonthTalkTimeInSeconds.get() : 0);
            context.thisMonthCallCount.set(0);
            context.thisMonthTalkTimeInSeconds.set(0);
        }
        usageMonth = month;
        context.totalCallCount.set(context.totalCallCount.get() + 1);
        context.thisMonthCallCount.set(context.thisMonthCallCount.get() + 1);
        context.totalTalkTimeInSeconds.set(context.totalTalkTimeInSeconds.get() + seconds);
        context.thisMonthTalkTimeInSeconds.set(context.thisMonthTalkTimeInSeconds.get() + seconds);
    }

    /** Takes a failed (or ended) call out of the repository. */
    static void close(CallEvent call) {
        CallState cs = live(call);
        if (cs == null || !isTerminal(cs.state))
            return;
        leave(cs);
        Notify.observer(o -> o.onCallRepositoryChanged());
    }

    /** The call is handed over to {@code target}; this side's call ends as transferred. */
    static boolean transfer(CallEvent call, String target) {
        CallState cs = live(call);
        if (cs == null || isTerminal(cs.state))
            return false;
        if (target != null)
            call.setAttribute(CallEvent.Attributes.TRANSFERRED_TO, target);
        end(cs, Call.State.Terminated, call.getResult() | CallEvent.Result.TRANSFERRED, DisconnectCause.LOCAL);
        Notify.observer(o -> o.onTransferResult(call, true));
        return true;
    }

    static CallEvent acceptOfferedTransfer(CallEvent call, Call.DesiredMedia media) {
        CallState cs = live(call);
        if (cs == null || cs.offeredTransfer == null)
            return null;
        String target = cs.offeredTransfer;
        StreamParty party = new StreamParty(target).match(call.getAccountId());
        CallEvent next = new CallEvent();
        next.setStream(EventStore.single(party, true));
        next.addRemoteUser(party.toRemoteUser());
        next.setAccount(call.getAccountId());
        next.setDirection(Event.Direction.OUTGOING);
        if (EventStore.post(next) != Instance.Events.PostResult.SUCCESS)
            return null;
        if (media != null)
            state(next).desiredMedia = media;
        call.setAttribute(CallEvent.Attributes.TRANSFERRED_TO, target);
        end(cs, Call.State.Terminated, call.getResult() | CallEvent.Result.TRANSFERRED, DisconnectCause.LOCAL);
        return next;
    }

    static boolean setRecording(CallEvent call, boolean flag) {
        CallState cs = live(call);
        if (cs == null || cs.state != Call.State.Established)
            return false;
        if (flag && cs.recording == null) {
            File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "recordings");
            File file = new File(folder, "call-" + call.getEventId() + ".wav");
            if (!Wav.create(file))
                return false;
            cs.recording = file;
            cs.recordingStartedAt = uptime();
            call.setAttribute(CallEvent.Attributes.RECORDING, file.getPath());
            EventStore.save(call);
        } else if (!flag && cs.recording != null) {
            stopRecording(cs);
            EventStore.save(call);
        }
        return true;
    }

    private static void stopRecording(CallState cs) {
        Wav.finish(cs.recording, uptime() - cs.recordingStartedAt);
        cs.recording = null;
    }

    /** A DTMF key pressed during a call is sent on the call that has the audio. */
    static void dtmf(char digit) {
        for (CallState cs : inRepository())
            if (cs.state == Call.State.Established && !cs.localHold) {
                cs.dtmfDigits.append(digit);
                return;
            }
    }

    // ------------------------------------------------------------------------------------------
    // Telecom
    // ------------------------------------------------------------------------------------------

    /** ConnectionService.onNewConnection: the system's connection now stands for its call. */
    static void connectionCreated(Connection connection) {
        CallState cs = state(ReflectionHelpers.getField(connection, "mCallEvent"));
        if (cs == null)
            return;
        cs.connection = connection;
        updateConnection(cs);
    }

    /** Tells the call's connection the call's state, as the engine does through the @JNI methods. */
    static void updateConnection(CallState cs) {
        Connection connection = cs.connection;
        if (connection == null || isTerminal(cs.state))
            return;
        switch (cs.state) {
            case Trying:
            case Ringing:
                connection.setDialing();
                break;
            case IncomingTrying:
            case IncomingRinging:
                connection.setRinging();
                break;
            case Established:
                if (cs.localHold)
                    connection.setOnHold();
                else
                    connection.enterInCallMode();
                break;
            default:
                break;
        }
    }

    /** The call of a telecom connection. */
    static CallEvent callOf(Connection connection) {
        return ReflectionHelpers.getField(connection, "mCallEvent");
    }
}
