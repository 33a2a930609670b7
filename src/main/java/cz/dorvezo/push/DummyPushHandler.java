package cz.dorvezo.push;

/**
 * A dummy push handler for use on devices of flavors that don't support push.
 */
public class DummyPushHandler implements PushHandler {

    /**
     * Always reports unregistered and unavailable, and register() does nothing.
     */
    @Override
    public boolean isRegistered() {
        return false;
    }

    @Override
    public void register() {
        // nothing on purpose
    }

    @Override
    public boolean isAvailable() {
        return false;
    }
}
