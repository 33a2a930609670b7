package cz.dorvezo.softphone.message.mvxview;

import androidx.lifecycle.LiveData;

import java.util.List;

/**
 * The recipients editor: numbers typed or picked, shown as a list above an input field.
 */
public interface AddressViewMvx {

    interface Listener {
        /** The recipients shown changed. */
        void onRecipientViewsChanged();

        void onBackClick();
    }

    void registerListener(Listener listener);

    void unregisterListener(Listener listener);

    /** Adds a recipient unless it is empty or already listed. */
    void addNumberToRecipientsList(String number);

    /** The view that gets focus below the input field. */
    void setNextFocusDown(int viewId);

    /** The recipients, in the order added. */
    LiveData<List<String>> getRecipientsList();
}
