package cz.dorvezo.telecom;

import cz.dorvezo.app.Application;

/**
 * Keeps the app's calling account in the system telecom framework in line with the call
 * integration setting.
 */
public interface PhoneAccountService extends Application.Service {

    /**
     * How the app's calls take part in the system's calls.
     */
    enum PhoneAccountMode {
        /** No calling account: the system knows nothing of the app's calls. */
        None,
        /** The app shows its own call UI and tells the system about its calls. */
        SelfManaged,
        /** The system call UI shows the app's calls. */
        SystemManaged
    }

    class PhoneAccountException extends Exception {
        public PhoneAccountException(String message) {
            super(message);
        }

        public PhoneAccountException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Registers the calling account that the mode needs (and removes the others).
     */
    void changePhoneAccountMode(PhoneAccountMode mode) throws PhoneAccountException;

    /**
     * Whether calls go through the system call UI.
     */
    boolean shouldUseSystemCallUI();

    /**
     * Brings the calling account in line with the current call integration setting; failures are
     * logged.
     */
    void trySync();
}
