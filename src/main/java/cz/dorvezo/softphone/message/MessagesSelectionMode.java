package cz.dorvezo.softphone.message;

import androidx.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

import cz.dorvezo.libsoftphone.event.MessageEvent;

/**
 * Selection of messages in a conversation, keyed by event id; the listener is told when the mode
 * starts or ends and when the selection changes.
 */
public class MessagesSelectionMode {

    public interface Listener {
        void onSelectionModeChanged(boolean shown);

        void onSelectionChanged(int count);
    }

    private final Map<Long, MessageEvent> mSelected = new LinkedHashMap<>();
    @Nullable private final Listener mListener;
    private boolean mShown;

    public MessagesSelectionMode(@Nullable Listener listener) {
        mListener = listener;
    }

    public void show() {
        if (mShown)
            return;
        mShown = true;
        if (mListener != null)
            mListener.onSelectionModeChanged(true);
    }

    /** Ends the mode and clears the selection. */
    public void dismiss() {
        mSelected.clear();
        if (!mShown)
            return;
        mShown = false;
        if (mListener != null)
            mListener.onSelectionModeChanged(false);
    }

    public boolean isShown() {
        return mShown;
    }

    /** Toggles the message in the selection. */
    public void selectMessage(MessageEvent event) {
        long id = event.getEventId();
        if (mSelected.remove(id) == null)
            mSelected.put(id, event);
        if (mListener != null)
            mListener.onSelectionChanged(mSelected.size());
    }

    public Map<Long, MessageEvent> getSelectedMessages() {
        return mSelected;
    }
}
