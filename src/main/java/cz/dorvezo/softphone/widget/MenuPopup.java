/*
 * Shows rows of icons and labels in a popup placed above or below an anchor, and dismisses it on
 * any touch of the content, on the back key and after a row click. Rows are inflated from the
 * layout that getMenuItem gives, tagged with their position and added to the container; later they
 * are found by that tag to hide, relabel or enable them. Subclasses adjust it through the
 * alwaysOnTop, getMenuItem, getMenuIconVisibility and minimum-size hooks.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;

/**
 * Generic popup menu component that is dismissed on touch and on back press.
 */
public class MenuPopup extends PopupWindow implements MenuTouchIntercepter.InterceptTouchListener {

    /**
     * Interface definition for a callback to be invoked when a menu item is
     * clicked.
     */
    public interface OnMenuItemClickListener {
        /**
         * Implement this to do your work.
         *
         * @param pos Position of the Click menu item.
         */
        void onMenuItemSelected(int pos);
    }


    private final int mRowLayout;
    private final LayoutInflater mInflater;
    protected final LinearLayout mMenuContainer;

    Context mContext;
    private OnMenuItemClickListener mOnMenuItemClickListener;

    public MenuPopup(Context context, int layoutId) {
        super(context);

        setContentView(layoutId);
        mContext = context;

        // The root of the content layout must be a MenuTouchIntercepter or this cast fails; it
        // passes key events on to didInterceptTouch.
        MenuTouchIntercepter v = (MenuTouchIntercepter) getContentView();
        v.setInterceptTouchListener(this);
        // Returning false dismisses without using up the touch, so the view's own touch handling
        // still runs.
        v.setOnTouchListener((v1, event) -> {
            dismiss();
            return false;
        });

        // getMenuItem is called from the constructor, so a subclass override runs before that
        // subclass's own fields are set.
        mRowLayout = getMenuItem();
        mInflater = LayoutInflater.from(context);
        mMenuContainer = getContentView().findViewById(R.id.menu_container);

    }

    @Override
    protected void onMeasureAndLayout(Rect r, View contentView) {
        contentView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Measuring at exactly the screen width with unlimited height gives the full natural
        // height used for placement.
        contentView.measure(View.MeasureSpec.makeMeasureSpec(getScreenWidth(),
                View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        int height = contentView.getMeasuredHeight();

        // The side with more room wins: on a 2000 px screen, an anchor from 1500 to 1600 leaves
        // 1500 above versus 400 below, so y becomes 1500 minus the menu height.
        boolean showAbove = r.top > getScreenHeight() - r.bottom;

        int y;
        if (showAbove || alwaysOnTop()) {
            y = r.top - height;
        } else {
            y = r.bottom;
        }

        // showAbove reports only the room comparison, not alwaysOnTop, so it can be false while
        // the menu is placed above.
        setWidgetSpecs(y, showAbove);

        setMinChildWidth(mMenuContainer);
        setMinChildHeight(mMenuContainer);
    }

    @Override
    public void show(View anchor) {
        if (isShowing()) {
            return;
        }
        super.show(anchor);
    }

    protected void setMinChildWidth(LinearLayout menuContainer) {
    }

    protected void setMinChildHeight(LinearLayout menuContainer) {
    }

    protected boolean alwaysOnTop() {
        return false;
    }

    protected int getMenuItem() {
        return R.layout.menu_item;
    }

    @Override
    public boolean didInterceptTouch(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && isShowing()) {
            dismiss();
            return true;
        }
        return false;
    }

    public void clearMenu() {
        mMenuContainer.removeAllViews();
    }

    /**
     * Add a new menu item.
     *
     * @param pos   The menu position.
     * @param label The menu label.
     * @param icon  The menu icon.
     */
    public void addMenu(int pos, String label, Drawable icon) {
        View menuView = setupMenuItem(pos, label, icon);
        mMenuContainer.addView(menuView);
    }

    /**
     * Manually Change visibility of menu item
     */
    public void changeMenuVisibility(boolean isVisible, int pos) {
        // Tags are boxed Integers compared with equals, so the pos given to addMenu finds its row;
        // with duplicate positions only the first row found matches.
        View v = mMenuContainer.findViewWithTag(pos);
        if (v != null)
            v.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Change text of menu item
     */
    public void changeMenuText(String text, int pos) {
        View v = mMenuContainer.findViewWithTag(pos);
        if (v != null)
            ((TextView) v.findViewById(R.id.menu_text)).setText(text);
    }


    /**
     * Along with enabling the row, this switches the label between the enabled and disabled menu
     * text colours.
     */
    public void setEnabledMenu(int pos, boolean isBoolean) {
        View v = mMenuContainer.findViewWithTag(pos);
        if (v != null) {
            ((TextView) v.findViewById(R.id.menu_text)).setTextColor(
                    AndroidUtil.getColor(isBoolean ? R.color.menu_enabled_text_color : R.color.menu_disabled_text_color));
            v.setEnabled(isBoolean);
        }
    }

    protected int getMenuIconVisibility(Drawable icon) {
        return View.VISIBLE;
    }

    /**
     * Inflate a menu item layout.
     *
     * @param pos   The menu position.
     * @param label The menu label.
     * @param icon  The menu icon.
     * @return A menu item layout.
     */
    protected View setupMenuItem(final int pos, String label, Drawable icon) {
        // Inflating with a null parent means layout attributes on the row's root are not applied.
        View inflate = mInflater.inflate(mRowLayout, null);
        inflate.setTag(pos);

        ImageView imageView = inflate.findViewById(R.id.menu_icon);
        imageView.setImageDrawable(icon);
        imageView.setVisibility(getMenuIconVisibility(icon));

        TextView textView = inflate.findViewById(R.id.menu_text);
        textView.setText(label);

        // Register listener.
        inflate.setOnClickListener(v -> {
            // The popup closes before the listener runs, so the listener sees it already
            // dismissed.
            dismiss();
            if (mOnMenuItemClickListener != null) {
                mOnMenuItemClickListener.onMenuItemSelected(pos);
            }
        });

        return inflate;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        this.mOnMenuItemClickListener = onMenuItemClickListener;
    }
}
