package cz.dorvezo.ali;

/**
 * Thrown when an object owned by the engine is changed through a read-only view.
 */
public class ReadOnlyException extends RuntimeException {
    public ReadOnlyException() {
    }

    public ReadOnlyException(String message) {
        super(message);
    }
}
