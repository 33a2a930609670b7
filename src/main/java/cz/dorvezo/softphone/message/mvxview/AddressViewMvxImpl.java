/*
 * Builds the recipients editor inside a given container and keeps the recipient numbers in a
 * LiveData list that is replaced, never changed in place, on each edit. Text in the input field is
 * split at commas and committed when the keyboard's done or next action fires or when the field
 * loses focus. Each committed number adds a tappable view, and tapping it removes the number
 * again. Every change to the list rebuilds the recipient views and then calls each registered
 * listener.
 */
package cz.dorvezo.softphone.message.mvxview;

import android.app.Activity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.softphone.contact.ContactLoader;

/**
 * Recipients editor inflated into a container: a back button, the recipients (tap one to remove
 * it) and an input field whose text becomes a recipient on the "done" action or a comma.
 */
public class AddressViewMvxImpl implements AddressViewMvx {

    private final Activity mActivity;
    private final Lifecycle mLifecycle;
    private final ContactLoader mContactLoader;
    private final ImageLoader mImageLoader;
    /**
     * Insertion-ordered, so listeners are called in the order they registered; registering the
     * same listener twice has no extra effect.
     */
    private final Set<Listener> mListeners = new LinkedHashSet<>();
    /**
     * Starts as an empty list, so getValue is non-null when addNumberToRecipientsList and
     * removeRecipient copy it.
     */
    private final MutableLiveData<List<String>> mRecipients = new MutableLiveData<>(Collections.emptyList());
    private final EditText mInput;
    private final LinearLayout mRecipientsView;

    public AddressViewMvxImpl(Activity activity, Lifecycle lifecycle, ViewGroup container,
                              ContactLoader contactLoader, ImageLoader imageLoader) {
        mActivity = activity;
        mLifecycle = lifecycle;
        mContactLoader = contactLoader;
        mImageLoader = imageLoader;
        // With attachToRoot true, inflate returns the container itself, so the ids below are
        // looked up inside the container.
        View root = LayoutInflater.from(activity).inflate(R.layout.address_view, container, true);
        mInput = root.findViewById(R.id.address_input);
        mRecipientsView = root.findViewById(R.id.address_recipients);
        root.findViewById(R.id.address_back).setOnClickListener(v -> {
            // Iterates over a copy so a listener may unregister itself from the callback without
            // breaking the loop.
            for (Listener listener : new ArrayList<>(mListeners))
                listener.onBackClick();
        });
        mInput.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                commitInput();
            }
            // Returning false leaves the action unconsumed, so the keyboard still performs its
            // default step, such as moving focus on next.
            return false;
        });
        mInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus)
                commitInput();
        });
    }

    private void commitInput() {
        String text = mInput.getText().toString();
        // Example: "123, 456,,123" splits into "123", " 456", "", "123". After trimming, the empty
        // part is skipped and the second "123" is a duplicate, so only 123 and 456 are added.
        for (String number : text.split(",")) {
            addNumberToRecipientsList(number.trim());
        }
        mInput.setText("");
    }

    @Override
    public void registerListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public void unregisterListener(Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void addNumberToRecipientsList(String number) {
        if (TextUtils.isEmpty(number))
            return;
        // Copied because the stored list is unmodifiable. Duplicates are found by exact string
        // equality, so "12 3" and "123" would both be kept.
        List<String> recipients = new ArrayList<>(mRecipients.getValue());
        if (recipients.contains(number))
            return;
        recipients.add(number);
        setRecipients(recipients);
    }

    private void removeRecipient(String number) {
        List<String> recipients = new ArrayList<>(mRecipients.getValue());
        // Only an actual removal rebuilds the views and notifies listeners.
        if (recipients.remove(number))
            setRecipients(recipients);
    }

    private void setRecipients(List<String> recipients) {
        // LiveData.setValue must run on the main thread.
        mRecipients.setValue(Collections.unmodifiableList(recipients));
        // All chips are rebuilt from the new list, and each chip's click handler captures its own
        // number.
        mRecipientsView.removeAllViews();
        for (String number : recipients) {
            TextView chip = (TextView) LayoutInflater.from(mActivity).inflate(R.layout.address_recipient, mRecipientsView, false);
            chip.setText(number);
            chip.setOnClickListener(v -> removeRecipient(number));
            mRecipientsView.addView(chip);
        }
        for (Listener listener : new ArrayList<>(mListeners))
            listener.onRecipientViewsChanged();
    }

    @Override
    public void setNextFocusDown(int viewId) {
        mInput.setNextFocusDownId(viewId);
    }

    @Override
    public LiveData<List<String>> getRecipientsList() {
        return mRecipients;
    }
}
