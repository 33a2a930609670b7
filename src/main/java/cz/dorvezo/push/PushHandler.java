package cz.dorvezo.push;

/**
 * A handler for push token registration.
 */
public interface PushHandler {

    /**
     * Returns whether or not Pushes are available on given device.
     */
    boolean isAvailable();

    /**
     * Returns whether the device is already registered to the Push server.
     */
    boolean isRegistered();

    /**
     * Initiate registration to Push server.
     */
    void register();
}
