/*
 * Lists component lifecycle events and maps each to the state a component holds after it: CREATED
 * and STOPPED to Background, STARTED and PAUSED to Inactive, RESUMED to Active, DESTROYED to None.
 */
package cz.dorvezo.libsoftphone.support.lifecycle;

import cz.dorvezo.libsoftphone.Instance;

public enum LifecycleEvent {
    CREATED,
    STARTED,
    RESUMED,
    PAUSED,
    STOPPED,
    DESTROYED;

    public Instance.State toState() {
        switch (this) {
            case CREATED: return Instance.State.Background;
            case STARTED: return Instance.State.Inactive;
            case RESUMED: return Instance.State.Active;
            case PAUSED: return Instance.State.Inactive;
            case STOPPED: return Instance.State.Background;
            default: return Instance.State.None;
        }
    }
}
