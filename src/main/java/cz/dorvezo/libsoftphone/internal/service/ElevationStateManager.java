package cz.dorvezo.libsoftphone.internal.service;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Elevation keeps the process running in the background for a while (a partial wake lock), so
 * that the engine can handle its messages while the screen is off. Work that must run elevated
 * waits while an elevation is being set up.
 * <p>
 * From API 31, background work may be started only while the app is visible or within a window
 * the system granted (e.g. while Telecom creates a connection); {@link #allowFor(Duration)} opens
 * such a window.
 */
public final class ElevationStateManager {
    private static final Log LOG = new Log(ElevationStateManager.class);

    /** How long one elevation lasts; it is renewed by calling {@link #start()} again. */
    static final long ELEVATION_DURATION_MS = 60_000;

    private static final String WAKE_LOCK_TAG = "dorvezo:elevation";

    private static final ElevationStateManager sInstance = new ElevationStateManager();

    public enum State {
        /** Not elevated. */
        Degraded,
        /** Elevation requested, not in place yet. */
        Elevating,
        /** Elevated. */
        Elevated,
        /** Elevation ending. */
        Degrading
    }

    private State mState = State.Degraded;
    /** {@link SystemClock#elapsedRealtime()} until which starting is allowed in the background. */
    private long mAllowedUntil = 0;
    private final List<Runnable> mPending = new ArrayList<>();
    private PowerManager.WakeLock mWakeLock;
    private final Runnable mDegradeRunnable = this::degrade;

    private ElevationStateManager() {
    }

    public static ElevationStateManager getInstance() {
        return sInstance;
    }

    public synchronized State getState() {
        return mState;
    }

    /**
     * Allows starting an elevation in the background for the given time from now. A longer
     * window already granted is kept.
     */
    public synchronized void allowFor(Duration duration) {
        long until = SystemClock.elapsedRealtime() + duration.toMillis();
        if (until > mAllowedUntil) {
            mAllowedUntil = until;
        }
        LOG.debug("Elevation allowed for %d ms", duration.toMillis());
    }

    /**
     * Whether an elevation may be started now: always below API 31, otherwise while the app is in
     * the foreground or within an allowed window.
     */
    public synchronized boolean canStart() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        if (SystemClock.elapsedRealtime() < mAllowedUntil) {
            return true;
        }
        return AndroidUtil.hasContext() && AndroidUtil.areWeInForeground();
    }

    /**
     * Starts an elevation, or renews the running one. The elevation is set up on the main thread;
     * until then the state is Elevating.
     */
    public synchronized void start() {
        switch (mState) {
            case Elevated:
                // Renew: the elevation lasts another full period from now.
                acquireWakeLock();
                scheduleDegrade();
                return;
            case Elevating:
                return;
            default:
                mState = State.Elevating;
                LOG.info("Elevating");
                AndroidUtil.handler.post(this::elevate);
        }
    }

    /**
     * Runs the work now, or once the elevation being set up is in place. Without an elevation in
     * progress the work runs at once, elevated or not.
     */
    public void runWhenElevated(Runnable runnable) {
        synchronized (this) {
            if (mState == State.Elevating) {
                mPending.add(runnable);
                return;
            }
        }
        runnable.run();
    }

    private void elevate() {
        final List<Runnable> pending;
        synchronized (this) {
            if (mState != State.Elevating) {
                return;
            }
            if (acquireWakeLock()) {
                mState = State.Elevated;
                scheduleDegrade();
                LOG.info("Elevated");
            } else {
                mState = State.Degraded;
                LOG.warning("Elevation failed");
            }
            pending = new ArrayList<>(mPending);
            mPending.clear();
        }
        // The waiting work runs whether or not the elevation succeeded.
        for (Runnable runnable : pending) {
            runnable.run();
        }
    }

    private void degrade() {
        synchronized (this) {
            if (mState != State.Elevated) {
                return;
            }
            mState = State.Degrading;
            LOG.info("Degrading");
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
            mState = State.Degraded;
        }
    }

    private void scheduleDegrade() {
        AndroidUtil.handler.removeCallbacks(mDegradeRunnable);
        AndroidUtil.handler.postDelayed(mDegradeRunnable, ELEVATION_DURATION_MS);
    }

    /**
     * Holds the wake lock for one elevation period (the timeout releases it even if the degrade
     * callback never runs).
     */
    private boolean acquireWakeLock() {
        try {
            if (mWakeLock == null) {
                PowerManager powerManager = (PowerManager) AndroidUtil.getContext().getSystemService(Context.POWER_SERVICE);
                if (powerManager == null) {
                    return false;
                }
                mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
                mWakeLock.setReferenceCounted(false);
            }
            mWakeLock.acquire(ELEVATION_DURATION_MS);
            return true;
        } catch (RuntimeException e) {
            // SecurityException without WAKE_LOCK, or no context yet.
            LOG.error("Cannot acquire elevation wake lock: %s", e.getMessage());
            return false;
        }
    }
}
