package cz.dorvezo.injector;

import cz.dorvezo.ali.Log;

/**
 * Dependency injection entry point: screens hand themselves to {@link #inject(Object)} before
 * they use anything injected. This build binds no dependencies, so nothing is set.
 */
public final class Injector {
    private static final Log LOG = new Log(Injector.class);

    private static final Injector INSTANCE = new Injector();

    private Injector() {
    }

    public static Injector instance() {
        return INSTANCE;
    }

    /**
     * Fills the target's injected members. With no bindings there are none to fill.
     */
    public void inject(Object target) {
        LOG.debug("Injecting %s", target.getClass().getSimpleName());
    }
}
