/*
 * Adds a ListIterator over the values of the androidx LongSparseArray, walking positions 0 to
 * size() in the array's key order. The iterator reads and writes through valueAt, keyAt,
 * setValueAt and remove on the enclosing array, so changes made by other code during iteration
 * shift positions under it.
 */
package cz.dorvezo.util;

import java.util.ListIterator;
import java.util.NoSuchElementException;

public class LongSparseArray<E> extends androidx.collection.LongSparseArray<E>
        implements Iterable<E> {
    public LongSparseArray() {
        super();
    }

    public LongSparseArray(int initialCapacity) {
        super(initialCapacity);
    }

    @Override
    public Iterator iterator() {
        return new Iterator();
    }

    public Iterator iterator(int index) {
        return new Iterator(index);
    }

    public class Iterator implements ListIterator<E> {
        private int mCursor = 0;
        /**
         * Position of the value last returned by next or previous, which remove and set act on;
         * -1 when there is none or it was removed.
         */
        private int mLast = -1;

        public Iterator() {
            this(0);
        }

        /**
         * index may equal size(), which starts the iterator past the last value, so only
         * previous() can move it.
         */
        public Iterator(int index) {
            if (index > size() || index < 0) {
                throw new IndexOutOfBoundsException();
            }
            mCursor = index;
        }

        @Override
        public boolean hasNext() {
            return mCursor < size();
        }

        @Override
        public boolean hasPrevious() {
            return mCursor > 0;
        }

        @Override
        public int nextIndex() {
            if (!hasNext()) {
                return size();
            }

            return mCursor;
        }

        @Override
        public int previousIndex() {
            if (!hasPrevious()) {
                return -1;
            }

            return mCursor - 1;
        }

        @Override
        public E next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }

            mLast = mCursor;
            return valueAt(mCursor++);
        }

        @Override
        public E previous() {
            if (!hasPrevious()) {
                throw new NoSuchElementException();
            }

            mLast = --mCursor;
            return valueAt(mCursor);
        }

        @Override
        public void add(E value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void remove() {
            if (mLast < 0) {
                throw new IllegalStateException();
            }

            // Removal is by key, so the values after it shift down one position.
            LongSparseArray.this.remove(keyAt(mLast));
            // After next() the cursor is past the removed value, so it moves back with the values.
            if (mLast < mCursor) {
                // Example: with three values, two next() calls leave mCursor at 2 and mLast at 1.
                // Removing drops mCursor to 1, so next() returns what was at position 2. After
                // previous(), mLast equals mCursor and the cursor stays put.
                --mCursor;
            }
            // Clearing mLast makes a second remove, or a set without another next or previous,
            // throw.
            mLast = -1;
        }

        @Override
        public void set(E value) {
            if (mLast < 0) {
                throw new IllegalStateException();
            }

            setValueAt(mLast, value);
        }
    }
}
