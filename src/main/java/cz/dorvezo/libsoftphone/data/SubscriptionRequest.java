package cz.dorvezo.libsoftphone.data;

import cz.dorvezo.ali.JNI;

/**
 * A SIP event subscription to add to an account ({@code Instance.Registration.addSubscription}).
 * Its notifications arrive through {@code onSubscriptionNotify} with the same resource and event
 * package.
 */
public final class SubscriptionRequest {
    @JNI public String resource;
    @JNI public String eventPackage;

    @JNI
    public SubscriptionRequest(String resource, String eventPackage) {
        this.resource = resource;
        this.eventPackage = eventPackage;
    }
}
