package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cz.dorvezo.ali.AndroidUtil;

/**
 * A popup window that can be used to display contextual menus or dialogs.
 */
public abstract class PopupWindow extends android.widget.PopupWindow {
    /**
     * Set in mPrivateFlags by setWidgetSpecs and checked after onMeasureAndLayout. It is never
     * cleared, so after one successful show the check also passes on later calls.
     */
    private static final int MEASURE_AND_LAYOUT_DONE = 0x00000002;

    private final Context mContext;
    private final int mScreenWidth;
    private final int mScreenHeight;

    private boolean mDismissOnClick;
    private OnItemClickListener mOnItemClickListener;

    private final int[] mLocation = new int[2];

    private int mPopupY;

    private int mPrivateFlags;

    protected final Rect mRect = new Rect();

    /**
     * @param context The context
     */
    public PopupWindow(Context context) {
        super(context);
        mContext = context;
        // Focusable plus outside-touchable lets a touch outside the popup dismiss it.
        mDismissOnClick = true;
        setTouchable(true);
        setFocusable(true);
        setOutsideTouchable(true);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Screen size is captured once, at construction.
        mScreenWidth = AndroidUtil.getScreenWidth();
        mScreenHeight = AndroidUtil.getScreenHeight();
    }

    /**
     * Sets the content view of the popup window.
     *
     * @param layout The layout resource identifier
     */
    public void setContentView(int layout) {
        // With a null parent, the root's layout_* attributes of the inflated layout are not
        // applied.
        setContentView(LayoutInflater.from(mContext).inflate(layout, null));
    }

    /**
     * Gets the screen width.
     */
    protected int getScreenWidth() {
        return mScreenWidth;
    }

    /**
     * Gets the screen height.
     */
    protected int getScreenHeight() {
        return mScreenHeight;
    }

    public void setDismissOnClick(boolean value) {
        mDismissOnClick = value;
    }

    public boolean getDismissOnClick() {
        return mDismissOnClick;
    }

    /**
     * Sets the listener that listens for item clicks.
     *
     * @param listener The {@link OnItemClickListener}
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * Shows the popup window.
     *
     * @param anchor The anchor view.
     */
    public void show(View anchor) {
        show(anchor, 0);
    }

    /**
     * Shows the popup window.
     *
     * @param anchor The anchor view.
     * @param extraMargin An additional margin to add between the anchor view and the popup window(in pixels).
     */
    public void show(View anchor, int extraMargin) {
        View contentView = getContentView();
        if (contentView == null) {
            throw new IllegalStateException("You need to set the content view using the setContentView method");
        }

        // Transparent, so only the content view's own drawing is visible.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        anchor.getLocationOnScreen(mLocation);

        // Anchor bounds in screen coordinates. For example, an anchor at (100, 400) sized 50x30
        // gives (100, 400, 150, 430).
        mRect.set(mLocation[0], mLocation[1], mLocation[0] + anchor.getWidth(), mLocation[1] + anchor.getHeight());

        onMeasureAndLayout(mRect, contentView);

        if ((mPrivateFlags & MEASURE_AND_LAYOUT_DONE) != MEASURE_AND_LAYOUT_DONE) {
            throw new IllegalStateException("onMeasureAndLayout() did not set the widget specification by calling "
                    + "setWidgetSpecs()");
        }

        // showAtLocation may throw; the failure is logged and ignored
        try {
            // The popup's x is the anchor's left edge; its y is the value passed to setWidgetSpecs
            // plus extraMargin.
            showAtLocation(anchor, Gravity.NO_GRAVITY, mLocation[0],
                    mPopupY + extraMargin);
        } catch (Exception e) {
            Log.w("BasePopoverWidget", e);
        }
    }

    /**
     * Designed to be called from the subclass' onMeasureAndLayout method.
     *
     * @param popupY The popup view top margin (relative to the anchor
     *            view top)
     * @param fitToScreen Currently unused
     */
    protected void setWidgetSpecs(int popupY, boolean fitToScreen) {
        mPopupY = popupY;
        mPrivateFlags |= MEASURE_AND_LAYOUT_DONE;
    }

    /**
     * Callback that gets called when the popup window needs to measure and layout itself before being shown.
     *
     * @param anchorRect The anchor view rect on screen
     * @param contentView The inflated content view of the popup window. You MUST call setWidgetSpecs() before
     *            leaving this method or an IllegalStateException will be thrown. If the specs don't have to change
     *            from the default, you can pass whatever top margin is appropriate.
     */
    protected abstract void onMeasureAndLayout(Rect anchorRect, View contentView);

    protected Context getContext() {
        return mContext;
    }

    public interface OnItemClickListener {
        /**
         * Callback method to be invoked when a popup item is clicked.
         *
         * @param popup The popup window the click occurred on.
         * @param position The position of the item that was clicked.
         */
        void onItemClicked(PopupWindow popup, int position);
    }
}
