// Engine stand-in for cz.dorvezo.libsoftphone.Instance.Playback (the engine's audio player): nothing is
// heard; a WAV file's length comes from its header, and the position runs on the clock Robolectric
// moves (times the speed) until the end, where playback stops unless it loops. Other audio plays until
// stopped, with no known length.
package cz.dorvezo.stubs;

import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import cz.dorvezo.libsoftphone.Instance;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.InputStream;

@Implements(Instance.Playback.class)
public class ShadowInstancePlayback {
    private static boolean playing;
    private static boolean paused;
    private static boolean loop;
    /** Length in milliseconds; null when unknown. */
    private static Integer duration;
    /** Position when the clock last started, and when that was. */
    private static long offset;
    private static long startedAt;
    private static int speed = 100;

    @Resetter
    public static void reset() {
        playing = false;
        paused = false;
        loop = false;
        duration = null;
        offset = 0;
        startedAt = 0;
        speed = 100;
    }

    private static long position() {
        long position = paused ? offset : offset + (SystemClock.uptimeMillis() - startedAt) * speed / 100;
        if (duration != null && duration > 0)
            return loop ? position % duration : Math.min(position, duration);
        return position;
    }

    private static boolean begin(Integer length, boolean looping) {
        playing = true;
        paused = false;
        loop = looping;
        duration = length;
        offset = 0;
        startedAt = SystemClock.uptimeMillis();
        return true;
    }

    /** The length of the audio behind a file descriptor; null when it cannot be read. */
    private static Integer durationOf(Integer fileDescriptor) {
        if (fileDescriptor == null)
            return null;
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(ParcelFileDescriptor.adoptFd(fileDescriptor))) {
            return Wav.durationMillis(in);
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    @Implementation
    protected static boolean start(InputStream audioFile, boolean loop) {
        if (audioFile == null)
            return false;
        return begin(Wav.durationMillis(audioFile), loop);
    }

    @Implementation
    protected static boolean start(Integer audioFile, boolean loop) {
        if (audioFile == null)
            return false;
        return begin(durationOf(audioFile), loop);
    }

    @Implementation
    protected static void stop() {
        playing = false;
        paused = false;
    }

    @Implementation
    protected static int getDuration() {
        return duration == null ? 0 : duration;
    }

    @Implementation
    protected static Integer getDuration(InputStream audioFile) {
        return Wav.durationMillis(audioFile);
    }

    @Implementation
    protected static Integer getDuration(Integer fileDescriptor) {
        return durationOf(fileDescriptor);
    }

    @Implementation
    protected static int getPosition() {
        return isPlaying() || paused ? (int) position() : 0;
    }

    @Implementation
    protected static void pause() {
        if (isPlaying()) {
            offset = position();
            paused = true;
        }
    }

    @Implementation
    protected static void resume() {
        if (playing && paused) {
            paused = false;
            startedAt = SystemClock.uptimeMillis();
        }
    }

    /** False while paused, and once a playback that does not loop has reached its end. */
    @Implementation
    protected static boolean isPlaying() {
        if (playing && !paused && !loop && duration != null && position() >= duration)
            playing = false;
        return playing && !paused;
    }

    @Implementation
    protected static void seek(int pos) {
        if (!playing)
            return;
        offset = Math.max(0, duration == null ? pos : Math.min(pos, duration));
        startedAt = SystemClock.uptimeMillis();
    }

    @Implementation
    protected static void setSpeed(int speedPercent) {
        if (speedPercent <= 0)
            return;
        if (playing && !paused) {
            offset = position();
            startedAt = SystemClock.uptimeMillis();
        }
        speed = speedPercent;
    }
}
