package cz.dorvezo.content;

import cz.dorvezo.ali.JNI;

/**
 * The app's side of the engine's URL command processor: the engine asks the context for one
 * ({@link GuiContext#createUrlCommandProcessorJavaAppInterface()}) when it starts and keeps it.
 * Each app extends it.
 */
public abstract class UrlCommandProcessorJavaAppInterface {
    @JNI
    protected UrlCommandProcessorJavaAppInterface() {
    }
}
