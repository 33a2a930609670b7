package cz.dorvezo.widget;

import android.content.Context;

/**
 * A slider from min to max in steps, by default over the whole numbers.
 */
public class DiscreteSlider extends BaseSlider {

    public DiscreteSlider(Context context) {
        super(context);
    }

    @Override
    protected int getPositionCount() {
        return Math.round((mMax - mMin) / mStep);
    }

    @Override
    protected float toValue(int position) {
        return Math.round(mMin) + position * mStep;
    }

    @Override
    protected int toPosition(float value) {
        return Math.round((value - mMin) / mStep);
    }
}
