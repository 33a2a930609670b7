package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioManager;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.data.AudioRoute;

/**
 * One way of routing call audio on top of {@link AudioManager}. Subclasses read and set the route;
 * this base reports changes to the {@link ApiListener}.
 */
public abstract class AudioRouteManagerApiBase {

    /**
     * Told when the route or the set of audio devices changes.
     */
    public interface ApiListener {
        void onAudioRouteChanged();

        void onAudioDevicesChanged();
    }

    private final AudioManager mAudioManager;
    private final ApiListener mListener;

    protected AudioRouteManagerApiBase(AudioManager audioManager, ApiListener listener) {
        mAudioManager = audioManager;
        mListener = listener;
    }

    protected final AudioManager getAudioManager() {
        return mAudioManager;
    }

    /** Reports a route change to the listener, if any. */
    protected final void notifyAudioRouteChanged() {
        if (mListener != null) {
            mListener.onAudioRouteChanged();
        }
    }

    /** Reports an added or removed audio device to the listener, if any. */
    protected final void notifyAudioDevicesChanged() {
        if (mListener != null) {
            mListener.onAudioDevicesChanged();
        }
    }

    /** The log of the implementation. */
    protected abstract Log log();

    /** The current route; {@link AudioRoute#Unselected} when none is chosen. */
    public abstract AudioRoute getRoute();

    /**
     * Moves call audio to the route. Unselected clears the choice.
     *
     * @param softAttempt true when the route is only a preference (e.g. an automatic choice),
     *                    false when the user asked for it
     */
    public abstract void setRoute(@NonNull AudioRoute audioRoute, boolean softAttempt);

    public abstract BluetoothWatchDetector getBluetoothWatchDetector();

    /** Starts routing: registers the listeners. */
    public void initialize() {
        registerListeners();
    }

    /** Stops routing: unregisters the listeners. */
    public void deinitialize() {
        unregisterListeners();
    }

    /** @return false when the listeners were already registered */
    public abstract boolean registerListeners();

    /** @return false when the listeners were not registered */
    public abstract boolean unregisterListeners();
}
