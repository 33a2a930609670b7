/*
 * Turns the floating button into a flat image button whose XML type decides the ripple content:
 * keypad and circle types get no content layer, and other types get a gradient of the background
 * colour. The constructor reads the type, an optional maximum ripple radius and the icon size,
 * then builds a transparent background whose ripple colour comes from the theme. Every later
 * setBackground reapplies the stored maximum radius when the drawable is a ripple.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.view.ViewGroup;

import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.theme.Theme;

public class ImageButton extends FloatActionButton {
    private static final Log LOG = new Log(ImageButton.class);
    public static final int TYPE_KEYPAD = 1;
    public static final int TYPE_CIRCLE = 2;
    public static final int TYPE_RECTANGLE = 3;

    private final int mDrawableType;

    private int mMaxRippleRadius;

    public ImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ImageButton);
        // The attribute falls back to TYPE_KEYPAD only when it is missing; an integer outside the
        // three types reaches the default branch of getDrawable.
        mDrawableType = typedArray.getInt(R.styleable.ImageButton_drawableType, TYPE_KEYPAD);

        int shape = 0;

        if(mDrawableType == TYPE_CIRCLE){
            shape = 1;
        }

        // -1 means no limit; the value is read before setButtonBackground so that the background
        // built there already gets the radius in setBackground.
        mMaxRippleRadius = typedArray.getDimensionPixelSize(R.styleable.ImageButton_rippleMaxRadius, -1);
        setButtonBackground(Color.TRANSPARENT, shape);

        // The icon size is WRAP_CONTENT when the attribute is absent.
        int iconSize = typedArray.getDimensionPixelSize(R.styleable.ImageButton_drawableIconSize, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutDimensions(iconSize, iconSize);

        typedArray.recycle();
    }


    @Override
    public void setButtonBackground(int backgroundColor, int shape, boolean setShadowElevation) {

        setBackgroundColor(backgroundColor);
        // The ripple colour comes from the theme key, not from the pressed colour that the base
        // class computes.
        setRippleColor(Theme.getColor("@keypad_highlighter"));

        setButtonBackground(this, setShadowElevation);
    }

    @Override
    public Drawable getBackgroundDrawable(int backgroundColor) {
        return getDrawable(backgroundColor, mDrawableType);
    }

    @Override
    public void setBackground(Drawable drawable) {
        super.setBackground(drawable);
        if (mMaxRippleRadius != -1)
            setRippleRadius(drawable, mMaxRippleRadius);
    }

    /**
     * Sets the max radius of the ripple that will be shown
     *
     * @param maxRadius of ripple within the button view
     *                  setting this will redraw the View and the ripple effect can be felt immediately
     */
    protected void setMaxRippleRadius(int maxRadius) {
        // Negative values are rejected with a warning, so the -1 "no limit" value cannot be set
        // here.
        if (maxRadius < 0) {
            LOG.warning("Max ripple radius was < 0!");
            return;
        }
        mMaxRippleRadius = maxRadius;
        setRippleRadius(getBackground(), mMaxRippleRadius);
    }

    public int getMaxRippleRadius() {
        return mMaxRippleRadius;
    }

    private Drawable getDrawable(int color, int drawableType) {
        switch (drawableType) {
            case TYPE_CIRCLE:
            case TYPE_KEYPAD:
                return null;

            default:
                return DrawableUtil.getGradient(color, 0, 0);
        }
    }

    /**
     * Drawables that are not ripples are left as they are.
     */
    private void setRippleRadius(Drawable drawable, int radius) {
        if (drawable instanceof RippleDrawable) {
            ((RippleDrawable) drawable).setRadius(radius);
        }
    }
}
