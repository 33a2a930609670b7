package cz.dorvezo.libsoftphone.internal.location;

/**
 * What the device location is used for.
 */
public enum LocationUseCase {
    /** Location shared during a call (e.g. for emergency services). */
    Call,
    /** Location sent with the account registration. */
    Registration
}
