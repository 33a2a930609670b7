/*
 * Builds a shaped action button whose background is a RippleDrawable rebuilt from the stored
 * background colour, ripple colour, shape code and corner radius, with a centred ImageView icon
 * added in the constructor. The public setButtonBackground overloads all end in
 * setButtonBackground(int, int, boolean), which stores the colours and shape before the package
 * helper picks either a shadowed gradient with elevation or a plain content-plus-mask ripple.
 * Subclasses change the result by overriding getBackgroundDrawable and that three-argument
 * overload. A looping colour animation replaces the background for a while, and
 * stopBackgroundAnimation rebuilds it from the stored colour.
 */
package cz.dorvezo.softphone.widget;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.ColorInt;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.theme.OnThemeListener;
import cz.dorvezo.theme.rule.ColorRule;
import cz.dorvezo.theme.rule.ImageRule;
import cz.dorvezo.theme.rule.Rule;
import cz.dorvezo.util.Units;

/**
 * Button based on the Material design Spec for quick access action. Provides ripple feedback for
 * touch event and supports a drawable action icon for the center of the button.
 */
public class FloatActionButton extends ButtonView implements OnThemeListener {
    public static final int DEFAULT_VIEW_ALPHA = 255;
    /**
     * Icon edge length in dp, applied in the constructor through setLayoutDimensions.
     */
    private final int ICON_SIZE = 24;

    private final int DEFAULT_WIDTH = 28;

    private final ImageView mIcon;

    private ValueAnimator mAnimator;

    private Drawable mMask;

    /**
     * Shape code passed to DrawableUtil.getGradient by getBackgroundDrawable; the three-argument
     * setButtonBackground overwrites it, and it starts at 1.
     */
    private int mShape = 1;


    /**
     * Corner radius passed to getGradient; set by the four-argument setButtonBackground, which the
     * two-int overload calls with 0, and left unchanged by the other overloads.
     */
    private int mCornerRadius;

    private final int mViewAlpha = DEFAULT_VIEW_ALPHA;

    /**
     * With shadow, the view gets the elevation dimension and a gradient ripple content with no
     * mask; otherwise the content comes from getBackgroundDrawable and the mask from getMask, so
     * subclass overrides of either only affect the plain branch.
     */
    final void setButtonBackground(FloatActionButton fab, boolean setShadowElevation) {
        if(setShadowElevation)
            setButtonBackground(fab, AndroidUtil.getDrawable(R.drawable.fab_shadow));
        else
            setButtonBackground(fab);
    }

    private void setButtonBackground(FloatActionButton fab, Drawable shadowDrawable) {
        fab.setElevation(fab.getResources().getDimension(R.dimen.float_action_button_elevation));
        // This gradient uses radius 0 and shape 1, not mShape or mCornerRadius.
        fab.setBackground(new RippleDrawable(ColorStateList.valueOf(fab.getRippleColor()),
                DrawableUtil.getGradient(fab.getBackgroundColor(), 0, 1), null));
    }

    private void setButtonBackground(FloatActionButton fab) {
        fab.setBackground(new RippleDrawable(ColorStateList.valueOf(fab.getRippleColor()),
                fab.getBackgroundDrawable(fab.getBackgroundColor()), fab.getMask()));
    }

    /**
     * The ripple has no content layer and uses the gradient as its mask, so nothing is drawn at
     * rest and the pressed ripple is clipped to the given shape.
     */
    void setButtonBackgroundRippleColor(FloatActionButton fab, int backgroundColor, int shape) {
        fab.setBackgroundColor(backgroundColor);
        fab.setRippleColor(fab.makePressedColor());
        Drawable rectRipple = DrawableUtil.getGradient(backgroundColor, 0, shape);
        fab.setBackground(new RippleDrawable(ColorStateList.valueOf(fab.getRippleColor()), null, rectRipple));
    }


    @Override
    protected void setDefaultProperties() {
            setMinimumWidth(Units.dp(56));
            setMinimumHeight(Units.dp(56));
    }

    @Override
    public void setBackground(Drawable drawable) {
        // A plain colour drawable becomes a shadowed ripple with shape 1; any other drawable,
        // including the RippleDrawables built here, goes straight to the superclass, so this does
        // not recurse.
        if(drawable instanceof ColorDrawable)
            setButtonBackground(((ColorDrawable) drawable).getColor(), true);
        else
            super.setBackground(drawable);
    }


    public FloatActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDefaultProperties();

        mIcon = new ImageView(context);
        mIcon.setAdjustViewBounds(true);
        mIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The icon gets fixed 24 dp params centred in the parent; setActionDrawable or the
        // ImageButton icon-size attribute may replace them later.
        setLayoutDimensions(Units.dp(ICON_SIZE), Units.dp(ICON_SIZE));
        addView(mIcon);
    }


    public final void setButtonBackground(int backgroundColor) {
        setButtonBackground(backgroundColor, 1, false);
    }

    public final void setButtonBackground(int backgroundColor, boolean hasShadow) {
        setButtonBackground(backgroundColor, 1, hasShadow);
    }

    public final void setButtonBackground(int backgroundColor, int shape) {
        setButtonBackground(backgroundColor, shape, 0);
    }

    public final void setButtonBackground(int backgroundColor, int shape, int cornerRadius) {
        this.mCornerRadius = cornerRadius;
        setButtonBackground(backgroundColor, shape, false);
    }

    public void setButtonBackground(int backgroundColor, int shape, boolean setShadowElevation) {

        // The colours are stored first because the helpers read them back through
        // getBackgroundColor and getRippleColor.
        setBackgroundColor(backgroundColor);
        setRippleColor(makePressedColor());

        this.mShape = shape;

        setButtonBackground(this, setShadowElevation);

    }

    public void setIconDrawable(Drawable drawable) {
        mIcon.setImageDrawable(drawable);
    }

    /**
     * Sets the FAB icon drawable tint color and updates the FAB icon with
     * it.
     *
     * @param color The color to be set to icon tint color.
     */
    public void setIconDrawableColor(int color) {
        // Tinting goes through the ImageView tint list, so the drawable is not altered and a later
        // setIconDrawable keeps the same tint.
        mIcon.setImageTintList(ColorStateList.valueOf(color));
    }

    public void setLayoutDimensions(int width, int height) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        mIcon.setLayoutParams(lp);
    }

    /**
     * Scales only positive sizes, so WRAP_CONTENT and MATCH_PARENT stay as they are; the compound
     * assignment truncates, e.g. a width of 75 px with factor 0.5 becomes 37.
     */
    public void adjustIconDimensions(float factor){
        ViewGroup.LayoutParams params = mIcon.getLayoutParams();
            if (params.width > 0)
                params.width *= factor;
            if (params.height > 0)
                params.height *= factor;

        mIcon.setLayoutParams(params);
    }

    /**
     * Set the background color and the ripple shown when this view is pressed.
     *
     * @param color Used as background color for this view.
     */
    public void setBackgroundRippleColor(Integer color) {
        setButtonBackgroundRippleColor(this, color, 0);
    }

    /**
     * Set the background color and the ripple shown when this view is pressed.
     *
     * @param color Used as background color for this view.
     */
    public void setBackgroundRippleColor(Integer color, int shape) {
        setButtonBackgroundRippleColor(this, color, shape);
    }

    /**
     * @see #playBackgroundAnimation(int, int)
     */
    public void playBackgroundAnimation() {
        playBackgroundAnimation(getBackgroundColor(), makePressedColor());
    }

    /**
     * @see #playBackgroundAnimation(int, int)
     */
    public void playBackgroundAnimation(@ColorInt int colorTo) {
        playBackgroundAnimation(getBackgroundColor(), colorTo);
    }

    /**
     * Sets an animation that plays in endless cycles
     * Works with external events to kill the animation
     */
    public void playBackgroundAnimation(@ColorInt int colorFrom, @ColorInt int colorTo) {
        // Only a call made while no animator exists starts anything; later calls, even with other
        // colours, are ignored until stopBackgroundAnimation clears mAnimator.
        if(mAnimator == null) {
            mAnimator = new ValueAnimator();
            mAnimator.setIntValues(colorFrom, colorTo);
            mAnimator.setEvaluator(new ArgbEvaluator());
            // Each frame passes setBackground a new gradient (radius 0, shape 1) in the colour
            // that ArgbEvaluator blends.
            mAnimator.addUpdateListener(animator -> setBackground(DrawableUtil.getGradient(
                    (int) animator.getAnimatedValue(), 0, 1)));
            // With REVERSE and INFINITE the colour runs from colorFrom to colorTo and back again,
            // 1000 ms each way, until stopped.
            mAnimator.setRepeatMode(ValueAnimator.REVERSE);
            mAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mAnimator.setDuration(1000);
            mAnimator.start();
        }

    }

    public void stopBackgroundAnimation() {
        if(mAnimator!= null){
            mAnimator.end();
            mAnimator = null;
            // Rebuilds the normal background with shape 1 and no shadow from getBackgroundColor,
            // whatever shape or shadow was used before.
            setButtonBackground(getBackgroundColor());
        }
    }

    public Drawable getBackgroundDrawable(int backgroundColor) {
        return DrawableUtil.getGradient(backgroundColor, mCornerRadius, mShape);
    }

    /**
     * Updates the icon drawable or its tint from theme rules
     */
    @Override
    public boolean onTheme(Rule rule) {
        // Image and colour rules return true even when their value is null, so the rule counts as
        // handled while the icon stays unchanged.
        if (rule instanceof ImageRule) {
            Drawable drawable = ((ImageRule) rule).get();
            if (drawable != null)
                setIconDrawable(drawable);

            return true;
        }
        if (rule instanceof ColorRule) {
            Integer tintColor = ((ColorRule) rule).get();
            if (tintColor != null)
                setIconDrawableColor(tintColor);
            return true;
        }

        return false;

    }

    public Drawable getMask() {
        return mMask;
    }

    public void setMask(Drawable mask) {
        this.mMask = mask;
    }


    public static void setActionDrawable(FloatActionButton button, Drawable drawable) {
        if (drawable == null || button == null)
            return;
        // Sizes the icon to the drawable's intrinsic pixel size; a drawable without one reports
        // -1, which equals MATCH_PARENT.
        button.setLayoutDimensions(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        button.setIconDrawable(drawable);
    }
}
