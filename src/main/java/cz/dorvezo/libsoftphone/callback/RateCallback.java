package cz.dorvezo.libsoftphone.callback;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.libsoftphone.data.Rate;

/**
 * Receives the answer of {@code Instance.Registration.queryRate}.
 */
@JNI
@FunctionalInterface
public interface RateCallback {
    @JNI
    void onRate(Rate.Record rate);
}
