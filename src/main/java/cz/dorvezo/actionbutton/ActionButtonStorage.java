package cz.dorvezo.actionbutton;

/**
 * The action buttons the user has set up, created once the engine context is initialised. No
 * screen of this build shows action buttons yet, so it holds none.
 */
public class ActionButtonStorage {
    public ActionButtonStorage() {
    }
}
