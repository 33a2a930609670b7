package cz.dorvezo.libsoftphone.support;

import android.os.Handler;
import android.os.Looper;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;

/**
 * Terminates the engine: asks it to terminate, waits on the main looper until it reports that it
 * has (at most {@link #TIMEOUT_MS}), then calls {@link #onTerminated()} once. Cancelling before
 * then respawns the engine and {@link #onTerminated()} is not called.
 */
public abstract class TerminateTask {
    private static final Log LOG = new Log(TerminateTask.class);

    static final long POLL_MS = 100;
    static final long TIMEOUT_MS = 5000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mPoll = this::poll;
    private boolean mRunning;
    private long mDeadline;

    public void execute() {
        if (mRunning) {
            return;
        }
        mRunning = true;
        mDeadline = System.currentTimeMillis() + TIMEOUT_MS;
        LOG.info("Terminating the engine");
        Instance.State.terminate();
        mHandler.post(mPoll);
    }

    public void cancel() {
        if (!mRunning) {
            return;
        }
        mRunning = false;
        mHandler.removeCallbacks(mPoll);
        LOG.info("Termination cancelled");
        Instance.State.respawn();
    }

    private void poll() {
        if (!mRunning) {
            return;
        }
        boolean timedOut = System.currentTimeMillis() >= mDeadline;
        if (Instance.State.isTerminated() || timedOut) {
            if (timedOut) {
                LOG.warning("The engine did not terminate in %d ms, going on", TIMEOUT_MS);
            }
            mRunning = false;
            onTerminated();
        } else {
            mHandler.postDelayed(mPoll, POLL_MS);
        }
    }

    /**
     * Called on the main thread once the engine has terminated.
     */
    protected abstract void onTerminated();
}
