// Engine stand-in for cz.dorvezo.libsoftphone.Instance.Recording (the engine's microphone recorder): the
// output file gets silence as long as the recording ran (a WAV file), on the clock Robolectric moves.
package cz.dorvezo.stubs;

import android.os.SystemClock;

import cz.dorvezo.libsoftphone.Instance;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;

@Implements(Instance.Recording.class)
public class ShadowInstanceRecording {
    private static File output;
    private static long startedAt;
    private static int lastDuration;

    @Resetter
    public static void reset() {
        output = null;
        startedAt = 0;
        lastDuration = 0;
    }

    @Implementation
    protected static boolean start(File output, String flushFormat) {
        if (ShadowInstanceRecording.output != null || output == null || !Wav.create(output))
            return false;
        ShadowInstanceRecording.output = output;
        startedAt = SystemClock.uptimeMillis();
        lastDuration = 0;
        return true;
    }

    @Implementation
    protected static boolean isRecording() {
        return output != null;
    }

    @Implementation
    protected static void stop() {
        if (output == null)
            return;
        lastDuration = getDuration();
        Wav.finish(output, lastDuration);
        output = null;
    }

    /** Milliseconds recorded so far, or of the last recording. */
    @Implementation
    protected static int getDuration() {
        return output == null ? lastDuration : (int) (SystemClock.uptimeMillis() - startedAt);
    }
}
