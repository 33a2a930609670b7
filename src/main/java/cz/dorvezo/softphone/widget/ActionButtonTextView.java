package cz.dorvezo.softphone.widget;

import android.content.Context;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Label of an {@link ActionButton}: one line of text with a leading icon.
 */
public class ActionButtonTextView extends AppCompatTextView {
    public ActionButtonTextView(Context context) {
        super(context);
        setSingleLine(true);
        setClickable(false);
        setFocusable(false);
    }
}
