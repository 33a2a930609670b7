package cz.dorvezo.widget;

import android.content.Context;

/**
 * A slider over the whole numbers from min to max.
 */
public class DiscreteSlider extends BaseSlider {

    public DiscreteSlider(Context context) {
        super(context);
    }

    @Override
    protected int getPositionCount() {
        return Math.round(mMax - mMin);
    }

    @Override
    protected float toValue(int position) {
        return Math.round(mMin) + position;
    }

    @Override
    protected int toPosition(float value) {
        return Math.round(value - mMin);
    }
}
