/*
 * Tests the result bit masks of call events and the getters built on them: the transfer and
 * forward checks, the target parties they expose, duration parsing, recording protection and video
 * flags. Each test builds a call with the call helper, sets a result and attributes, then reads
 * them back.
 */
package cz.dorvezo.libsoftphone.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallEventTest {

    /**
     * Builds a call to a fixed SIP party and stores the given result, which may combine several
     * bits with |.
     */
    private static CallEvent call(int result) {
        CallEvent call = new CallEvent(new StreamParty("sip:bob@example.com").toRemoteUser());
        call.setResult(result);
        return call;
    }

    @Test
    public void incomingAndOutgoingResultMasksDoNotOverlap() {
        // INCOMING and OUTGOING share no bit and both lie inside ALL, so masking for one direction
        // never matches the other.
        assertEquals(0, CallEvent.Result.INCOMING & CallEvent.Result.OUTGOING);
        assertEquals(CallEvent.Result.INCOMING | CallEvent.Result.OUTGOING,
                (CallEvent.Result.INCOMING | CallEvent.Result.OUTGOING) & CallEvent.Result.ALL);
        // SUCCESSFUL contains every bit of ANSWERED and none of MISSED.
        assertEquals(CallEvent.Result.ANSWERED, CallEvent.Result.SUCCESSFUL & CallEvent.Result.ANSWERED);
        assertEquals(0, CallEvent.Result.SUCCESSFUL & CallEvent.Result.MISSED);
    }

    @Test
    public void transferredIsABitTestThatHoldsAlongsideOtherResults() {
        // wasTransferred tests a single bit, so ANSWERED|TRANSFERRED still counts. wasForwarded
        // works the same way with FORWARDED.
        assertTrue(call(CallEvent.Result.ANSWERED | CallEvent.Result.TRANSFERRED).wasTransferred());
        // For a combined result, toString joins each bit's name with | inside parentheses.
        assertEquals("(" + CallEvent.Result.toString(CallEvent.Result.ANSWERED) + "|"
                + CallEvent.Result.toString(CallEvent.Result.TRANSFERRED) + ")",
                CallEvent.Result.toString(CallEvent.Result.ANSWERED | CallEvent.Result.TRANSFERRED));
        assertFalse(call(CallEvent.Result.ANSWERED).wasTransferred());
        assertTrue(call(CallEvent.Result.REJECTED | CallEvent.Result.FORWARDED).wasForwarded());
        assertFalse(call(CallEvent.Result.REJECTED).wasForwarded());
    }

    @Test
    public void transferredToPartyNeedsTheResultBitAndATarget() {
        // The TRANSFERRED_TO attribute alone is not enough: without the TRANSFERRED bit the party
        // getter returns null.
        CallEvent withoutBit = call(CallEvent.Result.ANSWERED);
        withoutBit.setAttribute(CallEvent.Attributes.TRANSFERRED_TO, "sip:carol@example.com");
        assertNull(withoutBit.getTransferredToParty());

        CallEvent withoutTarget = call(CallEvent.Result.TRANSFERRED);
        // An empty target also gives null, even when the bit is set.
        withoutTarget.setAttribute(CallEvent.Attributes.TRANSFERRED_TO, "");
        assertNull(withoutTarget.getTransferredToParty());

        CallEvent transferred = call(CallEvent.Result.TRANSFERRED);
        transferred.setAttribute(CallEvent.Attributes.TRANSFERRED_TO, "sip:carol@example.com");
        // The returned party keeps the attribute's URI as its transport URI.
        assertEquals("sip:carol@example.com", transferred.getTransferredToParty().getCurrentOriginalTransportUri());
    }

    @Test
    public void forwardedToPartyNeedsTheResultBitAndATarget() {
        CallEvent withoutBit = call(CallEvent.Result.REJECTED);
        withoutBit.setAttribute(CallEvent.Attributes.FORWARDED_TO, "sip:voicemail@example.com");
        assertNull(withoutBit.getForwardedToParty());

        CallEvent forwarded = call(CallEvent.Result.FORWARDED);
        forwarded.setAttribute(CallEvent.Attributes.FORWARDED_TO, "sip:voicemail@example.com");
        assertEquals("sip:voicemail@example.com", forwarded.getForwardedToParty().getCurrentOriginalTransportUri());
    }

    @Test
    public void durationIsZeroWhenAbsentOrNotANumber() {
        CallEvent call = call(CallEvent.Result.ANSWERED);
        assertEquals(0, call.getDuration(), 0);
        // A value that is not a number reads as 0, just as a missing one does. setDuration stores
        // a value that reads back exactly.
        call.setAttribute(CallEvent.Attributes.CALL_DURATION, "long");
        assertEquals(0, call.getDuration(), 0);
        call.setDuration(12.5);
        assertEquals(12.5, call.getDuration(), 0);
    }

    @Test
    public void recordingCanBeProtectedOnlyWhenThereIsOne() {
        CallEvent call = call(CallEvent.Result.ANSWERED);
        // With no RECORDING attribute the protection flag is not kept, so it still reads false.
        call.setRecordingProtected(true);
        assertFalse(call.hasRecordingProtected());

        call.setAttribute(CallEvent.Attributes.RECORDING, "/tmp/call.wav");
        call.setRecordingProtected(true);
        assertTrue(call.hasRecordingProtected());
        call.setRecordingProtected(false);
        assertFalse(call.hasRecordingProtected());
    }

    @Test
    public void videoFlagsAreStoredAsOneOrZero() {
        CallEvent call = call(CallEvent.Result.ANSWERED);
        // The first argument is incoming video and the second outgoing, stored as the strings "1"
        // and "0".
        call.setVideoEnabled(true, false);
        assertEquals("1", call.getAttribute(CallEvent.Attributes.INCOMING_VIDEO));
        assertEquals("0", call.getAttribute(CallEvent.Attributes.OUTGOING_VIDEO));
    }
}
