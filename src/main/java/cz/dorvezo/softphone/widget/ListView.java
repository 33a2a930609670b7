/*
 * Adds load-more paging to the platform ListView: it listens to its own scrolling, remembers the
 * last scroll position and, when scrolling stops near the end, shows a footer view and asks a
 * LoadStreamListener for more data. The caller must call finishLoading when the data arrives,
 * which removes the footer and allows the next request.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;

public class ListView extends android.widget.ListView implements AbsListView.OnScrollListener {
    private int mFirstVisibleItem;
    private int mVisibleItemCount;
    private int mTotalItemCount;
    public static final int VISIBLE_THARESH_HOLD = 5;

    private LoadStreamListener mLoadStreamListener;
    private View mFooterView;
    private boolean mIsLoading;

    public void setLoadStreamsListener(LoadStreamListener listener) {
        mLoadStreamListener = listener;
    }

    public ListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnScrollListener(this);
    }

    public ListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public ListView(Context context) {
        super(context);
        setOnScrollListener(this);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.mFirstVisibleItem = firstVisibleItem;
        this.mVisibleItemCount = visibleItemCount;
        this.mTotalItemCount = totalItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Example: 30 items, 10 visible and first visible 15 give 30-10=20 <= 15+5, so loading
        // starts; the first > 0 check means a list still showing its first item never triggers,
        // and mIsLoading blocks repeats until finishLoading.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && getAdapter() != null
                && getAdapter().getCount() != 0) {
            if (mFirstVisibleItem > 0 && (mTotalItemCount - mVisibleItemCount) <= (mFirstVisibleItem + ListView.VISIBLE_THARESH_HOLD)
                    && !mIsLoading && mLoadStreamListener != null) {
                addFooterView(mFooterView);
                mIsLoading = true;
                mLoadStreamListener.loadStreams();
            }
        }
    }

    public interface LoadStreamListener {
        void loadStreams();
    }

    public void setLoadingProgressView(View footer) {
        mFooterView = footer;
        // The footer is added at once; setAdapter removes it again right after the adapter is set.
        addFooterView(mFooterView);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        removeFooterView(mFooterView);
    }

    public void finishLoading() {
        // The footer is removed only when a load was running, but the flag is reset in every case.
        if (mIsLoading) {
            removeFooterView(mFooterView);
        }
        mIsLoading = false;
    }
}
