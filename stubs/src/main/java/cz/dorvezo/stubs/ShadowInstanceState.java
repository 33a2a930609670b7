// Engine stand-in for cz.dorvezo.libsoftphone.Instance.State's natives (the engine's run state): the
// state the app reported last (update/get) and the terminate/respawn cycle. terminate() marks the
// engine terminating; it is terminated once the main looper has run the shutdown.
package cz.dorvezo.stubs;

import cz.dorvezo.libsoftphone.Instance;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Instance.State.class)
public class ShadowInstanceState {
    /**
     * Null for None: the shadow's static fields are set up while Instance.State itself is being
     * initialised, before its constants exist.
     */
    private static Instance.State state;
    private static boolean terminating;
    private static boolean terminated;

    @Implementation
    protected static void respawn() {
        terminating = false;
        terminated = false;
    }

    @Implementation
    protected static void terminate() {
        if (terminating || terminated)
            return;
        terminating = true;
        Notify.later(() -> {
            if (!terminating)
                return;
            terminating = false;
            terminated = true;
            state = null;
        });
    }

    @Implementation
    protected static boolean isTerminated() {
        return terminated;
    }

    @Implementation
    protected static boolean isTerminating() {
        return terminating;
    }

    @Implementation
    protected static void update(Instance.State newState) {
        if (newState != null)
            state = newState;
    }

    @Implementation
    protected static Instance.State get() {
        return state == null ? Instance.State.None : state;
    }

    @Resetter
    public static void reset() {
        state = null;
        terminating = false;
        terminated = false;
    }
}
