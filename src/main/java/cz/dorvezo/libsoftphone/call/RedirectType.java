package cz.dorvezo.libsoftphone.call;

/**
 * Kind of call redirection flow the user is in: a transfer of the current call, or forwarding of
 * a ringing one.
 */
public enum RedirectType {
    None,
    /** Transfer after talking to the target first. */
    AttendedTransfer,
    /** Transfer without talking to the target. */
    BlindTransfer,
    /** Forwarding of an incoming call. */
    Forward;

    public boolean isTransferType() {
        return this == AttendedTransfer || this == BlindTransfer;
    }
}
