package cz.dorvezo.libsoftphone.call;

import cz.dorvezo.libsoftphone.support.SDKServices;

/**
 * The call redirection (transfer or forward) flow the user is in.
 */
public interface CallRedirectionManager extends SDKServices.Service {
    RedirectState getState();

    /** The kind of the current (or last) flow; None when no flow was started. */
    RedirectType getCurrentRedirectFlow();

    /** Cancels the running flow; does nothing when the flow is over. */
    void cancelRedirect();
}
