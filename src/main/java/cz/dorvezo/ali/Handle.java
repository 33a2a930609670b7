package cz.dorvezo.ali;

/**
 * A pending engine request, such as a rate query or a progress callback registration. Closing
 * the handle cancels the request.
 */
public class Handle extends Pointer {
    @JNI
    protected Handle() {
    }
}
