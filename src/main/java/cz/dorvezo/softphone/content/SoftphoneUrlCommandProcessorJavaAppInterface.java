package cz.dorvezo.softphone.content;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.content.UrlCommandProcessorJavaAppInterface;

/**
 * The softphone's side of the engine's URL command processor, which the engine asks the context
 * for when it starts; the softphone adds nothing to the base.
 */
public class SoftphoneUrlCommandProcessorJavaAppInterface extends UrlCommandProcessorJavaAppInterface {
    @JNI
    public SoftphoneUrlCommandProcessorJavaAppInterface() {
    }
}
