package cz.dorvezo.libsoftphone.internal.util;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A {@link TextWatcher} that only wants the new text, once per change.
 */
@FunctionalInterface
public interface TextChangedListener extends TextWatcher {

    /**
     * @param text the whole text after the change
     */
    void onChanged(String text);

    @Override
    default void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    default void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    default void afterTextChanged(Editable s) {
        onChanged(s.toString());
    }
}
