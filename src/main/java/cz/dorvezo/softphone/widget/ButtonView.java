package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Base of the round buttons: keeps a background color and the ripple color shown when pressed.
 * Subclasses build the actual background drawable from these colors.
 */
public class ButtonView extends RelativeLayout {
    /**
     * Share of the brightness kept by {@link #makePressedColor()}.
     */
    private static final float PRESSED_FACTOR = 0.8f;

    private int mBackgroundColor = Color.TRANSPARENT;
    private int mRippleColor = Color.TRANSPARENT;

    public ButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Hook for the default size and look; does nothing by default.
     */
    protected void setDefaultProperties() {
    }

    /**
     * Only stores the color; the subclass builds the background from it.
     */
    @Override
    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    /**
     * A null color leaves the ripple color unchanged.
     */
    public void setRippleColor(Integer color) {
        if (color != null)
            mRippleColor = color;
    }

    public int getRippleColor() {
        return mRippleColor;
    }

    /**
     * The background color darkened to 80 %, same alpha.
     */
    public int makePressedColor() {
        int c = mBackgroundColor;
        return Color.argb(Color.alpha(c),
                (int) (Color.red(c) * PRESSED_FACTOR),
                (int) (Color.green(c) * PRESSED_FACTOR),
                (int) (Color.blue(c) * PRESSED_FACTOR));
    }
}
