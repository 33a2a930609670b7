package cz.dorvezo.commons.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.IntFunction;

/**
 * Small helpers for values, arrays and lists.
 */
public final class CollectionUtil {
    private CollectionUtil() {
    }

    /**
     * @return {@code value}, or {@code fallback} when {@code value} is null
     */
    public static <T> T coalesce(T value, T fallback) {
        return value != null ? value : fallback;
    }

    /**
     * @return whether {@code array} holds an element equal to {@code item}; false for a null array
     */
    public static <T> boolean contains(T[] array, T item) {
        if (array == null) return false;
        for (T element : array) {
            if (Objects.equals(element, item)) return true;
        }
        return false;
    }

    /**
     * @return a new list of {@code count} elements, the i-th made by {@code loader}
     */
    public static <T> List<T> loadList(int count, IntFunction<T> loader) {
        List<T> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            list.add(loader.apply(i));
        }
        return list;
    }
}
