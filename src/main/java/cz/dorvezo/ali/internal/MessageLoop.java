package cz.dorvezo.ali.internal;

import android.os.SystemClock;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.internal.service.ElevationStateManager;
import cz.dorvezo.libsoftphone.key.IncomingCallsMode;

/**
 * Posts itself on AndroidUtil.handler to run the native handleMessages. Native code calls
 * schedule, pause and resume.
 */
public final class MessageLoop implements Runnable {
    @JNI private static final Log LOG = new Log(MessageLoop.class);

    /** Uptime in milliseconds of the next dispatch, or {@code Long.MAX_VALUE} if none. */
    private long mTime = Long.MAX_VALUE;
    private boolean mIsPaused = true;
    private boolean mIsKeepAwake = false;

    @JNI
    public MessageLoop() {
        // Nothing
    }

    /**
     * Schedules message handling after given {@code delay} in milliseconds,
     * unless an earlier dispatch is already scheduled.
     */
    @JNI
    private void schedule(final long delay) {
        // Uses uptimeMillis because postAtTime works on the same clock.
        final long time = SystemClock.uptimeMillis() + delay;

        // A request later than the pending dispatch is dropped, since the earlier dispatch comes
        // first. An equal time still reposts.
        if (time > mTime) return;

        // The time is stored even while paused, so resume can dispatch it later.
        mTime = time;

        if (isPaused()) {
            LOG.info("Cannot schedule message loop when its not running.");
            return;
        }

        // Removes the pending post so the loop is not posted twice at different times.
        AndroidUtil.handler.removeCallbacks(this);
        scheduleDispatch();
    }

    /**
     * Posts this payload at {@code mTime} once elevated, starting the service
     * first when keep awake is required and the state is degraded.
     */
    private synchronized void scheduleDispatch() {
        final ElevationStateManager stateManager = ElevationStateManager.getInstance();

        if (mIsKeepAwake) {
            final ElevationStateManager.State state = stateManager.getState();
            final boolean isDegraded = state == ElevationStateManager.State.Degraded
                    || state == ElevationStateManager.State.Degrading;

            if (isDegraded && stateManager.canStart()) {
                stateManager.start();
            }
        }

        // mTime is read when the elevated callback runs, not when it is queued, so a later
        // earlier-time schedule is honoured.
        stateManager.runWhenElevated(() -> {
            AndroidUtil.handler.postAtTime(this, mTime);
        });
    }

    /**
     * Runnable implementation so you may feed this instance into handler.
     */
    @Override
    public void run() {
        // Reset before handling, so any schedule call made during handleMessages is accepted.
        mTime = Long.MAX_VALUE;
        handleMessages();
    }

    /**
     * Verifies and returns whether this payload is due or not.
     */
    @JNI
    private boolean isDue() {
        return mTime <= SystemClock.uptimeMillis();
    }

    @JNI
    private boolean isPaused() {
        return mIsPaused;
    }

    /**
     * Pauses the message loop, cancels pending dispatch and refreshes the
     * keep awake state.
     */
    @JNI
    private synchronized void pause() {
        if (isPaused()) {
            LOG.info("Cannot pause message loop when its not running.");
            return;
        }

        AndroidUtil.handler.removeCallbacks(this);

        log("Paused");

        // Keep awake is recomputed on the handler thread. Only the next scheduleDispatch uses the
        // new value.
        AndroidUtil.handler.post(() -> {
            mIsKeepAwake = Instance.preferences != null
                    && IncomingCallsMode.isAnyAccountKeepAwake();
        });

        mIsPaused = true;
    }

    /**
     * Resumes the message loop and dispatches if anything is scheduled.
     */
    @JNI
    private synchronized void resume() {
        if (!isPaused()) return;

        mIsPaused = false;

        log("Resuming");

        // Long.MAX_VALUE means nothing is pending, so nothing needs posting.
        if (mTime < Long.MAX_VALUE) {
            scheduleDispatch();
        }
    }

    // ********
    // natives
    // ********

    @JNI
    private native void handleMessages();

    @JNI
    private static native void log(String message);
}
