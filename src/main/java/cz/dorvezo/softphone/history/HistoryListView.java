/*
 * Extends ListView to act as its own scroll listener, turning raw scroll callbacks into two
 * signals for a HistoryViewListener: a scroll-direction hint and a request to load more history
 * near the bottom. onScroll records the latest positions, and onScrollStateChanged uses them once
 * scrolling stops. A loading flag blocks repeated load requests until finishLoading is called.
 */
package cz.dorvezo.softphone.history;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

public class HistoryListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * First visible position from the previous onScroll, used to tell direction and whether the
     * position changed.
     */
    private int mPreviousItem;

    /**
     * Set when loadStreams is requested and cleared only by finishLoading.
     */
    private boolean mIsLoading;

    private int mFirstVisibleItem;

    private int mVisibleItemCount;

    private int mTotalItemCount;

    /**
     * Rows from the top within which the direction is always reported as not scrolling up; 0 until
     * setPagingCount is called.
     */
    private int mPagingCount;

    private HistoryViewListener mHistoryViewListener;

    /**
     * How many rows from the end the last visible row may be and still trigger loading.
     */
    public static final int VISIBLE_THARESH_HOLD = 5;

    public static interface HistoryViewListener {
        void loadStreams();

        void onHistoryScrolling(boolean scrollingUp);
    }

    /** Constructor */
    public HistoryListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public HistoryListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HistoryListView(Context context) {
        super(context);
        init();
    }

    private void init() {
        this.setOnScrollListener(this);
    }

    public void setHistoryViewListener(HistoryViewListener listener) {
        mHistoryViewListener = listener;
    }

    public void setPagingCount(int count) {
        mPagingCount = count;
    }

    @Override
    public void onScroll(final AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        mFirstVisibleItem = firstVisibleItem;
        mVisibleItemCount = visibleItemCount;
        mTotalItemCount = totalItemCount;
        
        // Scrolling up means the first visible position went down, for example from 12 to 9.
        boolean scrollingUp = mPreviousItem > firstVisibleItem;
        
        // Past the paging count the real direction is reported, and near the top false is sent
        // instead; either way the listener hears only when the first visible position changed.
        if (mFirstVisibleItem > mPagingCount) {
            if (mPreviousItem != firstVisibleItem) {
                if (mHistoryViewListener != null) {
                    mHistoryViewListener.onHistoryScrolling(scrollingUp);
                }
            }
        } else {
            if (mPreviousItem != firstVisibleItem) {
                if (mHistoryViewListener != null) {
                    mHistoryViewListener.onHistoryScrolling(false);
                }
            }
        }
        
        mPreviousItem = mFirstVisibleItem;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The adapter is expected to be a HistoryAdapter, and it is told about every state change
        // even when no loading follows.
        HistoryAdapter adapter = (HistoryAdapter) this.getAdapter();

        if (adapter == null) {
            return;
        }

        adapter.onScrollStateChanged(scrollState);

        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // Loading needs the list scrolled off its top and the last visible row within
            // VISIBLE_THARESH_HOLD of the end: with 50 items, 10 visible and 35 first, 50 - 10 =
            // 40 is not above 35 + 5, so loading starts.
            if (mHistoryViewListener != null && mFirstVisibleItem > 0) {
                if (mTotalItemCount - mVisibleItemCount <= mFirstVisibleItem + VISIBLE_THARESH_HOLD) {
                    if (!mIsLoading) {
                        mIsLoading = true;
                        mHistoryViewListener.loadStreams();
                    }
                }
            }
        }
    }

    /**
     * Accepts only a HistoryAdapter, matching the cast in onScrollStateChanged; the inherited
     * setAdapter(ListAdapter) overload still exists.
     */
    public void setAdapter(HistoryAdapter adapter) {
        super.setAdapter(adapter);
    }
    
    /**
     * Must be called once loaded data arrives, or no further load request is sent.
     */
    public void finishLoading() {
        if (mIsLoading) {
            mIsLoading = false;    
        }
    }

    public int getFirstVisibleItem() {
        return mFirstVisibleItem;
    }

    public int getVisibleItemCount() {
        return mVisibleItemCount;
    }

    public int getTotalItemCount() {
        return mTotalItemCount;
    }
}
