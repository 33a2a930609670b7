package cz.dorvezo.softphone.contact;

import cz.dorvezo.ali.JNI;

/**
 * The app side of the engine's Office 365 contact source, which the engine asks the context for
 * when it sets the source up. Signing in to Office 365 is not part of this build, so the engine
 * gets an interface that offers nothing.
 */
public class Office365AppInterface_Android {
    @JNI
    public Office365AppInterface_Android() {
    }
}
