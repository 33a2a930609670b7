// Engine stand-in for cz.dorvezo.libsoftphone.Instance.Calls.Conferences (how the engine groups calls):
// every call is in one conference; the active conference has the audio and the others are held. Moves,
// splits and transfers work on CallRepository; a transfer ends this side's call as transferred.
package cz.dorvezo.stubs;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.ResolvedPeerAddress;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@Implements(Instance.Calls.Conferences.class)
public class ShadowInstanceConferences {
    /** A new, empty conference for the stream. */
    @Implementation
    protected static String generate(String stream) {
        return CallRepository.newConference(stream);
    }

    @Implementation
    protected static String get(CallEvent event) {
        CallRepository.CallState cs = CallRepository.live(event);
        return cs == null ? null : cs.conference;
    }

    @Implementation
    protected static String[] list(String stream) {
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, String> entry : CallRepository.conferenceStreams.entrySet())
            if (Objects.equals(entry.getValue(), stream))
                list.add(entry.getKey());
        return list.toArray(new String[0]);
    }

    @Implementation
    protected static String[] list() {
        return CallRepository.conferences.keySet().toArray(new String[0]);
    }

    @Implementation
    protected static String getActive() {
        return CallRepository.activeConference;
    }

    /** Null holds every call. */
    @Implementation
    protected static boolean setActive(String id) {
        if (id != null && !CallRepository.conferences.containsKey(id))
            return false;
        CallRepository.activate(id);
        return true;
    }

    /** The calls of the conference; empty for an unknown one. */
    @Implementation
    protected static CallEvent[] getCalls(String conferenceId) {
        List<CallRepository.CallState> members = conferenceId == null ? null : CallRepository.conferences.get(conferenceId);
        if (members == null)
            return new CallEvent[0];
        CallEvent[] calls = new CallEvent[members.size()];
        for (int i = 0; i < calls.length; i++)
            calls[i] = members.get(i).call;
        return calls;
    }

    @Implementation
    protected static int count() {
        return CallRepository.conferences.size();
    }

    @Implementation
    protected static int getSize(String conferenceId) {
        return getCalls(conferenceId).length;
    }

    @Implementation
    protected static boolean move(CallEvent call, String destination) {
        return CallRepository.move(call, destination);
    }

    @Implementation
    protected static void split(CallEvent call, boolean heldState) {
        CallRepository.split(call, heldState);
    }

    /** The call is handed to the party of {@code referTo}; both calls of this side end. */
    @Implementation
    protected static void transfer(CallEvent call, CallEvent referTo) {
        attendedTransfer(call, referTo);
    }

    @Implementation
    protected static boolean attendedTransfer(CallEvent event, CallEvent referendum) {
        if (CallRepository.live(event) == null || CallRepository.live(referendum) == null || event == referendum)
            return false;
        RemoteUser target = referendum.getRemoteUser();
        if (!CallRepository.transfer(event, target == null ? null : target.getTransportUri()))
            return false;
        CallRepository.hangup(referendum);
        return true;
    }

    /** A call not answered yet is forwarded; an established one is transferred. */
    @Implementation
    protected static void forward(CallEvent transfereeCall, ResolvedPeerAddress referTo) {
        CallRepository.CallState cs = CallRepository.live(transfereeCall);
        if (cs == null || referTo == null)
            return;
        if (CallRepository.isIncomingUnanswered(cs.state))
            CallRepository.reject(transfereeCall, referTo.toString());
        else
            CallRepository.transfer(transfereeCall, referTo.toString());
    }

    @Implementation
    protected static CallEvent acceptOfferedTransfer(CallEvent event, Call.DesiredMedia media) {
        return CallRepository.acceptOfferedTransfer(event, media);
    }

    @Implementation
    protected static boolean rejectOfferedTransfer(CallEvent event) {
        CallRepository.CallState cs = CallRepository.live(event);
        if (cs == null || cs.offeredTransfer == null)
            return false;
        cs.offeredTransfer = null;
        return true;
    }
}
