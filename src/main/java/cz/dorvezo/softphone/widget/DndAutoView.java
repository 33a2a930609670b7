/*
 * A text notice that is visible only while do-not-disturb is active. It does not follow changes by
 * itself: checkForDndAndAuto must be called again whenever the account or its DND state changes.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

/**
 * Home-screen notice shown while "do not disturb" is on for the account (or globally without
 * one); hidden otherwise.
 */
public class DndAutoView extends AppCompatTextView {
    public DndAutoView(Context context) {
        super(context);
    }

    public DndAutoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void checkForDndAndAuto(String accountId) {
        // A null or empty account id reads the global immediate DND flag; any other id asks that
        // account's registration.
        boolean dnd = TextUtils.isEmpty(accountId)
                ? SoftphoneGuiContext.instance().immediateDnd.get()
                : Instance.Registration.isDndActive(accountId);
        setText(R.string.dnd_active);
        setVisibility(dnd ? View.VISIBLE : View.GONE);
    }
}
