package cz.dorvezo.libsoftphone.support.lifecycle.listeners;

import android.app.Activity;
import android.app.Service;
import android.os.Bundle;

import java.util.Locale;

/**
 * Each lifecycle callback is its own single-method interface, so a listener implements only what
 * it needs. An implementation dispatches only the callbacks it handles and ignores the rest.
 */
public interface LifecycleListeners {

    /**
     * All the registered callbacks must implement this interface.
     */
    interface Any {}

    interface OnProcessBecomeActive extends Any {
        void onProcessBecomeActive();
    }

    interface OnProcessBecomeInactive extends Any {
        void onProcessBecomeInactive();
    }

    interface OnProcessBecomeBackground extends Any {
        void onProcessBecomeBackground();
    }

    interface OnActivityCreated extends Any {
        void onActivityCreated(Activity activity, Bundle savedInstanceState);
    }

    interface OnActivityStarted extends Any {
        void onActivityStarted(Activity activity);
    }

    interface OnActivityResumed extends Any {
        void onActivityResumed(Activity activity);
    }

    interface OnActivityPaused extends Any {
        void onActivityPaused(Activity activity);
    }

    interface OnActivityStopped extends Any {
        void onActivityStopped(Activity activity);
    }

    interface OnActivitySaveInstanceState extends Any {
        void onActivitySaveInstanceState(Activity activity, Bundle outState);
    }

    interface OnActivityDestroyed extends Any {
        void onActivityDestroyed(Activity activity);
    }

    interface OnServiceCreated extends Any {
        void onServiceCreated(Service service);
    }

    interface OnServiceStarted extends Any {
        void onServiceStarted(Service service);
    }

    interface OnServiceBound extends Any {
        void onServiceBound(Service service);
    }

    interface OnServiceDestroyed extends Any {
        void onServiceDestroyed(Service service);
    }


    /**
     * Registers a listener to listen on callbacks, you can register
     * any listener, but only for callbacks which can occur
     * in the moment, other callbacks will be ignored. For
     * example, if you register listener, which implements
     * {@link OnActivityCreated} and {@link OnServiceBound},
     * the only first one will be called until {@link #unregister(Any)}
     * is called.
     *
     * @param listener a listener you want to register
     */
    void register(Any listener);

    /**
     * Unregister the listener, removing from all possible sets of listeners.
     *
     * @param listener listener to unregister
     */
    void unregister(Any listener);

    /**
     * Returns true if some listener is already registered for some
     * of callbacks.
     */
    boolean isAlreadyRegistered(Any listener);


    /**
     * Exception which signals that a provided listener is already registered.
     */
    class AlreadyRegisteredException extends IllegalStateException {
        /**
         * Locale.ROOT keeps the message independent of the device locale. %H adds the hex hash
         * code so two instances of the same class can be told apart.
         */
        public AlreadyRegisteredException(Any listener) {
            super(String.format(Locale.ROOT, "Listener %s(%H) is already registered", listener.getClass().getSimpleName(), listener));
        }
    }
}
