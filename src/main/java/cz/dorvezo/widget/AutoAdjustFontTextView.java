/*
 * A read-only text view that refits its font to the width and a fraction of the height it is
 * measured with, using the same AutoAdjustFont attributes and TextUtil call as the editable field.
 * onMeasure sets a flag around the fitting. While that flag is set, setTextSize skips the exact
 * re-measure it otherwise forces at the current size, so no second measure runs during one already
 * in progress. Font padding is turned off, and text is always stored as spannable.
 */
package cz.dorvezo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import cz.dorvezo.gui.R;
import cz.dorvezo.util.TextUtil;

public class AutoAdjustFontTextView extends AppCompatTextView {
    private float mTextHeightCoefficient = 0.8f;
    private float mMinTextSize = 2;
    private float mMaxTextSize = 200;

    private boolean mMeasuring = false;

    public AutoAdjustFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setIncludeFontPadding(false);
        TypedArray a = null;
        try {
            // The finally block recycles the array even if reading an attribute throws.
            a = context.obtainStyledAttributes(attrs, R.styleable.AutoAdjustFont, defStyle, 0);

            mTextHeightCoefficient = a.getFloat(R.styleable.AutoAdjustFont_heightCoefficient, mTextHeightCoefficient);
            mMinTextSize = a.getDimension(R.styleable.AutoAdjustFont_minTextSize, mMinTextSize);
            mMaxTextSize = a.getDimension(R.styleable.AutoAdjustFont_maxTextSize, mMaxTextSize);
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
    }

    public AutoAdjustFontTextView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public AutoAdjustFontTextView(Context context) {
        // Reads no attributes, so the defaults of 0.8, 2 and 200 stay in force.
        super(context);
        setIncludeFontPadding(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The finally clause clears the flag even when fitting or measuring throws, so later
        // setTextSize calls do not keep skipping their re-measure.
        try {
            mMeasuring = true;
            TextUtil.adjustTextViewFontSize(this,
                    MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight(),
                    (int) (MeasureSpec.getSize(heightMeasureSpec) * mTextHeightCoefficient),
                    mMinTextSize, mMaxTextSize);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } finally {
            mMeasuring = false;
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // always keep the text in a spannable buffer
        type = BufferType.SPANNABLE;

        super.setText(text, type);
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        Layout layout = getLayout();
        if (layout != null)
            layout.increaseWidthTo(layout.getWidth() + 1);
        // re-measure with the new size unless called from onMeasure
        if (!mMeasuring) {
            // Re-measures at the view's current width and height as EXACTLY specs, so the new size
            // takes effect without waiting for a parent layout pass; before the first layout both
            // values are zero.
            super.measure(
                    MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
        }
    }

    public float getTextHeightCoefficient() {
        return mTextHeightCoefficient;
    }

    public float getMinTextSize() {
        return mMinTextSize;
    }

    public float getMaxTextSize() {
        return mMaxTextSize;
    }

    public void setTextHeightCoefficient(float textHeightCoefficient) {
        mTextHeightCoefficient = textHeightCoefficient;
    }

    public void setMinTextSize(float minTextSize) {
        mMinTextSize = minTextSize;
    }

    public void setMaxTextSize(float maxTextSize) {
        mMaxTextSize = maxTextSize;
    }
}
