package cz.dorvezo.widget;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * A value with the name shown for it in a selection list.
 */
public class StringMappingItem<T> {
    private final String mName;
    @Nullable
    private final T mValue;

    public StringMappingItem(String name, @Nullable T value) {
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    @Nullable
    public T getValue() {
        return mValue;
    }

    /**
     * Whether the item holds this value (two nulls match).
     */
    public boolean hasValue(@Nullable T value) {
        return Objects.equals(mValue, value);
    }

    @NonNull
    @Override
    public String toString() {
        return String.valueOf(mName);
    }
}
