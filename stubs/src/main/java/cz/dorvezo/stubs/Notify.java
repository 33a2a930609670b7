/*
 * Engine stand-in (not the real engine): how the stand-in tells the observer about a change. The real
 * engine calls the observer from its message loop on the main thread, after the call that caused the
 * change has returned; so does this class, by posting to the main looper (a Robolectric test runs the
 * posted callbacks with shadowOf(Looper.getMainLooper()).idle()).
 */
package cz.dorvezo.stubs;

import android.os.Handler;
import android.os.Looper;

import cz.dorvezo.libsoftphone.Observer;

import java.util.function.Consumer;

final class Notify {
    private Notify() {
    }

    /** Tells the observer installed at the time the callback runs, if any. */
    static void observer(Consumer<Observer> callback) {
        later(() -> {
            Observer observer = Engine.observer;
            if (observer != null)
                callback.accept(observer);
        });
    }

    /** Runs a per-request callback (download status, group-chat result, ...) from the message loop. */
    static void later(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
