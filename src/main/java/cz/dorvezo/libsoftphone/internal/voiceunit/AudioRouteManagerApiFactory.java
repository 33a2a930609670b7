package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioManager;
import android.os.Build;

import java.util.Optional;

/**
 * Chooses and creates the audio-routing implementation that the platform supports.
 */
public final class AudioRouteManagerApiFactory {

    /** The available implementations. */
    public enum ApiType {
        /** AudioManager communication-device API, API 31 and newer ({@link AudioRouteManagerApi31Impl}). */
        Api31
    }

    private AudioRouteManagerApiFactory() {
    }

    /** The implementation for this platform; empty below API 31, where none exists. */
    public static Optional<ApiType> getSupportedApiType() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return Optional.of(ApiType.Api31);
        }
        return Optional.empty();
    }

    public static AudioRouteManagerApiBase create(ApiType apiType, AudioManager audioManager,
                                                  AudioRouteManagerApiBase.ApiListener listener) {
        switch (apiType) {
            case Api31:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    return new AudioRouteManagerApi31Impl(audioManager, listener);
                }
                throw new IllegalStateException("Audio route API " + apiType + " needs API 31");
            default:
                throw new IllegalArgumentException("Unknown audio route API " + apiType);
        }
    }
}
