// Engine stand-in for cz.dorvezo.libsoftphone.event.MessageEvent.Result (the engine's names of message
// results): toString(int), one name a result, "(a|b)" for a mask and "invalid(n)" beyond ALL.
package cz.dorvezo.stubs;

import cz.dorvezo.libsoftphone.event.MessageEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(MessageEvent.Result.class)
public class ShadowMessageEventResult {
    @Implementation
    protected static String toString(int value) {
        switch (value) {
            case MessageEvent.Result.UNKNOWN: return "unknown";
            case MessageEvent.Result.INITIAL: return "initial";
            case MessageEvent.Result.SENDING: return "sending";
            case MessageEvent.Result.SEND_FAILED: return "sendFailed";
            case MessageEvent.Result.SEND_SUCCESSFUL: return "sendSuccessful";
            default: break;
        }
        if (value < 0 || (value & ~MessageEvent.Result.ALL) != 0)
            return "invalid(" + value + ")";
        List<String> parts = new ArrayList<>();
        for (int bit = 1; bit <= MessageEvent.Result.SEND_SUCCESSFUL; bit <<= 1)
            if ((value & bit) != 0)
                parts.add(toString(bit));
        return "(" + String.join("|", parts) + ")";
    }
}
