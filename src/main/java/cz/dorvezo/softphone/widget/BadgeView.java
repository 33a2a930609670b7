/*
 * A count badge drawn as text on a themed oval. onMeasure sizes it from the bold text bounds,
 * padding and the oval's intrinsic size, and onDraw centers the text by hand inside that size.
 * setText requests a new layout when the text changes, so the badge grows or shrinks with its
 * content. Size holds a float width and height pair for these calculations.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Units;

public class BadgeView extends AppCompatTextView {

    private static class Size {
        public float mWidth = 0.f;
        public float mHeight = 0.f;

        public Size () { }

        public Size (float cx, float cy) {
            mWidth = cx;
            mHeight = cy;
        }

        public float width() {
            return mWidth;
        }

        public float height() {
            return mHeight;
        }

        public void set (float cx, float cy) {
            mWidth = cx;
            mHeight = cy;
        }

        /**
         * Adds 0.5 and truncates, which rounds non-negative values half up. For example, 12.5
         * becomes 13 and 12.4 becomes 12.
         */
        public void round() {
            mWidth = (float)(int)(mWidth + 0.5f);
            mHeight = (float)(int)(mHeight + 0.5f);
        }

        @NonNull
        @Override
        public String toString() {
            return "[" + mWidth + " x " + mHeight + "]";
        }
    }

    private final Rect mBounds = new Rect();
    /**
     * Replaced in setupBadgeView by the background's intrinsic size, the smallest the badge is
     * measured.
     */
    private Size mMinSize = new Size();
    private final Size mTextSize = new Size();
    private final Size mTotalSize = new Size();
    private final Size mPadding = new Size();
    private float mFontHeight;

    public BadgeView(@NonNull Context context) {
        super(context);
        setupBadgeView();
    }

    public BadgeView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setupBadgeView();
    }

    public BadgeView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupBadgeView();
    }

    private void setupBadgeView () {
        Drawable bg = DrawableUtil.getGradient(Theme.getColor("@badge"), Units.dp(11.f), GradientDrawable.OVAL);
        setTextColor(Theme.getColor("@badge_text"));
        setBackground(bg);
        setTag("badge");

        mMinSize = new Size(bg.getIntrinsicWidth(), bg.getIntrinsicHeight());
        // The font size is captured once here, so both measuring and drawing keep this size even
        // if the text size changes later.
        mFontHeight = getTextSize();
        // Total padding per axis is 1.25 times the font size. For example, 16 px text gives 20 px.
        mPadding.set(mFontHeight * 1.25f, mFontHeight * 1.25f);
    }

    /**
     * A fresh bold paint on each call, in the current text color and the captured font size.
     */
    private TextPaint getProperTextPaint () {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getTextColors().getDefaultColor());
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(mFontHeight);
        return paint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint paint = getProperTextPaint();
        float xPos = (mTotalSize.width() - mTextSize.width()) * 0.5f;
        // The baseline sits at the bottom of the text box once it is centered vertically in the
        // measured height.
        float yPos = mTotalSize.height() - (mTotalSize.height() - mTextSize.height()) * 0.5f;

        if (getText().toString().equals("1")) { // shift a lone "1" one pixel to the left
            xPos -= 1.f;
        }

        canvas.drawText(getText().toString(), (int)xPos, (int)yPos, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The text plus padding is widened so it is never narrower than tall, then clamped to the
        // background's minimum size. The width parity is matched to the text width parity so the
        // text can be centered on whole pixels.
        final TextPaint paint = getProperTextPaint();
        final String text = getText().toString();
        paint.getTextBounds(text, 0, text.length(), mBounds);

        mTextSize.set(mBounds.width(), mBounds.height());

        // For example, with 16 px text and bounds of 11 × 14, turn is 3 and the size is 34 × 34.
        // Since 34 is even and 11 is odd, the width becomes 35. The parent's measure specs are not
        // consulted.
        float turn = Math.max(0.f, mTextSize.height() - mTextSize.width());
        mTotalSize.set(mTextSize.width() + mPadding.width() + turn, mTextSize.height() + mPadding.height());
        mTotalSize.set(Math.max(mTotalSize.width(), mMinSize.width()), Math.max(mTotalSize.height(), mMinSize.height()));

        mTotalSize.round();

        if (((int)mTotalSize.width() % 2) != ((int)mTextSize.width() % 2)) {
            mTotalSize.mWidth += 1.f;
        }

        setMeasuredDimension((int)mTotalSize.width(), (int)mTotalSize.height());
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // A new layout is requested only for different text, and always for null.
        CharSequence currentText = getText();
        super.setText(text, type);
        if (text == null || !text.equals(currentText)){
            requestLayout();
            invalidate();
        }
    }
}
