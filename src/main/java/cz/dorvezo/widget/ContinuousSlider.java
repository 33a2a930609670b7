/*
 * Maps positions 0 to STEPS linearly onto the range from mMin to mMax and maps values back by the
 * inverse scaling, rounding to the nearest position.
 */
package cz.dorvezo.widget;

import android.content.Context;

/**
 * A slider whose value moves smoothly over the range (in 1000 steps).
 */
public class ContinuousSlider extends BaseSlider {
    private static final int STEPS = 1000;

    public ContinuousSlider(Context context) {
        super(context);
    }

    @Override
    protected int getPositionCount() {
        return STEPS;
    }

    @Override
    protected float toValue(int position) {
        // Example: with min 0, max 10 and position 500, this gives 0 + 10 * 500 / 1000 = 5.
        return mMin + (mMax - mMin) * position / STEPS;
    }

    @Override
    protected int toPosition(float value) {
        // An empty or reversed range would divide by zero or by a negative span, so every value
        // maps to position 0.
        if (mMax <= mMin) return 0;
        return Math.round((value - mMin) / (mMax - mMin) * STEPS);
    }
}
