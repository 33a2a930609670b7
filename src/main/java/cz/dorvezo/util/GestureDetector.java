package cz.dorvezo.util;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewConfiguration;

import cz.dorvezo.ali.Log;

/**
 * Tells a tap, a double tap and a long press on a view apart. A tap is reported only after the
 * double-tap timeout passed without a second tap, so a double tap never reports a tap too.
 */
public class GestureDetector {
    private static final Log LOG = new Log(GestureDetector.class);

    public interface GestureListener {
        void onClick(View view);

        void onDoubleClick(View view);

        /**
         * @return true when the long press was consumed
         */
        boolean onLongClick(View view);
    }

    private final String mName;
    private final GestureListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mPendingClick;

    /**
     * @param name names the detector in the log
     */
    public GestureDetector(String name, GestureListener listener) {
        mName = name;
        mListener = listener;
    }

    /**
     * Takes over the click and long-click listeners of the view.
     */
    public void setToView(View view) {
        view.setOnClickListener(this::onTap);
        view.setOnLongClickListener(v -> {
            cancelPendingClick();
            LOG.debug("%s: long press", mName);
            return mListener.onLongClick(v);
        });
    }

    private void onTap(View view) {
        if (mPendingClick != null) {
            cancelPendingClick();
            LOG.debug("%s: double tap", mName);
            mListener.onDoubleClick(view);
            return;
        }
        mPendingClick = () -> {
            mPendingClick = null;
            LOG.debug("%s: tap", mName);
            mListener.onClick(view);
        };
        mHandler.postDelayed(mPendingClick, ViewConfiguration.getDoubleTapTimeout());
    }

    private void cancelPendingClick() {
        if (mPendingClick != null) {
            mHandler.removeCallbacks(mPendingClick);
            mPendingClick = null;
        }
    }
}
