package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Row of tab views held by {@link ViewPagerTabs}; marks the selected one.
 */
public class ViewPagerTabStrip extends LinearLayout {
    /**
     * Told the new tab order (comma-separated tab tags) after the user moved a tab.
     */
    public interface onUpdateTabOrder {
        void updatedOrder(String order);
    }

    private int mSelected = -1;

    public ViewPagerTabStrip(Context context) {
        this(context, null);
    }

    public ViewPagerTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setSelectedTab(int position) {
        mSelected = position;
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).setSelected(i == position);
    }

    public int getSelectedTab() {
        return mSelected;
    }
}
