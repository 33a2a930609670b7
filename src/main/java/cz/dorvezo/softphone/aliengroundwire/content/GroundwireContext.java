package cz.dorvezo.softphone.aliengroundwire.content;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

/**
 * Settings and engine context of the Groundwire flavour. The engine creates it through the
 * no-argument constructor when the application creates its context. Its own keys are the
 * Google client id ({@code googleClientId}, declared in the engine's preferences), which the
 * application sets from its resources once the context exists.
 */
public class GroundwireContext extends SoftphoneGuiContext {

    @JNI
    public GroundwireContext() {
        /* empty */
    }

    /**
     * @throws IllegalStateException before the engine has created the context
     */
    public static GroundwireContext instance() {
        return instance(GroundwireContext.class);
    }
}
