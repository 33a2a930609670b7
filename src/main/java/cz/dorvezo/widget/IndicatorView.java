/*
 * Draws a value bubble: an IndicatorDrawable painted behind a single white, single-line TextView
 * that holds the value. resetSizes measures sample text with a minus prefix to fix a square size,
 * mSize. That size sets both the label's layout params and this view's measured size. onLayout
 * puts the label in the padded top-left square and gives the drawable the whole padded area.
 * animationStart and animationEnd move the drawable between its pressed and normal states. The
 * drawable's transition callbacks show the label and are passed on to the parent if it listens,
 * which is how IndicatorPopup learns when to remove its window.
 */
package cz.dorvezo.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Application;
import cz.dorvezo.drawable.HandleDrawable;
import cz.dorvezo.drawable.IndicatorDrawable;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.Units;
import cz.dorvezo.util.ViewUtil;

/**
 * The bubble with a value label, drawn by an {@link IndicatorDrawable}.
 */
public class IndicatorView extends ViewGroup implements IndicatorDrawable.OnIndicatorTransitionListener {
    private TextView mNumberIndicator;

    private IndicatorDrawable mIndicatorDrawable;

    private int mSeparation;

    private static final int PADDING_IN_DP = Units.dp(4.0f);
    private static final int ELEVATION_IN_DP = Units.dp(8.0f);
    private static final int SEPARATION_IN_DP = Units.dp(30.0f);

    /**
     * The width and height of the indicator plus the internal padding
     */
    private int mSize;

    public IndicatorView(Context context) {
        this(context, null);
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndicatorView(Context context, AttributeSet attrs, int defStyle) {
        // Uses "0" as the sample text for sizing.
        this(context, attrs, defStyle, "0");
    }

    public IndicatorView(Context context, AttributeSet attrs, int defStyle, String defaultText) {
        super(context, attrs, defStyle);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.Slider);
        try {
            // Twice the base padding, used on all four sides of this view, on the label's left and
            // right, and as the drawable's external offset.
            int paddingInPx = PADDING_IN_DP * 2;

            mNumberIndicator = new TextView(context);
            Typeface font = Application.instance().getDefaultFont();
            mNumberIndicator.setTypeface(font);
            mNumberIndicator.setTextColor(Color.WHITE);
            mNumberIndicator.setPadding(paddingInPx, 0, paddingInPx, 0);
            mNumberIndicator.setGravity(Gravity.CENTER);
            mNumberIndicator.setText(defaultText);
            mNumberIndicator.setSingleLine(true);
            // The label stays hidden until the drawable's transition starts, and animationEnd
            // hides it again.
            mNumberIndicator.setVisibility(INVISIBLE);
            ViewUtil.API.setLocaleTextDirection(mNumberIndicator);
            setPadding(paddingInPx, paddingInPx, paddingInPx, paddingInPx);
            // Must run before the first measure, because onMeasure reads mSize. It also adds the
            // label as the only child.
            resetSizes(defaultText);
            mSeparation = SEPARATION_IN_DP;
            int handleSize = HandleDrawable.DEFAULT_SIZE_IN_DP;

            ColorStateList fillColor = array.getColorStateList(R.styleable.Slider_s_indicatorColor);
            // When the style sets no s_indicatorColor, a fixed default fill color is used.
            if (fillColor == null) {
                int defaultFillColor = 0xFF009688;
                fillColor = ColorStateList.valueOf(defaultFillColor);
            }
            mIndicatorDrawable = new IndicatorDrawable(fillColor, handleSize);
            // Together with verifyDrawable, this lets the drawable's invalidations and scheduled
            // animation frames reach this view.
            mIndicatorDrawable.setCallback(this);
            mIndicatorDrawable.setOnIndicatorTransitionListener(this);
            mIndicatorDrawable.setExternalOffset(paddingInPx);

            float elevation = array.getDimension(R.styleable.Slider_s_indicatorElevation, ELEVATION_IN_DP);
            setElevation(elevation);
            // The outline follows the drawable's path, so the elevation shadow takes the bubble's
            // shape rather than the view's rectangle.
            setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setConvexPath(mIndicatorDrawable.getPath());
                }
            });
        } finally {
            if (array != null) {
                array.recycle();
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The drawable is painted before the children, so the label sits on top of it.
        mIndicatorDrawable.draw(canvas);
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The incoming specs are ignored for this view's own size. Example: with mSize 100,
        // padding 8 and separation s, width is 116 and height is 100 + 16 + (int)(41.0f) / 2 + s =
        // 136 + s.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(
                mSize + getPaddingLeft() + getPaddingRight(),
                mSize + getPaddingTop() + getPaddingBottom() + (int) (mSize * .41f) / 2 + mSeparation);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int left = getPaddingLeft();
        final int top = getPaddingTop();
        final int right = getWidth() - getPaddingRight();
        final int bottom = getHeight() - getPaddingBottom();

        // The label takes only an mSize square at the padded top-left. The drawable gets the whole
        // padded area, including the space below the label.
        mNumberIndicator.layout(left, top, left + mSize, top + mSize);
        mIndicatorDrawable.setBounds(left, top, right, bottom);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == mIndicatorDrawable || super.verifyDrawable(who);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        animationStart();
    }

    public void animationStart() {
        // Any running drawable animation is stopped before the next one starts, the same as in
        // animationEnd.
        mIndicatorDrawable.stop();
        mIndicatorDrawable.animateToPressedState();
    }

    public void animationEnd() {
        mIndicatorDrawable.stop();
        // The label disappears at once, when the collapse begins rather than when it ends.
        mNumberIndicator.setVisibility(INVISIBLE);
        mIndicatorDrawable.animateToNormalState();
    }

    public void setValue(CharSequence v) {
        mNumberIndicator.setText(v);
    }

    public CharSequence getValue() {
        return mNumberIndicator.getText();
    }

    public void setColors(int primary, int secondary) {
        mIndicatorDrawable.setColors(primary, secondary);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mIndicatorDrawable.stop();
    }

    /**
     * Measures "-" + defaultText within the screen size and takes the larger dimension, so the
     * label is square. For example, text measuring 90x48 gives mSize 90. The label keeps this
     * prefixed text until setValue replaces it. Removing and re-adding the label replaces its
     * layout params and keeps it the only child.
     */
    public void resetSizes(String defaultText) {
        int virtualWidth = AndroidUtil.getAndroidMetrics().getMetricsWidthPixels();
        int virtualHeight = AndroidUtil.getAndroidMetrics().getMetricsHeightPixels();
        int widthMeasureSpec = MeasureSpec.makeMeasureSpec(virtualWidth, MeasureSpec.AT_MOST);
        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(virtualHeight, MeasureSpec.AT_MOST);
        mNumberIndicator.setText(String.format("-%s", defaultText));
        mNumberIndicator.measure(widthMeasureSpec, heightMeasureSpec);
        mSize = Math.max(mNumberIndicator.getMeasuredWidth(), mNumberIndicator.getMeasuredHeight());
        removeView(mNumberIndicator);
        addView(mNumberIndicator, new FrameLayout.LayoutParams(mSize, mSize, Gravity.START | Gravity.TOP));
    }

    @Override
    public void onTransitionStart() {
        // The label becomes visible as the drawable starts its transition. The event is then
        // passed on to a listening parent, such as IndicatorPopup's Bubble.
        mNumberIndicator.setVisibility(VISIBLE);
        if (getParent() instanceof IndicatorDrawable.OnIndicatorTransitionListener) {
            ((IndicatorDrawable.OnIndicatorTransitionListener) getParent()).onTransitionStart();
        }
    }

    @Override
    public void onTransitionEnd() {
        // When the parent is IndicatorPopup's Bubble, this ends with the popup window being
        // removed.
        if (getParent() instanceof IndicatorDrawable.OnIndicatorTransitionListener) {
            ((IndicatorDrawable.OnIndicatorTransitionListener) getParent()).onTransitionEnd();
        }
    }
}
