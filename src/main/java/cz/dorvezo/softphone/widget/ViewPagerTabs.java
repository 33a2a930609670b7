package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Tab bar of the home screen: one title per page of the view pager; tapping a title selects the
 * page, and the selected page is marked.
 */
public class ViewPagerTabs extends HorizontalScrollView implements ViewPager.OnPageChangeListener {
    private final ViewPagerTabStrip mTabStrip;
    private ViewPager mViewPager;
    private ViewPagerTabStrip.onUpdateTabOrder mTabOrderListener;

    public ViewPagerTabs(Context context) {
        this(context, null);
    }

    public ViewPagerTabs(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        mTabStrip = new ViewPagerTabStrip(context);
        addView(mTabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager viewPager) {
        if (mViewPager != null)
            mViewPager.removeOnPageChangeListener(this);
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        setTabTitles();
    }

    public void setTabOrderListener(ViewPagerTabStrip.onUpdateTabOrder listener) {
        mTabOrderListener = listener;
    }

    /**
     * Position of the selected tab, or -1 without a view pager.
     */
    public int getCurrentTab() {
        return mViewPager == null ? -1 : mViewPager.getCurrentItem();
    }

    /**
     * Rebuilds the tab views from the page titles of the adapter.
     */
    public void setTabTitles() {
        mTabStrip.removeAllViews();
        PagerAdapter adapter = mViewPager == null ? null : mViewPager.getAdapter();
        if (adapter == null)
            return;
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            final int position = i;
            tab.setOnClickListener(v -> mViewPager.setCurrentItem(position));
            mTabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        mTabStrip.setSelectedTab(mViewPager.getCurrentItem());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        mTabStrip.setSelectedTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
