package cz.dorvezo.softphone.widget;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.app.HomeFragment;

/**
 * Action bar of the home screen: a search field (opened and closed by a search button) and a
 * contact-source filter, all in the toolbar, wired to the selected tab.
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
    private final ImageView mSearchButton;

    public HomeActionBarAdapter(Activity activity, Toolbar toolbar) {
        mSearchView = new SearchView(activity);
        mSearchView.setVisibility(View.GONE);
        mContactFilter = new TextView(activity);
        mContactFilter.setVisibility(View.GONE);
        mSearchButton = new ImageView(activity);
        mSearchButton.setImageResource(android.R.drawable.ic_menu_search);
        mSearchButton.setContentDescription(activity.getString(R.string.home_search));
        mSearchButton.setOnClickListener(v -> showSearchView(!isSearchViewShowing()));
        if (toolbar != null) {
            toolbar.addView(mContactFilter);
            toolbar.addView(mSearchView);
            toolbar.addView(mSearchButton);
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
