package cz.dorvezo.ali.support;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Iterates a list from its last element to its first, e.g. in a for-each loop.
 */
public final class ReverseListIterator<T> implements Iterable<T>, Iterator<T> {
    private final ListIterator<T> mIterator;

    public ReverseListIterator(List<T> list) {
        mIterator = list.listIterator(list.size());
    }

    @Override
    public Iterator<T> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return mIterator.hasPrevious();
    }

    @Override
    public T next() {
        return mIterator.previous();
    }

    @Override
    public void remove() {
        mIterator.remove();
    }
}
