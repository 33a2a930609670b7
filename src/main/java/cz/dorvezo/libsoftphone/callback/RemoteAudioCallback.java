package cz.dorvezo.libsoftphone.callback;

import cz.dorvezo.ali.JNI;

/**
 * Receives the incoming call audio ({@code Instance.VoiceUnitMonitor.subscribeCallRemoteAudio}).
 */
@JNI
@FunctionalInterface
public interface RemoteAudioCallback {
    /**
     * @param samples    16-bit PCM samples
     * @param sampleRate samples per second
     */
    @JNI
    void onRemoteAudio(short[] samples, int sampleRate);
}
