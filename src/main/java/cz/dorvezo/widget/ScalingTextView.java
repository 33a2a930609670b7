package cz.dorvezo.widget;

import android.graphics.Paint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Shrinks the text of a view so that it fits on one line.
 */
public final class ScalingTextView {
    private static final float STEP_PX = 1f;

    private ScalingTextView() {
    }

    /**
     * Sets the largest text size from {@code originalTextSize} down to {@code minTextSize} (both
     * in px) at which the whole text fits the view's inner width; {@code minTextSize} when none
     * does. Without a laid-out width the original size is kept.
     */
    public static void resizeText(TextView view, float originalTextSize, float minTextSize) {
        int available = view.getWidth() - view.getCompoundPaddingLeft() - view.getCompoundPaddingRight();
        CharSequence text = view.getText();
        if (available <= 0 || text == null || text.length() == 0) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);
            return;
        }
        Paint paint = new Paint(view.getPaint());
        float size = originalTextSize;
        paint.setTextSize(size);
        while (size > minTextSize && paint.measureText(text, 0, text.length()) > available) {
            size = Math.max(minTextSize, size - STEP_PX);
            paint.setTextSize(size);
        }
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
