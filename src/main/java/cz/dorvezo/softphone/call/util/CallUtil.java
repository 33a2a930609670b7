package cz.dorvezo.softphone.call.util;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.StreamAvailability;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;

import android.text.TextUtils;

import java.io.InputStream;

/**
 * Helpers for the app's calls.
 */
public final class CallUtil {
    private static final Log LOG = new Log(CallUtil.class);

    private CallUtil() {
    }

    /**
     * Makes the calls that are put on hold for a GSM call hear the message instead of silence: the
     * message is played to them in place of the microphone until the simulated microphone is
     * turned off again (when the GSM call ends). The caller then puts the calls on hold.
     *
     * @param message the recording, read by the engine
     */
    public static void putOnHoldWithGsmInterruptionMessage(InputStream message) {
        LOG.info("Playing the GSM interruption message to the held calls");
        Instance.Calls.setSimulatedMicrophone(message, true);
    }

    /** True when the call is in a conference of more than one call. */
    public static boolean isConference(CallEvent call) {
        return call != null && Instance.Calls.Conferences.getSize(call) > 1;
    }

    /** True when an outgoing call that is not yet answered already receives media (ringback, video). */
    public static boolean isEarlyMediaAvailable(CallEvent call) {
        if (call == null) {
            return false;
        }
        final Call.State state = Instance.Calls.getState(call);
        if (state != Call.State.Trying && state != Call.State.Ringing) {
            return false;
        }
        final StreamAvailability video = Instance.Calls.isVideoAvailable(call);
        return video != null && video.incoming;
    }

    /** True while the engine still holds the call. */
    public static boolean isCallInRepository(CallEvent call) {
        if (call == null) {
            return false;
        }
        final CallEvent[] active = Instance.Calls.getActive();
        if (active == null) {
            return false;
        }
        for (CallEvent c : active) {
            if (call.isSameAs(c)) {
                return true;
            }
        }
        return false;
    }

    /** The display name of the party, or its number (the user part of its URI) when it has none. */
    public static String getUserName(RemoteUser remoteUser) {
        if (remoteUser == null) {
            return "";
        }
        final String name = remoteUser.getDisplayName();
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        final String uri = remoteUser.getTransportUri();
        if (TextUtils.isEmpty(uri)) {
            return "";
        }
        final int colon = uri.indexOf(':');
        final int at = uri.indexOf('@');
        return uri.substring(colon + 1, at > colon ? at : uri.length());
    }

    /** Number of conferences (a single call counts as one) that still have a non-terminal call. */
    public static int getGroupsWithNonTerminalCallsCount() {
        final String[] conferences = Instance.Calls.Conferences.list();
        if (conferences == null) {
            return 0;
        }
        int count = 0;
        for (String conference : conferences) {
            final CallEvent[] calls = Instance.Calls.Conferences.getCalls(conference);
            if (calls == null) {
                continue;
            }
            for (CallEvent call : calls) {
                if (!isTerminal(Instance.Calls.getState(call))) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    private static boolean isTerminal(Call.State state) {
        return state == null || state == Call.State.Terminated || Call.State.isFailed(state);
    }

    /** Hangs up every SIP call, giving the reason to the engine. */
    public static void terminateAllSipCalls(String reason) {
        final CallEvent[] active = Instance.Calls.getActive();
        if (active == null) {
            return;
        }
        LOG.info("Terminating %d calls: %s", active.length, reason);
        for (CallEvent call : active) {
            Instance.Calls.hangup(call, reason);
        }
    }
}
