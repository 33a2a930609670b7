package cz.dorvezo.libsoftphone.data;

import cz.dorvezo.ali.JNI;

/**
 * Audio input of calls.
 */
@JNI
public enum Microphone {
    /**
     * The device microphone.
     */
    Physical,
    /**
     * The stream given to {@code Instance.Calls.setSimulatedMicrophone}.
     */
    Simulated
}
