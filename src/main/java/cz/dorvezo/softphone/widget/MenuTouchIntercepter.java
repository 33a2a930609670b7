package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

/**
 * Root of a popup menu layout: offers key events (back) to a listener before the views get them.
 */
public class MenuTouchIntercepter extends FrameLayout {
    public interface InterceptTouchListener {
        /**
         * @return true when the event was handled and must not go further
         */
        boolean didInterceptTouch(KeyEvent event);
    }

    private InterceptTouchListener mListener;

    public MenuTouchIntercepter(Context context) {
        super(context);
    }

    public MenuTouchIntercepter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterceptTouchListener(InterceptTouchListener listener) {
        mListener = listener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mListener != null && mListener.didInterceptTouch(event))
            return true;
        return super.dispatchKeyEvent(event);
    }
}
