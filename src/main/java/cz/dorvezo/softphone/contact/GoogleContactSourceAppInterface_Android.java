package cz.dorvezo.softphone.contact;

import cz.dorvezo.ali.JNI;

/**
 * The app side of the engine's Google contact source, which the engine asks the context for when
 * it sets the source up. Signing in to Google is not part of this build, so the engine gets an
 * interface that offers nothing.
 */
public class GoogleContactSourceAppInterface_Android {
    @JNI
    public GoogleContactSourceAppInterface_Android() {
    }
}
