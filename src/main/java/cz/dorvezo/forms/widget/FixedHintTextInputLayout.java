package cz.dorvezo.forms.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputLayout;

/**
 * The {@link TextInputLayout} of an {@link InputWidget}: it holds the field, shows its hint as
 * the floating label, and shows the validation error.
 */
public class FixedHintTextInputLayout extends TextInputLayout {

    public FixedHintTextInputLayout(Context context) {
        super(context);
    }

    public FixedHintTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
