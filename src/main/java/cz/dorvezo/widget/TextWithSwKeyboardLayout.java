/*
 * Holds a dial string in mText and shows it through two stacked children: an editable field and a
 * read-only view that shows a formatted version. Only one child is visible at a time. Dial pad
 * input through addChar and deleteChar switches to the read-only view, while a touch switches to
 * the edit field unless the keypad mode is "none". Every change goes through refresh(), which does
 * four things: rewrites a leading IDD prefix as '+', formats the number for display, syncs the
 * edit field and accessibility descriptions, and notifies the listener with the text and its
 * resolved country code. The mRefreshing flag keeps the edit field's own change listener from
 * re-entering refresh while refresh writes to that field.
 */
package cz.dorvezo.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.data.ResolvedPeerAddress;
import cz.dorvezo.libsoftphone.internal.util.TextChangedListener;
import cz.dorvezo.theme.OnThemeListener;
import cz.dorvezo.theme.rule.ColorRule;
import cz.dorvezo.theme.rule.Rule;
import cz.dorvezo.util.Util;

/**
 * TextWithSwKeyboardLayout.java
 * <p>
 * Holds a dial string which the user enters by pressing the dial pad buttons
 * or, depending on the keypad mode, by editing it with the soft keyboard.
 */

public class TextWithSwKeyboardLayout extends FrameLayout implements OnThemeListener, View.OnTouchListener {

    private static final String BUNDLE_SUPER = "super";
    private static final String BUNDLE_TEXT = "text";
    private static final Log LOG = new Log(TextWithSwKeyboardLayout.class);
    /**
     * Converted from sp to pixels in the constructor, so they follow the user's font scale; for
     * example, 36sp at a scaled density of 2 gives 72px.
     */
    private final float MIN_TEXT_SIZE;
    private final float MAX_TEXT_SIZE;
    private final float HEIGHT_COEFFICIENT = 0.90f;
    private TextChangeListener mChangedInterface = null;
    /**
     * Starts true, but the constructor ends with setEditing(false), so a new instance is not
     * editing.
     */
    private boolean mEditing = true;
    /**
     * Raw dial string, and the value handed to listeners and saved state; while editing, the edit
     * field can be ahead of it until getText() or the field's listener copies it back.
     */
    private String mText;
    private final int MAX_LINES = 1;
    private AutoAdjustFontEditText mEditText;
    private AutoAdjustFontTextView mTextView;
    /**
     * True only inside refresh(), so text that refresh itself writes into the edit field is not
     * treated as user typing.
     */
    private volatile boolean mRefreshing = false;
    /**
     * Read once at construction; "copypaste" and "none" get special handling in handleKeypadMode,
     * and an empty mode is the only one for which setEditing shows the soft keyboard.
     */
    private String mKeypadMode;

    public TextWithSwKeyboardLayout(Context context) {
        this(context, null);
    }

    public TextWithSwKeyboardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        MIN_TEXT_SIZE = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 2,
                getResources().getDisplayMetrics());
        MAX_TEXT_SIZE = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 36,
                getResources().getDisplayMetrics());
        mText = "";

        // Both children get the same size limits, padding and typeface, so the text keeps its look
        // when visibility switches between them.
        mEditText = new AutoAdjustFontEditText(context, null);
        mEditText.setInputType(getEditInputType());
        mEditText.setFocusable(true);
        mEditText.setFocusableInTouchMode(true);
        mEditText.setClickable(true);
        mEditText.setGravity(Gravity.CENTER);
        mEditText.setMinTextSize(MIN_TEXT_SIZE);
        mEditText.setMaxTextSize(MAX_TEXT_SIZE);
        mEditText.setPadding(3, 0, 3, 0);
        mEditText.setTypeface(Application.instance().getLightFont());
        mEditText.setCursorVisible(true);

        mTextView = new AutoAdjustFontTextView(context, null);
        mTextView.setInputType(getEditInputType());
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setMinTextSize(MIN_TEXT_SIZE);
        mTextView.setMaxTextSize(MAX_TEXT_SIZE);
        mTextView.setPadding(3, 0, 3, 0);
        mTextView.setTypeface(Application.instance().getLightFont());

        mEditText.setSingleLine(true);
        mTextView.setSingleLine(true);

        mKeypadMode = GuiContext.instance().allowEditKeypadNumber.get();
        handleKeypadMode(mKeypadMode);

        // User typing in the edit field lands here: the typed text replaces mText and is
        // reformatted. Calls made while refresh() is writing the field are ignored to avoid
        // recursion.
        mEditText.addTextChangedListener((TextChangedListener) s -> {
            if (mRefreshing) {
                return;
            }
            mText = s;
            refresh();
        });

        setOnTouchListener(this);
        setContentDescription(AndroidUtil.getResources().getString(R.string.keypad_input_field,
                mText));
        mEditText.setContentDescription(AndroidUtil.getResources().getString(R.string.keypad_input_field,
                mText));
        mTextView.setContentDescription(AndroidUtil.getResources().getString(R.string.keypad_input_field,
                mText));

        mEditText.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                mEditText.createAccessibilityNodeInfo().setContentDescription(AndroidUtil.getResources().getString(R.string.keypad_input_field,
                        mText));
            }

            @Override
            public void onViewDetachedFromWindow(View v) {

            }
        });

        // The read-only view is added last, so it draws on top; setEditing(false) then hides the
        // edit field and makes it visible.
        addView(mEditText);
        addView(mTextView);
        setEditing(false);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && !"none".equals(mKeypadMode)) {
            setEditing(true);
        }
        return false;
    }

    public String getText() {
        // While editing, the edit field holds the newest text, so it is copied into mText first.
        if (mEditing) {
            mText = mEditText.getText().toString();
        }
        return mText;
    }

    public void setText(String text) {
        // Text must be non-null because its length is used; the cursor is placed at the end.
        mText = text;
        mEditText.setText(mText);
        mEditText.setSelection(mText.length());
        refresh();
    }

    /**
     * Switches which child is visible and records the new mode in mEditing.
     */
    private void setEditing(boolean editing) {
        if (editing) {
            mEditText.setVisibility(VISIBLE);
            mTextView.setVisibility(INVISIBLE);
            mEditText.requestFocus();
            // Posted so the cursor is moved to the end after the pending focus change has been
            // handled.
            mEditText.post(() -> mEditText.setSelection(mEditText.getText().length()));
            if ("".equals(mKeypadMode)) {
                showKeyboard();
            }
        } else {
            // With TalkBack on, the keyboard is left as it is when leaving edit mode.
            if (!Util.isTalkBackEnabled()) {
                hideKeyboard();
            }
            mEditText.setVisibility(INVISIBLE);
            mTextView.setVisibility(VISIBLE);
        }
        mEditing = editing;
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }

    private void showKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(mEditText, 0);
    }

    public void addChar(char newChar) {
        // Dial pad input always leaves edit mode first, so the formatted view shows the result,
        // and refresh pushes the new text into the hidden edit field.
        setEditing(false);
        mText += newChar;
        refresh();
    }

    public void deleteChar() {
        setEditing(false);
        final int len = mText.length();
        // On an empty string nothing is removed, but refresh still runs and the listener is still
        // notified.
        if (len > 0) {
            mText = mText.substring(0, len - 1);
        }
        refresh();
    }

    public void refresh() {
        try {
            mRefreshing = true;

            String idd = GuiContext.instance().iddPrefix.get();

            final int iddLength = idd.length();
            // Swaps a leading IDD prefix for '+'; with a prefix of "00", "00420123" becomes
            // "+420123". An empty prefix turns this step off.
            if (iddLength > 0 && mText.startsWith(idd)) {
                mText = '+' + mText.substring(iddLength);
            }

            ResolvedPeerAddress resolvedAddress = new ResolvedPeerAddress(mText);
            String countryCode = resolvedAddress.getCountryOlympicCode();
            String formattedNumber = resolvedAddress.getHumanReadable();

            // The read-only view gets the human-readable form, while the edit field keeps the raw
            // mText.
            mTextView.setText(formattedNumber);
            // Writes the edit field only when it differs, so text the user has just typed keeps
            // its cursor position.
            if (!mEditText.getText().toString().equals(mText)) {
                mEditText.setText(mText);
                mEditText.setSelection(mText.length());
            }
            setContentDescription(AndroidUtil.getResources().getString(R.string.keypad_input_field,
                    mText));
            mEditText.setContentDescription(AndroidUtil.getResources().getString(R.string.keypad_input_field,
                    mText));
            mTextView.setContentDescription(AndroidUtil.getResources().getString(R.string.keypad_input_field,
                    mText));
            mEditText.requestLayout();
            mTextView.requestLayout();

            if (mChangedInterface != null) {
                mChangedInterface.onChanged(mText, countryCode);
            }
        } finally {
            mRefreshing = false;
        }
    }

    public void setChangeListener(TextChangeListener changeListener) {
        mChangedInterface = changeListener;
    }

    public EditText getEditText() {
        return mEditText;
    }

    public void setTextColor(int color) {
        mEditText.setTextColor(color);
    }

    public boolean isEditing() {
        return mEditing;
    }

    @Override
    public boolean onTheme(Rule rule) {
        if (rule instanceof ColorRule) {
            ColorRule colorRule = (ColorRule) rule;
            colorRule.apply(mTextView);
            colorRule.apply(mEditText);
            return true;
        }
        return false;
    }

    @Override
    protected android.os.Parcelable onSaveInstanceState() {
        // Wraps the parent's state together with mText under the two bundle keys, which
        // onRestoreInstanceState unpacks.
        Bundle bundle = new Bundle();
        bundle.putParcelable(BUNDLE_SUPER, super.onSaveInstanceState());
        bundle.putString(BUNDLE_TEXT, mText);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(android.os.Parcelable state) {
        // Any state that is not a Bundle is passed to the parent unchanged; either way, refresh
        // re-renders the text that was restored.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            mText = bundle.getString(BUNDLE_TEXT);
            state = bundle.getParcelable(BUNDLE_SUPER);
        }
        super.onRestoreInstanceState(state);
        refresh();
    }

    /**
     * on the basis of give keypad mode, handle the actions need to perform
     */
    public void handleKeypadMode(String mode) {
        // Any mode other than these two leaves both children unchanged.
        if ("copypaste".equals(mode)) {
            allowCopyPasteOnly(mTextView);
            allowCopyPasteOnly(mEditText);
        } else if ("none".equals(mode)) {
            mEditText.setEnabled(false);
            mTextView.setEnabled(false);
        }
    }

    /**
     * disable soft keyboard behavior to allow only copy and paste functionality
     */
    public void allowCopyPasteOnly(TextView input) {
        // The field can still take focus and be selected for copy and paste, but focusing it does
        // not open the soft keyboard.
        input.setShowSoftInputOnFocus(false);
    }

    /**
     * Protected so a subclass can change the input type of both children, which the constructor
     * reads.
     */
    protected int getEditInputType() {
        return InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
    }

    public interface TextChangeListener {

        /**
         * @param text              new value of this Layout containing a dial string
         * @param countryOlympicValue country code resolved from the dial string
         */
        void onChanged(String text, String countryOlympicValue);
    }
}
