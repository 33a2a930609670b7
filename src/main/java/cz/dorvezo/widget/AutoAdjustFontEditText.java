/*
 * An editable text field that refits its font on each measure pass to the width and part of the
 * height it is given, within minimum and maximum sizes taken from the AutoAdjustFont attributes or
 * the setters. onMeasure passes these to TextUtil before the normal measurement runs. A long-click
 * listener records a long press in a flag that callers can reset.
 */
package cz.dorvezo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import cz.dorvezo.gui.R;
import cz.dorvezo.util.TextUtil;

public class AutoAdjustFontEditText extends AppCompatEditText {
    private float mTextHeightCoefficient = 0.8f;
    /**
     * These fallback sizes are used as given, in pixels, when the attribute is absent;
     * getDimension converts only values supplied in XML.
     */
    private float mMinTextSize = 2;
    private float mMaxTextSize = 200;

    private boolean mLongPressed = false;

    public AutoAdjustFontEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutoAdjustFont, defStyle, 0);

        mTextHeightCoefficient = a.getFloat(R.styleable.AutoAdjustFont_heightCoefficient, mTextHeightCoefficient);
        mMinTextSize = a.getDimension(R.styleable.AutoAdjustFont_minTextSize, mMinTextSize);
        mMaxTextSize = a.getDimension(R.styleable.AutoAdjustFont_maxTextSize, mMaxTextSize);

        // Returning false leaves the long click unconsumed, so the default long-press handling
        // still runs after the flag is set.
        setOnLongClickListener(view -> {
            mLongPressed = true;
            return false;
        });

        a.recycle();
    }

    public AutoAdjustFontEditText(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    /**
     * Reads no attributes and installs no long-click listener, so the defaults stay and the flag
     * changes only through setLongPressed.
     */
    public AutoAdjustFontEditText(Context context) {
        super(context);
    }

    public void setTextHeightCoefficient(float textHeightCoefficient) {
        mTextHeightCoefficient = textHeightCoefficient;
    }

    public float getTextHeightCoefficient() {
        return mTextHeightCoefficient;
    }

    public void setMinTextSize(float minTextSize) {
        mMinTextSize = minTextSize;
    }

    public float getMinTextSize() {
        return mMinTextSize;
    }

    public void setMaxTextSize(float maxTextSize) {
        mMaxTextSize = maxTextSize;
    }

    public float getMaxTextSize() {
        return mMaxTextSize;
    }

    public void setLongPressed(boolean longPressed) {
        mLongPressed = longPressed;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: a 300 px width spec with 16 px padding on each side gives 268 px, and a 100 px
        // height with coefficient 0.8 gives 80 px. Sizing comes first so super.onMeasure measures
        // with the new font.
        TextUtil.adjustTextViewFontSize(this,
                MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight(),
                (int) (MeasureSpec.getSize(heightMeasureSpec) * mTextHeightCoefficient),
                mMinTextSize, mMaxTextSize);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
