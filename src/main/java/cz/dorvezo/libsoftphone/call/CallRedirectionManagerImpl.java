/*
 * Tracks one call redirection flow as a type and state pair. The code that carries out the
 * transfer or forward reports a start and then state moves through the callbacks interface, while
 * app code reads the pair and may cancel. Every method synchronizes on the instance, so the pair
 * is read and written together.
 */
package cz.dorvezo.libsoftphone.call;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.internal.ServiceManager;
import cz.dorvezo.libsoftphone.support.SDKServices;

/**
 * Registered under both {@link CallRedirectionManager} and {@link CallRedirectionManagerCallbacks}.
 */
public class CallRedirectionManagerImpl extends ServiceManager.RuntimeService<SDKServices.Service>
        implements CallRedirectionManager, CallRedirectionManagerCallbacks {
    private static final Log LOG = new Log(CallRedirectionManagerImpl.class);

    /**
     * Start with no flow; each onRedirectStarted replaces both fields.
     */
    private RedirectType mType = RedirectType.None;
    private RedirectState mState = RedirectState.Idle;

    @Override
    public void onServiceCreated() {
    }

    @Override
    public synchronized RedirectState getState() {
        return mState;
    }

    @Override
    public synchronized RedirectType getCurrentRedirectFlow() {
        return mType;
    }

    @Override
    public synchronized void cancelRedirect() {
        // A finished flow, or none at all (Idle), keeps its state, so cancelling after Completed
        // leaves Completed.
        if (mState.isTerminal()) {
            return;
        }
        LOG.info("%s cancelled in state %s", mType, mState);
        mState = RedirectState.Cancelled;
    }

    @Override
    public synchronized void onRedirectStarted(RedirectType type) {
        LOG.info("%s started", type);
        mType = type;
        // Starting with None resets to Idle; any other type means its call is chosen.
        mState = type == RedirectType.None ? RedirectState.Idle : RedirectState.SourceAssigned;
    }

    @Override
    public synchronized void onRedirectStateChanged(RedirectState state) {
        LOG.info("%s: %s -> %s", mType, mState, state);
        // The reported state replaces the current one, whatever it is.
        mState = state;
    }
}
