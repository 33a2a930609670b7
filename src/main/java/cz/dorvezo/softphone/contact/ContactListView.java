package cz.dorvezo.softphone.contact;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cz.dorvezo.libsoftphone.contacts.ContactSource;

/**
 * The contact list with pull-to-refresh (off until enabled).
 */
public class ContactListView extends FrameLayout {

    public interface Listener {
        /** Pull-to-refresh. */
        void onRefresh();

        /** The list should be loaded again (for example after a permission was granted). */
        void onReload();
    }

    private final SwipeRefreshLayout mSwipeRefresh;
    private final ListView mListView;
    @Nullable private Listener mListener;

    public ContactListView(Context context) {
        this(context, null);
    }

    public ContactListView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mSwipeRefresh = new SwipeRefreshLayout(context);
        mListView = new ListView(context);
        mListView.setFastScrollEnabled(true);
        mSwipeRefresh.addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mSwipeRefresh, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mSwipeRefresh.setEnabled(false);
        mSwipeRefresh.setOnRefreshListener(() -> {
            mSwipeRefresh.setRefreshing(false);
            if (mListener != null)
                mListener.onRefresh();
        });
    }

    public ListView getContactListView() {
        return mListView;
    }

    public void setAdapter(ListAdapter adapter) {
        mListView.setAdapter(adapter);
    }

    public void enableSwipeRefresh() {
        mSwipeRefresh.setEnabled(true);
    }

    public void setListener(@Nullable Listener listener) {
        mListener = listener;
    }

    /**
     * Redraws the rows and, when asked, has the listener load the list again.
     *
     * @param redraw  whether the rows are redrawn
     * @param reload  whether the listener is told to reload
     * @param source  the source whose contacts changed
     */
    public void refreshViews(boolean redraw, boolean reload, ContactSource source) {
        if (redraw)
            mListView.invalidateViews();
        if (reload && mListener != null)
            mListener.onReload();
    }
}
