// Engine stand-in for cz.dorvezo.ali.internal.MessageLoop's natives (the engine's event pump on the
// main thread): handleMessages and log. The stand-in's work is posted straight to the main looper, so
// the pump has nothing queued to run; log lines go to the engine log (Instance.Log).
package cz.dorvezo.stubs;

import cz.dorvezo.ali.internal.MessageLoop;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MessageLoop.class)
public class ShadowMessageLoop {
    @Implementation
    protected void handleMessages() {
        // Nothing is queued in the stand-in's engine.
    }

    @Implementation
    protected static void log(String message) {
        ShadowInstanceLog.append("MessageLoop: " + message);
    }
}
