/*
 * Tests how a message event's result maps to its initial, sending, sent and failed states.
 */
package cz.dorvezo.libsoftphone.event;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageEventTest {

    /**
     * Builds an empty message event carrying only the given result.
     */
    private static MessageEvent message(int result) {
        MessageEvent message = new MessageEvent();
        message.setResult(result);
        return message;
    }

    @Test
    public void unknownResultCountsAsInitial() {
        // UNKNOWN is treated as initial, the same as INITIAL itself.
        assertTrue(message(MessageEvent.Result.UNKNOWN).isInitial());
        assertTrue(message(MessageEvent.Result.INITIAL).isInitial());
        assertFalse(message(MessageEvent.Result.SENDING).isInitial());
    }

    @Test
    public void eachSendingStateMatchesItsOwnResultOnly() {
        assertTrue(message(MessageEvent.Result.SENDING).isSending());
        assertTrue(message(MessageEvent.Result.SEND_SUCCESSFUL).isSent());
        assertTrue(message(MessageEvent.Result.SEND_FAILED).isFailed());
        assertFalse(message(MessageEvent.Result.SEND_FAILED).isSent());
    }

    @Test
    public void aMaskedCombinationIsNoneOfTheStates() {
        // SENDING | SEND_FAILED matches none of the four checks. Each check needs the result to be
        // exactly its own value, not merely to contain its bit, unlike the call event's transfer
        // check.
        MessageEvent message = message(MessageEvent.Result.SENDING | MessageEvent.Result.SEND_FAILED);
        assertFalse(message.isSending());
        assertFalse(message.isSent());
        assertFalse(message.isFailed());
        assertFalse(message.isInitial());
    }
}
