package cz.dorvezo.libsoftphone.data;

import cz.dorvezo.ali.JNI;

/**
 * State of a SIP event subscription.
 */
@JNI
public enum SubscriptionState {
    Pending,
    Active,
    Terminated
}
