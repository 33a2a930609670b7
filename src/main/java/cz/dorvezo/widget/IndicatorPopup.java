/*
 * Shows a floating value bubble in its own application-panel window just above a parent view,
 * centered at a horizontal position that can move. showIndicator adds the Bubble, a full-width
 * FrameLayout holding one IndicatorView, to the WindowManager and starts the press animation, and
 * move slides it sideways. dismiss only starts the reverse animation. The window is removed in
 * dismissComplete once the drawable reports the end of the transition through IndicatorView to
 * Bubble. mShowing keeps the window from being added twice or removed when absent, and
 * mViewLocation is filled by showIndicator and reused by move.
 */
package cz.dorvezo.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.IBinder;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.drawable.IndicatorDrawable;

/**
 * The indicator that appears when you slide the seek bar handle. It is basically just a 'floating' IndicatorView.
 */
public class IndicatorPopup {
    private final WindowManager mWindowManager;

    // the (private) layout of the floating popup itself
    private Bubble mPopupView;

    /**
     * True from the moment showIndicator adds the window until dismissComplete removes it,
     * whatever state the animation is in.
     */
    private boolean mShowing;

    /**
     * The parent's position in its window, captured during showIndicator and reused for every
     * later horizontal translation.
     */
    private int[] mViewLocation = new int[2];

    /**
     * Screen size, read once in the constructor. It is used both as the popup width and as the
     * bound for measuring.
     */
    private Point mScreenSize = new Point();

    public IndicatorPopup(Context context, AttributeSet attrs, int defStyleAttr, String defaultText) {
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mPopupView = new Bubble(context, attrs, defStyleAttr, defaultText);
        mScreenSize.set(
            AndroidUtil.getAndroidMetrics().getMetricsWidthPixels(),
            AndroidUtil.getAndroidMetrics().getMetricsHeightPixels());
    }

    /**
     * Removes the window first if it is shown, then recomputes the indicator's size from the new
     * sample text. The next showIndicator measures the popup again.
     */
    public void updateSizes(String defaultText) {
        dismissComplete();
        if (mPopupView != null) {
            mPopupView.mIndicatorView.resetSizes(defaultText);
        }
    }

    public void setOnIndicatorTransitionListener(IndicatorDrawable.OnIndicatorTransitionListener listener) {
        mOnIndicatorTransitionListener = listener;
    }

    /**
     * Width is forced to the full screen width and height is capped at the screen height, so
     * Bubble's measured height is the IndicatorView's height.
     */
    private void measureFloater() {
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(mScreenSize.x, View.MeasureSpec.EXACTLY);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(mScreenSize.y, View.MeasureSpec.AT_MOST);
        mPopupView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setValue(CharSequence value) {
        mPopupView.mIndicatorView.setValue(value);
    }

    public boolean isShowing() {
        return mShowing;
    }

    /**
     * If the popup is already showing, this only restarts the press animation instead of adding a
     * second window. Without a window token, that is with the parent not attached, nothing happens
     * and mShowing stays false.
     */
    public void showIndicator(View parent, Rect bounds) {
        if (isShowing()) {
            mPopupView.mIndicatorView.animationStart();
            return;
        }

        final IBinder token = parent.getWindowToken();
        if (token != null) {
            WindowManager.LayoutParams wParams = createPopupLayout(token);
            wParams.gravity = Gravity.START | Gravity.TOP;

            // Must run before translateViewIntoPosition, because it fills mViewLocation, whose x
            // that method reads.
            updateLayoutParamsForPosition(parent, wParams, bounds.bottom);
            mShowing = true;
            // bounds.centerX() is relative to the parent; translateViewIntoPosition adds the
            // parent's window x.
            translateViewIntoPosition(bounds.centerX());
            invokePopup(wParams);
        }
    }

    public void move(int x) {
        // Ignored unless showing, so mViewLocation always comes from the current show.
        if (!isShowing()) return;

        translateViewIntoPosition(x);
    }

    public void setColors(int primary, int secondary) {
        mPopupView.setColors(primary, secondary);
    }

    public void dismiss() {
        // The window stays attached until the animation ends and Bubble.onTransitionEnd calls
        // dismissComplete.
        mPopupView.mIndicatorView.animationEnd();
    }

    public void dismissComplete() {
        if (isShowing()) {
            mShowing = false;
            mWindowManager.removeViewImmediate(mPopupView);
        }
    }

    private void updateLayoutParamsForPosition(View parent, WindowManager.LayoutParams wParams, int viewLocationOffset) {
        measureFloater();

        final int popupHeight = mPopupView.getMeasuredHeight();
        final int paddingBottom = mPopupView.mIndicatorView.getPaddingBottom();

        parent.getLocationInWindow(mViewLocation);
        wParams.x = 0;
        // Example: parent at window y 500, bounds.bottom 40, popupHeight 200, paddingBottom 16
        // gives y = 500 - 200 + 40 + 16 = 356. The popup's bottom edge, 556, then lies
        // paddingBottom below the bounds' bottom, 540.
        wParams.y = mViewLocation[1] - popupHeight + viewLocationOffset + paddingBottom;
        wParams.width = mScreenSize.x;
        wParams.height = popupHeight;
    }

    private void translateViewIntoPosition(int xOffset) {
        // Turns a parent-relative x into a window x. For example, a parent at x 24 with xOffset
        // 100 centers the bubble at 124.
        mPopupView.setBubbleOffset(xOffset + mViewLocation[0]);
    }

    private void invokePopup(WindowManager.LayoutParams p) {
        mWindowManager.addView(mPopupView, p);
        mPopupView.mIndicatorView.animationStart();
    }

    private IndicatorDrawable.OnIndicatorTransitionListener mOnIndicatorTransitionListener;

    /**
     * Gravity START|TOP makes the x and y set later absolute offsets from the window's top-left.
     * The MATCH_PARENT size here is replaced by updateLayoutParamsForPosition.
     * TYPE_APPLICATION_PANEL with the parent's token attaches the popup to the parent's window.
     */
    private WindowManager.LayoutParams createPopupLayout(IBinder token) {
        WindowManager.LayoutParams p = new WindowManager.LayoutParams();
        p.gravity = Gravity.START | Gravity.TOP;
        p.width = ViewGroup.LayoutParams.MATCH_PARENT;
        p.height = ViewGroup.LayoutParams.MATCH_PARENT;
        p.format = PixelFormat.TRANSLUCENT;
        p.flags = computeFlags(p.flags);
        p.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        p.token = token;
        p.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;
        return p;
    }

    /**
     * First clears six flags, then sets four of them, so the result never depends on the incoming
     * values of those bits. The window never takes focus or touches and may extend past the screen
     * edges, while WATCH_OUTSIDE_TOUCH and ALT_FOCUSABLE_IM always end up cleared.
     */
    private int computeFlags(int curFlags) {
        curFlags &= ~(
                WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        curFlags |= WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES;
        curFlags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        curFlags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        curFlags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        return curFlags;
    }

    /**
     * The layout that spans the whole screen width. No touches pass into this view, nor any other interactions with
     * the user. The purpose of this overlay is to call the listener for transition events and provide one frame for the
     * {@link IndicatorView} which is then 'floating' on it, positioned through {@link #setBubbleOffset(int)}.
     */
    private class Bubble extends FrameLayout implements IndicatorDrawable.OnIndicatorTransitionListener {
        private IndicatorView mIndicatorView;
        /**
         * Bubble-local x where the indicator's center belongs. onLayout reuses it, so a new layout
         * pass keeps the position set by setBubbleOffset.
         */
        private int mOffset;

        public Bubble(Context context, AttributeSet attrs, int defStyle, String defaultText) {
            super(context);
            mIndicatorView = new IndicatorView(context, attrs, defStyle, defaultText);
            addView(mIndicatorView, new LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.START | Gravity.TOP));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Width is the full width the measure spec offers; height is only the indicator's.
            measureChildren(widthMeasureSpec, heightMeasureSpec);
            int width = MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(width, mIndicatorView.getMeasuredHeight());
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            final int centerOffset = mIndicatorView.getMeasuredWidth() / 2;
            // Example: indicator width 120 and mOffset 300 give left 240 and right 360.
            final int left = mOffset - centerOffset;
            final int top = 0;
            final int right = mIndicatorView.getMeasuredWidth() + left;
            final int bottom = mIndicatorView.getMeasuredHeight();
            mIndicatorView.layout(left, top, right, bottom);
        }

        /**
         * Moves the indicator horizontally so that it is centered on the given position.
         * @param offset The center position of the seek bar handle.
         */
        public void setBubbleOffset(int offset) {
            mOffset = offset;

            final int centerOffset = mIndicatorView.getMeasuredWidth() / 2;
            final int newLeft = offset - centerOffset;
            // Shifting by the difference from the current left moves the laid-out child without
            // requesting a new layout.
            final int deltaLeftRight = newLeft - mIndicatorView.getLeft();
            mIndicatorView.offsetLeftAndRight(deltaLeftRight);

            // Under software rendering the whole bubble is invalidated, so the moved indicator is
            // redrawn.
            if (!isHardwareAccelerated()) {
                invalidate();
            }
        }

        @Override
        public void onTransitionEnd() {
            if (mOnIndicatorTransitionListener != null) {
                mOnIndicatorTransitionListener.onTransitionEnd();
            }
            dismissComplete();
        }

        @Override
        public void onTransitionStart() {
            if (mOnIndicatorTransitionListener != null) {
                mOnIndicatorTransitionListener.onTransitionStart();
            }
        }

        public void setColors(int primary, int secondary) {
            mIndicatorView.setColors(primary, secondary);
        }
    }
}
