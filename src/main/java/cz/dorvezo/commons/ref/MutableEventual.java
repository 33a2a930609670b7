package cz.dorvezo.commons.ref;

/**
 * An {@link Eventual} held by the side that sets its value through {@link #accept}.
 */
public class MutableEventual<T> extends Eventual<T> {
}
