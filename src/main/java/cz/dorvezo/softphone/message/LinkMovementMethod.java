/*
 * Extends the platform link movement so that a LongClickableSpan under the finger gets a delayed
 * long-press callback. ACTION_DOWN finds the span at the touch offset and posts a runnable on a
 * main-thread handler after the system long-press timeout. ACTION_UP or ACTION_CANCEL removes that
 * runnable. If it already fired, the flag it set makes the UP be consumed, so the superclass never
 * clicks the span. The shared instance keeps one pending runnable and one flag for every TextView
 * that uses it.
 */
package cz.dorvezo.softphone.message;

import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * Link movement that also tells a {@link LongClickableSpan} about a long press on it; the tap
 * that ends a long press is then not a click.
 */
public class LinkMovementMethod extends android.text.method.LinkMovementMethod {

    /** A link span that can be long-pressed too. */
    public abstract static class LongClickableSpan extends ClickableSpan {
        public abstract void onLongClick(@NonNull View widget);
    }

    private static LinkMovementMethod sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mPendingLongClick;
    private boolean mLongClicked;

    public static LinkMovementMethod getInstance() {
        if (sInstance == null)
            sInstance = new LinkMovementMethod();
        return sInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            LongClickableSpan span = findSpan(widget, buffer, event);
            // A new press drops any long press still pending from an earlier gesture and clears
            // the flag, so a stale timer cannot act on this one.
            cancelLongClick();
            mLongClicked = false;
            if (span != null) {
                mPendingLongClick = () -> {
                    mLongClicked = true;
                    span.onLongClick(widget);
                };
                // The runnable captures this span and widget, and runs only if no UP or CANCEL
                // arrives within the long-press timeout.
                mHandler.postDelayed(mPendingLongClick, ViewConfiguration.getLongPressTimeout());
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            cancelLongClick();
            // After a long press the UP returns true without reaching the superclass, which would
            // otherwise call onClick on the same span.
            if (mLongClicked) {
                mLongClicked = false;
                return true;
            }
        }
        // DOWN, MOVE and ordinary UP events still reach the platform movement, which does the
        // normal link click and selection.
        return super.onTouchEvent(widget, buffer, event);
    }

    private void cancelLongClick() {
        if (mPendingLongClick != null) {
            mHandler.removeCallbacks(mPendingLongClick);
            mPendingLongClick = null;
        }
    }

    private static LongClickableSpan findSpan(TextView widget, Spannable buffer, MotionEvent event) {
        // Converts the touch into layout coordinates by removing padding and adding scroll. For
        // example, a tap at x 120 with left padding 16 and no scroll maps to x 104.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        Layout layout = widget.getLayout();
        // Until the text has been laid out there is no offset to look up, so no span is found.
        if (layout == null)
            return null;
        int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
        LongClickableSpan[] spans = buffer.getSpans(offset, offset, LongClickableSpan.class);
        // The offset is the nearest character, so a touch just past a line's end can still hit a
        // span ending there. When spans overlap, only the first one returned is used.
        return spans.length > 0 ? spans[0] : null;
    }
}
