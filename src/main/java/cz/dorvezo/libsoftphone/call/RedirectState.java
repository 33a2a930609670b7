package cz.dorvezo.libsoftphone.call;

/**
 * Progress of a call redirection flow.
 */
public enum RedirectState {
    /** No flow. */
    Idle,
    /** The call to redirect is chosen; the target is being picked. */
    SourceAssigned,
    /** The target is chosen; the redirection is being carried out. */
    TargetAssigned,
    Completed,
    Cancelled,
    Failed;

    /** Whether the flow is over (or none runs). */
    public boolean isTerminal() {
        return this == Idle || this == Completed || this == Cancelled || this == Failed;
    }
}
