// Engine stand-in for cz.dorvezo.libsoftphone.event.MessageEvent (a message of the engine's history): its
// result (initial, sending, sent, failed) and subtype (IM, SMS, MMS) kept in the shadow.
package cz.dorvezo.stubs;

import cz.dorvezo.libsoftphone.event.MessageEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MessageEvent.class)
public class ShadowMessageEvent extends ShadowEvent {
    int result = MessageEvent.Result.INITIAL;
    int subtype = MessageEvent.Subtype.UNKNOWN;

    @Override
    void copyTo(ShadowEvent copy) {
        ((ShadowMessageEvent) copy).subtype = subtype;
    }

    @Implementation
    protected void construct() {
        // The fields above are the new message's defaults.
    }

    @Implementation
    protected int getResult() {
        return result;
    }

    @Implementation
    protected int getSubtype() {
        return subtype;
    }

    @Implementation
    protected void setResult(int result) {
        this.result = result;
        touch();
    }
}
