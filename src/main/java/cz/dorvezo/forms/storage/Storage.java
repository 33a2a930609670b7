package cz.dorvezo.forms.storage;

/**
 * Where a form reads and writes the values of its keyed widgets.
 */
public interface Storage {

    /**
     * @return the stored value of the key, or null when it has none
     */
    Object load(String key);

    /**
     * Stores a value; a null value resets the key.
     *
     * @param priority the widget's priority, or null for the storage's own
     */
    void save(String key, Object value, Integer priority);

    /**
     * Returns the key to its default.
     */
    void reset(String key);

    /**
     * @return whether a value saved with this priority would take effect; a widget whose key
     *         cannot be saved is shown read-only
     */
    boolean canSave(String key, Integer priority);
}
