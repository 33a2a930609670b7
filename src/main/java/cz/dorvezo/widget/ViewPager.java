package cz.dorvezo.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A {@link androidx.viewpager.widget.ViewPager} whose swiping between pages can be turned off
 * (e.g. while a page is in edit mode); pages can still be changed from code.
 */
public class ViewPager extends androidx.viewpager.widget.ViewPager {
    private boolean mSwipingEnabled = true;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipingEnabled(boolean enabled) {
        mSwipingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mSwipingEnabled && super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mSwipingEnabled && super.onTouchEvent(ev);
    }
}
