package cz.dorvezo.imageloader.transform;

/**
 * Turns one image into another (for example a square bitmap into a round one).
 */
public interface Transform<T> {
    T transform(T source);
}
