/*
 * Draws a header pinned at the top of a list, overlaying its rows. An adapter implementing
 * PinnedHeaderAdapter decides, from the first visible position, the header's content, alpha and
 * vertical offset. The header is not a real child. It is measured and laid out next to the list in
 * onMeasure and onLayout, then drawn by hand after the list's children in dispatchDraw. Without
 * such an adapter the state stays GONE and the header is never drawn.
 */
package cz.dorvezo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import cz.dorvezo.util.ViewUtil;

public final class PinnedHeaderListView extends ListView {
    private View mHeaderView;
    private int mHeaderViewWidth;
    private int mHeaderViewHeight;
    private PinnedHeaderAdapter mAdapter;

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int definitionStyle) {
        super(context, attrs, definitionStyle);
    }

    public void setPinnedHeaderView(int layoutResID) {
        // Inflated with the list as parent, so it gets proper layout params, but it is not
        // attached to it.
        setPinnedHeaderView(LayoutInflater.from(getContext())
                .inflate(layoutResID, this, false));
    }

    public void setPinnedHeaderView(View view) {
        mHeaderView = view;
        requestLayout();
    }

    @Override 
    public void setAdapter(ListAdapter adapter) { 
        super.setAdapter(adapter); 
        // Any other adapter clears mAdapter, which turns the pinned header off.
        if ( adapter instanceof PinnedHeaderAdapter ) 
            mAdapter = (PinnedHeaderAdapter) adapter; 
        else
            mAdapter = null;
    } 

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mHeaderView == null) {
            return;
        }
        // Measured with the list's own specs. Width and height are cached for layoutHeaderView.
        measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
        mHeaderViewWidth = mHeaderView.getMeasuredWidth();
        mHeaderViewHeight = mHeaderView.getMeasuredHeight();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mHeaderView == null) {
            return;
        }
        layoutHeaderView();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mHeaderView == null) {
            return;
        }

        int firstVisiblePosition = getFirstVisiblePosition();
        // Starts as the first visible position and moves on by one once the first row has scrolled
        // fully out of view.
        int section = firstVisiblePosition;

        int pinnedHeaderState = PinnedHeaderAdapter.PINNED_HEADER_GONE;
        int headerVisibilityAlpha = 255;
        if (mAdapter != null) {
            pinnedHeaderState = mAdapter.getPinnedHeaderVisibility(firstVisiblePosition);
        }

        switch (pinnedHeaderState) {
        case PinnedHeaderAdapter.PINNED_HEADER_VISIBLE:
            mAdapter.configurePinnedHeader(mHeaderView, firstVisiblePosition, 255);
            // Lays the header out again only if a displaced state moved it earlier.
            if (mHeaderView.getTop() != 0) {
                layoutHeaderView();
            }
            break;
        case PinnedHeaderAdapter.PINNED_HEADER_DISPLACED:
            // Where the next row begins, measured from the list's top: the first row's bottom plus
            // the divider.
            int bottomOfFirstViewItem = getChildAt(0).getBottom() + getDividerHeight();
            final int headerHeight = mHeaderView.getHeight();

            if (bottomOfFirstViewItem < 0) {
                // A negative value means the first row and its divider are above the top, so the
                // header shows the next position.
                section++;
            }
            int headerTop;
            // Example: headerHeight 60 and bottom 40 give headerTop -20 and alpha 40*255/60 = 170.
            // With bottom at 60 or more, or negative, the header stays at top 0 with alpha 255.
            if (bottomOfFirstViewItem >= headerHeight || bottomOfFirstViewItem < 0) {
                headerTop = 0;
            } else {
                headerTop = bottomOfFirstViewItem - headerHeight;
                headerVisibilityAlpha = (bottomOfFirstViewItem * 255) / headerHeight; 
            }

            mAdapter.configurePinnedHeader(mHeaderView, section, headerVisibilityAlpha);
            if (mHeaderView.getTop() != headerTop) {
                // layoutHeaderView puts the top back at 0, and the offset then moves it to
                // headerTop.
                layoutHeaderView();
                mHeaderView.offsetTopAndBottom(headerTop);
            }
            break;
        case PinnedHeaderAdapter.PINNED_HEADER_GONE:
        // GONE and unknown states return before drawChild, so the header isn't drawn.
        default:
            return;
        }

        // Drawn after super.dispatchDraw, so the header paints over the rows.
        drawChild(canvas, mHeaderView, getDrawingTime());
    }
 
    /**
     * Places the header at the list's top-left at its cached measured size.
     */
    private void layoutHeaderView() {
        if (!ViewUtil.API.isRtl(this)) {
            mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
        } else {
            mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
        }
    }

    /**
     * getPinnedHeaderVisibility returns one of the three constants for the first visible position.
     * configurePinnedHeader binds the header to a position, with an alpha from 0 to 255.
     */
    public interface PinnedHeaderAdapter {
        int PINNED_HEADER_GONE = 0;
        int PINNED_HEADER_VISIBLE = 1;
        int PINNED_HEADER_DISPLACED = 2;
        int getPinnedHeaderVisibility(int position);
        void configurePinnedHeader(View header, int position, int alpha);
    }
}
