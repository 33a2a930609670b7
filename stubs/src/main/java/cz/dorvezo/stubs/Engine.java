/*
 * Engine stand-in (not the real engine): the state that the shadows of the engine's classes share.
 * The native engine libsoftphone is not to be had; its shadows keep their state in memory and tell
 * the observer set through Instance.setObserver what the engine would tell it.
 */
package cz.dorvezo.stubs;

import cz.dorvezo.libsoftphone.Observer;

public final class Engine {
    /** The observer that Instance.setObserver installed, or null. */
    public static Observer observer;

    private Engine() {
    }

    /** Clears the shared state; called from ShadowInstance's resetter after each test. */
    public static void reset() {
        observer = null;
    }
}
