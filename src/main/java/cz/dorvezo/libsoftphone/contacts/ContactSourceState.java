package cz.dorvezo.libsoftphone.contacts;

import cz.dorvezo.ali.JNI;

/**
 * Loading state of a contact source.
 */
@JNI
public enum ContactSourceState {
    /**
     * Nothing being loaded.
     */
    Idle,
    /**
     * Contacts are being fetched.
     */
    QueryPending,
    /**
     * The last fetch failed.
     */
    Error
}
