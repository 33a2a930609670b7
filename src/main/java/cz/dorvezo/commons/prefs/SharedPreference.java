package cz.dorvezo.commons.prefs;

import android.content.SharedPreferences;

import cz.dorvezo.commons.Disposable;

import java.util.Objects;
import java.util.function.Consumer;

/**
 * One string value of a {@link SharedPreferences} file, with its default for when it is unset.
 *
 * @param <T> the value type (strings only so far)
 */
public final class SharedPreference<T> {
    private final SharedPreferences mPreferences;
    private final String mKey;
    private final T mDefault;

    SharedPreference(SharedPreferences preferences, String key, T def) {
        mPreferences = preferences;
        mKey = key;
        mDefault = def;
    }

    /**
     * @return the stored value, or the default when none is stored
     */
    @SuppressWarnings("unchecked")
    public T get() {
        return mPreferences.contains(mKey) ? (T) mPreferences.getString(mKey, null) : mDefault;
    }

    /**
     * Stores the value (written to disk in the background); null removes it, so the default
     * applies again.
     */
    public void set(T value) {
        if (value == null) {
            mPreferences.edit().remove(mKey).apply();
        } else {
            mPreferences.edit().putString(mKey, value.toString()).apply();
        }
    }

    /**
     * Calls the observer with the current value at once and then on every change of it, made
     * through any handle of the same file; equal values written again do not call it.
     *
     * @return stops the observing when disposed
     */
    public Disposable observe(Consumer<T> observer) {
        final Object[] last = {get()};
        observer.accept(get());
        // SharedPreferences holds its listeners weakly; the returned Disposable holds this one.
        final SharedPreferences.OnSharedPreferenceChangeListener listener = (preferences, key) -> {
            if (key != null && !mKey.equals(key)) {
                return;
            }
            final T value = get();
            if (!Objects.equals(last[0], value)) {
                last[0] = value;
                observer.accept(value);
            }
        };
        mPreferences.registerOnSharedPreferenceChangeListener(listener);
        return Disposable.fromRunnable(() -> mPreferences.unregisterOnSharedPreferenceChangeListener(listener));
    }
}
