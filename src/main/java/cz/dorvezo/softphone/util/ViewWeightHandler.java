package cz.dorvezo.softphone.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Gives a view in a LinearLayout its share of the row, kept between a minimum and a maximum
 * weight; see {@link Utils#adjustViewWeights}.
 */
public class ViewWeightHandler {
    private final View mView;
    private final float mMaxWeight;
    private final float mMinWeight;

    public ViewWeightHandler(View view, float maxWeight, float minWeight) {
        mView = view;
        mMaxWeight = maxWeight;
        mMinWeight = minWeight;
    }

    /**
     * Share clamped to [min, max]; for example 0.9 with max 0.7 gives 0.7.
     */
    public float clamp(float share) {
        return Math.max(mMinWeight, Math.min(mMaxWeight, share));
    }

    /**
     * Sets the clamped share as the layout weight of the view. Does nothing when the view is not
     * laid out by a LinearLayout.
     */
    public void handle(float share) {
        ViewGroup.LayoutParams lp = mView.getLayoutParams();
        if (lp instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) lp).weight = clamp(share);
            mView.setLayoutParams(lp);
        }
    }
}
