// Engine stand-in for cz.dorvezo.libsoftphone.Instance.Calls (the engine's running calls): answer, reject,
// ignore, hang up, hold, DTMF, recording and the call's state over CallRepository, which tells the
// observer. No media flows: audio energy is silence, statistics are empty, no SIP header is kept.
// CallRepository's public methods simulate the remote side (incomingCall, remoteAnswered, ...).
package cz.dorvezo.stubs;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.NetworkStatus;
import cz.dorvezo.libsoftphone.data.ResponseStatusLine;
import cz.dorvezo.libsoftphone.data.StreamAvailability;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Each call method looks up the call's state in CallRepository and reads or changes it there.
 * Queries use state(), which the getState comment says also covers ended calls. Changes such as
 * setDesiredMedia and executeDtmfAndClear, and the isAlive check, go through live(). An event the
 * repository does not know gets a neutral answer: voice-only media, empty DTMF strings, not held,
 * not recording, and the default energy period. getActive and getNonTerminalCount both come from
 * the repository's calls whose state is not terminal. The only state this class keeps is the
 * simulated microphone stream, and reset clears it together with CallRepository.
 */
@Implements(Instance.Calls.class)
public class ShadowInstanceCalls {
    /** The stream given to setSimulatedMicrophone; null while the physical microphone is used. */
    private static InputStream simulatedMicrophone;

    @Resetter
    public static void reset() {
        CallRepository.reset();
        simulatedMicrophone = null;
    }

    @Implementation
    protected static boolean hangup(CallEvent event, String reason) {
        return CallRepository.hangup(event);
    }

    @Implementation
    protected static boolean rejectIncomingHere(CallEvent event, String reason) {
        return CallRepository.reject(event, null);
    }

    @Implementation
    protected static boolean rejectIncomingEverywhere(CallEvent event, String reason) {
        return CallRepository.reject(event, null);
    }

    /** With a destination the caller is redirected there (the call counts as forwarded). */
    @Implementation
    protected static boolean rejectIncoming(CallEvent event, String code, String reason, String destination) {
        return CallRepository.reject(event, destination);
    }

    @Implementation
    protected static boolean ignoreIncoming(CallEvent event) {
        return CallRepository.ignore(event);
    }

    @Implementation
    protected static Xml findSipHeader(CallEvent event, String header) {
        return null;
    }

    @Implementation
    protected static void setHeld(CallEvent event, boolean paused) {
        CallRepository.setHeld(event, paused);
    }

    @Implementation
    protected static boolean answerIncoming(CallEvent event, Call.DesiredMedia desiredMedia) {
        return CallRepository.answer(event, desiredMedia);
    }

    @Implementation
    protected static boolean answerIncoming(CallEvent event, Call.AnswerIntent answerIntent) {
        return CallRepository.answer(event, answerIntent);
    }

    @Implementation
    protected static boolean setDesiredMedia(CallEvent event, Call.DesiredMedia media) {
        CallRepository.CallState cs = CallRepository.live(event);
        if (cs == null || media == null || CallRepository.isTerminal(cs.state))
            return false;
        cs.desiredMedia = media;
        return true;
    }

    @Implementation
    protected static Call.DesiredMedia getDesiredMedia(CallEvent event) {
        CallRepository.CallState cs = CallRepository.state(event);
        return cs == null ? Call.DesiredMedia.voiceOnly() : cs.desiredMedia;
    }

    @Implementation
    protected static boolean offersIncomingVideo(CallEvent event) {
        CallRepository.CallState cs = CallRepository.state(event);
        return cs != null && cs.remoteVideo && cs.call.getDirection() == Event.Direction.INCOMING;
    }

    /** Video flows in a direction when the remote side offers it and this side wants it. */
    @Implementation
    protected static StreamAvailability isVideoAvailable(CallEvent event) {
        CallRepository.CallState cs = CallRepository.state(event);
        if (cs == null)
            return new StreamAvailability(false, false);
        return new StreamAvailability(cs.remoteVideo && cs.desiredMedia.incomingVideo,
                cs.remoteVideo && cs.desiredMedia.outgoingVideo);
    }

    /** The call's state, also after it ended; null for an event that never was a call of the engine. */
    @Implementation
    protected static Call.State getState(CallEvent event) {
        CallRepository.CallState cs = CallRepository.state(event);
        return cs == null ? null : cs.state;
    }

    /** The digits after a comma in the dialled address, not sent yet. */
    @Implementation
    protected static String getDtmfToDial(CallEvent event) {
        CallRepository.CallState cs = CallRepository.state(event);
        return cs == null ? "" : cs.dtmfToDial;
    }

    @Implementation
    protected static String getDtmfDigits(CallEvent event) {
        CallRepository.CallState cs = CallRepository.state(event);
        return cs == null ? "" : cs.dtmfDigits.toString();
    }

    @Implementation
    protected static void clearDtmfDigits(CallEvent event) {
        CallRepository.CallState cs = CallRepository.state(event);
        if (cs != null)
            cs.dtmfDigits.setLength(0);
    }

    /** Sends the digits still to dial. */
    @Implementation
    protected static void executeDtmfAndClear(CallEvent event, boolean flag) {
        CallRepository.CallState cs = CallRepository.live(event);
        if (cs != null && cs.state == Call.State.Established) {
            cs.dtmfDigits.append(cs.dtmfToDial);
            cs.dtmfToDial = "";
        }
    }

    /** The status of a failed call (486 Busy Here, ...); null otherwise. */
    @Implementation
    protected static ResponseStatusLine getInviteResponseStatusLine(CallEvent event) {
        CallRepository.CallState cs = CallRepository.state(event);
        return cs == null ? null : cs.statusLine;
    }

    @Implementation
    protected static NetworkStatus getNetworkStatus(CallEvent event) {
        return new NetworkStatus();
    }

    @Implementation
    protected static Call.Statistics getStatistics(CallEvent event) {
        return new Call.Statistics();
    }

    @Implementation
    protected static Call.HoldStates isHeld(CallEvent event) {
        CallRepository.CallState cs = CallRepository.state(event);
        return cs == null ? new Call.HoldStates(false, false) : new Call.HoldStates(cs.localHold, cs.remoteHold);
    }

    @Implementation
    protected static boolean isAlive(CallEvent event) {
        CallRepository.CallState cs = CallRepository.live(event);
        return cs != null && !CallRepository.isTerminal(cs.state);
    }

    @Implementation
    protected static boolean isCallWaitingForDtmfConfirmation(CallEvent event) {
        return false;
    }

    /** Records an established call into a WAV file, which becomes the call's recording attribute. */
    @Implementation
    protected static boolean setRecording(CallEvent event, boolean flag) {
        return CallRepository.setRecording(event, flag);
    }

    @Implementation
    protected static Call.RecordingStatus isRecording(CallEvent event) {
        CallRepository.CallState cs = CallRepository.state(event);
        return cs != null && cs.recording != null ? Call.RecordingStatus.Recording : Call.RecordingStatus.NotRecording;
    }

    @Implementation
    protected static Call.MediaStatus getMediaStatus(CallEvent event) {
        return new Call.MediaStatus();
    }

    @Implementation
    protected static void close(CallEvent event) {
        CallRepository.close(event);
    }

    /** The calls in the repository that have not ended. */
    @Implementation
    protected static CallEvent[] getActive() {
        List<CallEvent> list = new ArrayList<>();
        for (CallRepository.CallState cs : CallRepository.inRepository())
            if (!CallRepository.isTerminal(cs.state))
                list.add(cs.call);
        return list.toArray(new CallEvent[0]);
    }

    @Implementation
    protected static int getNonTerminalCount() {
        return getActive().length;
    }

    @Implementation
    protected static float getOutgoingAudioEnergy(CallEvent event) {
        return 0f;
    }

    @Implementation
    protected static float getIncomingAudioEnergy(CallEvent event) {
        return 0f;
    }

    @Implementation
    protected static double getDefaultIncomingAudioEnergyUpdatePeriodInSeconds(CallEvent event) {
        return CallRepository.DEFAULT_ENERGY_PERIOD;
    }

    @Implementation
    protected static double getDefaultOutgoingAudioEnergyUpdatePeriodInSeconds(CallEvent event) {
        return CallRepository.DEFAULT_ENERGY_PERIOD;
    }

    @Implementation
    protected static double getIncomingAudioEnergyUpdatePeriodInSeconds(CallEvent event) {
        CallRepository.CallState cs = CallRepository.state(event);
        return cs == null ? CallRepository.DEFAULT_ENERGY_PERIOD : cs.incomingEnergyPeriod;
    }

    @Implementation
    protected static double getOutgoingAudioEnergyUpdatePeriodInSeconds(CallEvent event) {
        CallRepository.CallState cs = CallRepository.state(event);
        return cs == null ? CallRepository.DEFAULT_ENERGY_PERIOD : cs.outgoingEnergyPeriod;
    }

    @Implementation
    protected static void setIncomingAudioEnergyUpdatePeriodInSeconds(CallEvent event, double seconds) {
        CallRepository.CallState cs = CallRepository.state(event);
        if (cs != null && seconds > 0)
            cs.incomingEnergyPeriod = seconds;
    }

    @Implementation
    protected static void setOutgoingAudioEnergyUpdatePeriodInSeconds(CallEvent event, double seconds) {
        CallRepository.CallState cs = CallRepository.state(event);
        if (cs != null && seconds > 0)
            cs.outgoingEnergyPeriod = seconds;
    }

    /** Sampling twice per update period. */
    @Implementation
    protected static int getRecommendedIncomingAudioEnergySamplingPeriodInMilliseconds(CallEvent event, double seconds) {
        return (int) Math.max(1, Math.round(seconds * 500));
    }

    @Implementation
    protected static int getRecommendedOutgoingAudioEnergySamplingPeriodInMilliseconds(CallEvent event, double seconds) {
        return getRecommendedIncomingAudioEnergySamplingPeriodInMilliseconds(event, seconds);
    }

    /** Any stream replaces the microphone; taking it away tells onSimulatedMicrophoneStopped. */
    @Implementation
    protected static void setSimulatedMicrophone(InputStream stream, boolean enabled) {
        boolean wasSimulated = simulatedMicrophone != null;
        simulatedMicrophone = stream;
        if (wasSimulated && stream == null)
            Notify.observer(o -> o.onSimulatedMicrophoneStopped());
    }

    @Implementation
    protected static boolean isSimulatedMicrophone() {
        return simulatedMicrophone != null;
    }
}
