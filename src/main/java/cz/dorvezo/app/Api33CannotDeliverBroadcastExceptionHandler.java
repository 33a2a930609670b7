package cz.dorvezo.app;

import android.os.Build;
import android.os.Looper;

import cz.dorvezo.ali.Log;

/**
 * Works around a system fault of Android 13 and later, where the system fails to hand a broadcast
 * to the app and then kills it with an uncaught
 * {@code android.app.RemoteServiceException$CannotDeliverBroadcastException} thrown on the main
 * thread. That exception is logged and the main looper is resumed; every other exception goes to
 * the handler that was there before.
 */
public final class Api33CannotDeliverBroadcastExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final Log LOG = new Log(Api33CannotDeliverBroadcastExceptionHandler.class);

    static final String EXCEPTION_NAME = "android.app.RemoteServiceException$CannotDeliverBroadcastException";

    private final Thread.UncaughtExceptionHandler mPrevious;

    private Api33CannotDeliverBroadcastExceptionHandler(Thread.UncaughtExceptionHandler previous) {
        mPrevious = previous;
    }

    /**
     * Installs the handler on the current thread (meant for the main thread) on API 33 and later;
     * does nothing below, or when it is installed already.
     */
    public static void attachToThread() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        final Thread thread = Thread.currentThread();
        final Thread.UncaughtExceptionHandler previous = thread.getUncaughtExceptionHandler();
        if (previous instanceof Api33CannotDeliverBroadcastExceptionHandler) {
            return;
        }
        thread.setUncaughtExceptionHandler(new Api33CannotDeliverBroadcastExceptionHandler(previous));
    }

    static boolean isCannotDeliverBroadcast(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (EXCEPTION_NAME.equals(t.getClass().getName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        if (isCannotDeliverBroadcast(e) && thread == Looper.getMainLooper().getThread()
                && Looper.myLooper() == Looper.getMainLooper()) {
            LOG.error("Ignoring a broadcast the system failed to deliver: %s", e);
            // The exception ended the looper's loop; this picks up its messages again. An
            // exception that ends this loop is handled the same way.
            try {
                Looper.loop();
            } catch (Throwable next) {
                uncaughtException(thread, next);
            }
            return;
        }
        if (mPrevious != null) {
            mPrevious.uncaughtException(thread, e);
        }
    }
}
