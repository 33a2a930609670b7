/*
 * An edit text that calls ScalingTextView.resizeText whenever its text or size changes, or a new
 * minimum is set. The starting text size serves as the maximum and mMinTextSize as the floor. Both
 * the added text-changed listener and the onTextChanged override trigger the resize.
 */
package cz.dorvezo.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.internal.util.TextChangedListener;

/**
 * A {@link android.widget.TextView} that can scale down its text size to fit within the bounds of the view.
 */
public class ScalingEditText extends AppCompatEditText {
    // Attributes
    private float mOriginalTextSize;
    private float mMinTextSize;

    public ScalingEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Get original attributes
        mOriginalTextSize = (int)getTextSize();
        // The floor comes from a fixed value divided by the screen density; setMinTextSize
        // replaces it.
        mMinTextSize = (int)(12.0f / AndroidUtil.getAndroidMetrics().getScreenDensity());

        addTextChangedListener((TextChangedListener) text -> {
            ScalingTextView.resizeText(ScalingEditText.this,mOriginalTextSize, mMinTextSize);
        });
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        ScalingTextView.resizeText(this,mOriginalTextSize, mMinTextSize);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        ScalingTextView.resizeText(this,mOriginalTextSize, mMinTextSize);
    }

    public void setMinTextSize(float minTextSize) {
        mMinTextSize = minTextSize;
        // Applies the new floor right away, without waiting for the next text or size change.
        ScalingTextView.resizeText(this,mOriginalTextSize, minTextSize);
    }

    public float getMinTextSize() {
        return mMinTextSize;
    }
}
