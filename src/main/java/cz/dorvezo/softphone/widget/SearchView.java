/*
 * Wraps a single-line edit text as wide as the view and passes every text change to one listener,
 * including changes made through setText. The listener can be replaced at any time and also
 * receives voice search requests.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Search field of the home action bar. The text goes to the {@link Listener} on every change.
 */
public class SearchView extends FrameLayout {
    public interface Listener {
        void updateQueryString(String newQueryString);

        void startVoiceSearch();
    }

    private final AppCompatEditText mEditText;
    private Listener mListener;

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mEditText = new AppCompatEditText(context);
        mEditText.setSingleLine(true);
        addView(mEditText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Without a listener the change is dropped. setListener does not resend the
                // current text, so a new listener learns it only at the next change.
                if (mListener != null)
                    mListener.updateQueryString(s.toString());
            }
        });
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setText(String text) {
        // Setting the text runs the watcher, so the listener receives this text as its query; an
        // empty string clears the search.
        mEditText.setText(text);
        // The cursor moves to the end of the new text; a null text skips this step.
        if (text != null)
            mEditText.setSelection(text.length());
    }

    public String getText() {
        return String.valueOf(mEditText.getText());
    }

    /**
     * Asks the listener for voice input.
     */
    public void startVoiceSearch() {
        if (mListener != null)
            mListener.startVoiceSearch();
    }
}
