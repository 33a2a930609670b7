package cz.dorvezo.libsoftphone.call;

import cz.dorvezo.libsoftphone.support.SDKServices;

/**
 * Progress reports into the {@link CallRedirectionManager}, from the code that carries out the
 * transfer or forward.
 */
public interface CallRedirectionManagerCallbacks extends SDKServices.Service {
    /** A flow of the given kind started: its call is chosen. */
    void onRedirectStarted(RedirectType type);

    /** The flow moved to the given state. */
    void onRedirectStateChanged(RedirectState state);
}
