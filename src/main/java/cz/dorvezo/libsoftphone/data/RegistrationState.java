package cz.dorvezo.libsoftphone.data;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;

/**
 * Registration state of an account. The declaration order is the order of the account state
 * icons (the {@code account_states} array is indexed by ordinal).
 */
@JNI
public enum RegistrationState {
    /**
     * No account, or the account is disabled.
     */
    None("dorvezo_registration_state_none"),
    NotRegistered("dorvezo_registration_state_not_registered"),
    /**
     * Looking up the servers of the account.
     */
    Discovering("dorvezo_registration_state_discovering"),
    Registering("dorvezo_registration_state_registering"),
    /**
     * Registering the push token with the server.
     */
    PushHandshake("dorvezo_registration_state_push_handshake"),
    Registered("dorvezo_registration_state_registered"),
    Unregistering("dorvezo_registration_state_unregistering"),
    /**
     * The server refused the credentials.
     */
    Unauthorized("dorvezo_registration_state_unauthorized"),
    Error("dorvezo_registration_state_error");

    private final String mLabelName;

    RegistrationState(String labelName) {
        mLabelName = labelName;
    }

    /**
     * Text describing the state to the user.
     */
    public String getLabel() {
        return AndroidUtil.getText(mLabelName);
    }
}
