package cz.dorvezo.softphone.widget;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import cz.dorvezo.ali.Log;
import cz.dorvezo.softphone.app.HomeFragment;

/**
 * Action bar of the home screen: a search field and a contact-source filter, both in the toolbar,
 * wired to the selected tab.
 */
public class HomeActionBarAdapter {
    private static final Log LOG = new Log(HomeActionBarAdapter.class);

    /**
     * An activity that owns a home action bar.
     */
    public interface HomeActionBarActivity {
        HomeActionBarAdapter getHomeActionBarAdapter();
    }

    private final SearchView mSearchView;
    private final TextView mContactFilter;

    public HomeActionBarAdapter(Activity activity, Toolbar toolbar) {
        mSearchView = new SearchView(activity);
        mSearchView.setVisibility(View.GONE);
        mContactFilter = new TextView(activity);
        mContactFilter.setVisibility(View.GONE);
        if (toolbar != null) {
            toolbar.addView(mContactFilter);
            toolbar.addView(mSearchView);
        }
    }

    /**
     * Sends the search text to the newly selected tab and closes the search field.
     */
    public void onFragmentSelected(HomeFragment fragment) {
        LOG.debug("onFragmentSelected " + fragment);
        showSearchView(false);
        mSearchView.setListener(fragment);
    }

    public SearchView getSearchView() {
        return mSearchView;
    }

    public boolean isSearchViewShowing() {
        return mSearchView.getVisibility() == View.VISIBLE;
    }

    /**
     * Hiding clears the search text, which the tab gets as an empty query.
     */
    public void showSearchView(boolean show) {
        if (show == isSearchViewShowing())
            return;
        mSearchView.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show)
            mSearchView.requestFocus();
        else
            mSearchView.setText("");
    }

    public TextView getContactFilter() {
        return mContactFilter;
    }
}
