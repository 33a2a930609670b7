package cz.dorvezo.util;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

import androidx.annotation.NonNull;

/**
 * A {@link TypefaceSpan} that draws with the given typeface (the platform span takes a Typeface
 * only from API 28); a null typeface leaves the text's own.
 */
public class SoftphoneTypefaceSpan extends TypefaceSpan {
    private final Typeface mTypeface;

    public SoftphoneTypefaceSpan(String family, Typeface typeface) {
        super(family);
        mTypeface = typeface;
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        apply(ds);
    }

    @Override
    public void updateMeasureState(@NonNull TextPaint paint) {
        apply(paint);
    }

    /**
     * Keeps a bold or italic style of the text that the typeface itself lacks, as fake bold or
     * skew.
     */
    private void apply(Paint paint) {
        if (mTypeface == null) {
            return;
        }
        final Typeface old = paint.getTypeface();
        final int oldStyle = old == null ? 0 : old.getStyle();
        final int missing = oldStyle & ~mTypeface.getStyle();
        if ((missing & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((missing & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }
        paint.setTypeface(mTypeface);
    }
}
