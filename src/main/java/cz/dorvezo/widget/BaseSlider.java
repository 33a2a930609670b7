package cz.dorvezo.widget;

import android.content.Context;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * A seek bar over a float range from min to max. Subclasses decide how positions map to values;
 * the listener hears the value, and whether the user moved it.
 */
public abstract class BaseSlider extends AppCompatSeekBar {

    public interface OnProgressChangeListener {
        void onProgressChanged(BaseSlider slider, float progress, boolean fromUser);

        void onStartTracking(BaseSlider slider);

        void onStopTracking(BaseSlider slider);
    }

    protected float mMin = 0f;
    protected float mMax = 100f;
    protected float mStep = 1f;
    private boolean mIndicatorEnabled = true;
    private OnProgressChangeListener mListener;

    protected BaseSlider(Context context) {
        super(context);
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                if (mListener != null) mListener.onProgressChanged(BaseSlider.this, toValue(position), fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mListener != null) mListener.onStartTracking(BaseSlider.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mListener != null) mListener.onStopTracking(BaseSlider.this);
            }
        });
        updateRange(mMin);
    }

    /** The number of positions of the bar for the current range. */
    protected abstract int getPositionCount();

    /** The value of a bar position. */
    protected abstract float toValue(int position);

    /** The bar position of a value. */
    protected abstract int toPosition(float value);

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        mListener = listener;
    }

    public void setMin(float min) {
        float value = getValue();
        mMin = min;
        updateRange(value);
    }

    public void setMax(float max) {
        float value = getValue();
        mMax = max;
        updateRange(value);
    }

    /**
     * The distance between neighbouring values of a discrete slider; a continuous one moves
     * smoothly.
     */
    public void setStep(float step) {
        float value = getValue();
        mStep = step;
        updateRange(value);
    }

    /** Sets the value, clamped to the range. */
    public void setProgress(float value) {
        float clamped = Math.max(mMin, Math.min(mMax, value));
        super.setProgress(toPosition(clamped));
    }

    public float getValue() {
        return toValue(getProgress());
    }

    /** Whether the thumb shows the current value (the tick marks of a discrete slider). */
    public void setIndicatorEnabled(boolean enabled) {
        mIndicatorEnabled = enabled;
    }

    public boolean isIndicatorEnabled() {
        return mIndicatorEnabled;
    }

    /** Sets the bar's positions for the current range and moves the thumb back to the value. */
    private void updateRange(float value) {
        super.setMax(Math.max(1, getPositionCount()));
        setProgress(value);
    }
}
