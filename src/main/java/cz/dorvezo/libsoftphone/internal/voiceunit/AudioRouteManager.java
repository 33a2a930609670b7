package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioManager;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.data.AudioRoute;

/**
 * Routes call audio through the implementation that the platform supports. Without one (below
 * API 31) the route reads as Unselected and route requests are only logged.
 */
public final class AudioRouteManager {
    private static final Log LOG = VoiceUnitManager.LOG.scopedFor(AudioRouteManager.class);

    /**
     * The chosen implementation and its type. {@link AutoValue_AudioRouteManager_APIHolder} is
     * its (checked-in, generated-style) implementation.
     */
    abstract static class APIHolder {
        abstract AudioRouteManagerApiBase getAPI();

        abstract AudioRouteManagerApiFactory.ApiType getAPIType();

        static APIHolder create(AudioRouteManagerApiBase api, AudioRouteManagerApiFactory.ApiType apiType) {
            return new AutoValue_AudioRouteManager_APIHolder(api, apiType);
        }
    }

    /** Null when the platform has no supported implementation. */
    private final APIHolder mAPIHolder;
    private boolean mInitialized = false;

    public AudioRouteManager(AudioManager audioManager, AudioRouteManagerApiBase.ApiListener listener) {
        mAPIHolder = AudioRouteManagerApiFactory.getSupportedApiType()
                .map(type -> APIHolder.create(AudioRouteManagerApiFactory.create(type, audioManager, listener), type))
                .orElse(null);
        LOG.info("Using audio route API %s", mAPIHolder == null ? "none" : mAPIHolder.getAPIType());
    }

    public boolean isSupported() {
        return mAPIHolder != null;
    }

    /** Starts watching routes and devices. A second call does nothing. */
    public void initialize() {
        if (mAPIHolder == null || mInitialized) {
            return;
        }
        mAPIHolder.getAPI().initialize();
        mInitialized = true;
    }

    /** Stops watching and releases the chosen route. Does nothing unless initialized. */
    public void deinitialize() {
        if (mAPIHolder == null || !mInitialized) {
            return;
        }
        mAPIHolder.getAPI().deinitialize();
        mInitialized = false;
    }

    public AudioRoute getRoute() {
        return mAPIHolder == null ? AudioRoute.Unselected : mAPIHolder.getAPI().getRoute();
    }

    public void setRoute(@NonNull AudioRoute audioRoute, boolean softAttempt) {
        if (mAPIHolder == null) {
            LOG.warning("Cannot set audio route %s, no audio route API on this platform", audioRoute);
            return;
        }
        mAPIHolder.getAPI().setRoute(audioRoute, softAttempt);
    }
}
