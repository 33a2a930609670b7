package cz.dorvezo.softphone.quickdial;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The quick-dial list. The engine keeps the items and their order; changes go through
 * {@link #mergeItem}, {@link #deleteItem} and {@link #moveItem} and are written by {@link #save}.
 * Views register a {@link ChangeCallback} and are told by {@link #onStorageChanged()}.
 */
public class QuickDialStorage {
    private static final Log LOG = new Log(QuickDialStorage.class);

    /**
     * Told after the list changed.
     */
    public interface ChangeCallback {
        void onStorageChanged();
    }

    private final List<ChangeCallback> mCallbacks = new CopyOnWriteArrayList<>();

    /**
     * Registers a callback; registering the same one twice has no effect.
     */
    public void registerCallback(ChangeCallback callback) {
        if (callback != null && !mCallbacks.contains(callback))
            mCallbacks.add(callback);
    }

    public void unregisterCallback(ChangeCallback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * Tells every registered callback that the list changed.
     */
    public void onStorageChanged() {
        for (ChangeCallback callback : mCallbacks)
            callback.onStorageChanged();
    }

    /**
     * @return the item with this id, or null when there is none
     */
    @Nullable
    public QuickDialItem getItem(@Nullable String id) {
        if (id == null)
            return null;
        int index = getItemIndex(id);
        return index < 0 ? null : getItem(index);
    }

    /**
     * Number of items.
     */
    @JNI
    public native int getItemCount();

    /**
     * Item at a position, 0 to getItemCount()-1.
     */
    @JNI
    public native QuickDialItem getItem(int index);

    /**
     * Position of the item with this id, or -1.
     */
    @JNI
    public native int getItemIndex(String id);

    /**
     * Adds the item, or merges it into the item with the same id.
     */
    @JNI
    public native void mergeItem(QuickDialItem item);

    @JNI
    public native void deleteItem(String id);

    /**
     * Moves the item at position from to position to; the others shift.
     */
    @JNI
    public native void moveItem(int from, int to);

    /**
     * Writes the list to persistent storage.
     */
    @JNI
    public native void save();
}
