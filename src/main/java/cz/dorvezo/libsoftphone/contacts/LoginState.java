package cz.dorvezo.libsoftphone.contacts;

/**
 * Sign-in state of a remote contact source. Sources without sign-in (the address book) are
 * Undetermined.
 */
public enum LoginState {
    Undetermined,
    LoggedOut,
    LoggingIn,
    LoggedIn
}
