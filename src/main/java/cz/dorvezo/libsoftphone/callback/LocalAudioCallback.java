package cz.dorvezo.libsoftphone.callback;

import cz.dorvezo.ali.JNI;

/**
 * Receives the outgoing call audio ({@code Instance.VoiceUnitMonitor.subscribeCallLocalAudio}).
 */
@JNI
@FunctionalInterface
public interface LocalAudioCallback {
    /**
     * @param samples    16-bit PCM samples
     * @param sampleRate samples per second
     */
    @JNI
    void onLocalAudio(short[] samples, int sampleRate);
}
