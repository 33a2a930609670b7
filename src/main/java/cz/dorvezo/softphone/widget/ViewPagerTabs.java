package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cz.dorvezo.gui.R;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.Tab;
import cz.dorvezo.softphone.app.TabOrder;

import java.util.ArrayList;
import java.util.List;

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
        // The tabs that do not fit the strip are reached through the home screen's menu.
        int count = adapter instanceof HomeActivity.PagerAdapter
                ? Math.min(adapter.getCount(), TabOrder.getMaxTabs()) : adapter.getCount();
        for (int i = 0; i < count; i++) {
            TextView tab = new TextView(getContext());
            tab.setText(getTitle(adapter, i));
            tab.setGravity(Gravity.CENTER);
            tab.setBackgroundResource(R.drawable.tab_background);
            final int position = i;
            tab.setOnClickListener(v -> mViewPager.setCurrentItem(position));
            // A long press picks the tab up; dropping it on another tab moves it there.
            tab.setOnLongClickListener(v -> v.startDragAndDrop(null, new DragShadowBuilder(v), position, 0));
            tab.setOnDragListener((v, event) -> {
                if (event.getAction() == DragEvent.ACTION_DROP && event.getLocalState() instanceof Integer) {
                    moveTab((Integer) event.getLocalState(), position);
                }
                return true;
            });
            mTabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        mTabStrip.setSelectedTab(mViewPager.getCurrentItem());
    }

    private CharSequence getTitle(PagerAdapter adapter, int position) {
        if (adapter instanceof HomeActivity.PagerAdapter) {
            return getContext().getString(Tab.getTabNameRes(((HomeActivity.PagerAdapter) adapter).getTab(position)));
        }
        return adapter.getPageTitle(position);
    }

    /**
     * Moves the tab at from to position to, the others shifting, and tells the tab order listener
     * the new order (comma-separated tab tags).
     */
    public void moveTab(int from, int to) {
        PagerAdapter adapter = mViewPager == null ? null : mViewPager.getAdapter();
        if (from == to || !(adapter instanceof HomeActivity.PagerAdapter) || mTabOrderListener == null) {
            return;
        }
        HomeActivity.PagerAdapter tabs = (HomeActivity.PagerAdapter) adapter;
        List<String> order = new ArrayList<>();
        for (int i = 0; i < tabs.getCount(); i++) {
            order.add(tabs.getTab(i).tag);
        }
        order.add(to, order.remove(from));
        mTabOrderListener.updatedOrder(TextUtils.join(",", order));
        setTabTitles();
        mViewPager.setCurrentItem(to);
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
