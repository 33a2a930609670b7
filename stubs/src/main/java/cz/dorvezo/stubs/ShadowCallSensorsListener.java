// Engine stand-in for cz.dorvezo.libsoftphone.internal.CallSensorsListener (the in-call sensors): the
// face-down reports the engine gets are kept for tests; the stand-in does nothing with them.
package cz.dorvezo.stubs;

import cz.dorvezo.libsoftphone.internal.CallSensorsListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(CallSensorsListener.class)
public class ShadowCallSensorsListener {
    private static Boolean faceDown;

    @Resetter
    public static void reset() {
        faceDown = null;
    }

    /** The last orientation reported: true face down, false other, null none yet. */
    public static Boolean getLastFaceDown() {
        return faceDown;
    }

    @Implementation
    protected void onDisplayOrientationChanged(boolean isDown) {
        faceDown = isDown;
    }
}
