/*
 * Edits a number with a slider built from the min, max, step and indicator attributes of the
 * widget's description. The JSON type of max decides the mode: a double gives a ContinuousSlider,
 * and anything else gives a DiscreteSlider. The slider is tagged with the widget itself, and load
 * and onReadOnlyChanged use that tag to find it again inside the built view. Its listener reports
 * every progress change through valueChanged.
 */
package cz.dorvezo.forms.widget;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.ViewUtil;
import cz.dorvezo.widget.BaseSlider;
import cz.dorvezo.widget.ContinuousSlider;
import cz.dorvezo.widget.DiscreteSlider;

public class SliderWidget extends KeyedWidget {
    private static final Log LOG = Widget.createLog(SliderWidget.class);

    public static class Attributes extends KeyedWidget.Attributes {
        public static final String MIN = "min";
        public static final String MAX = "max";
        public static final String STEP = "step";
        public static final String INDICATOR = "indicator";
    }

    /**
     * Both branches of the conditional are promoted to double. The discrete branch truncates
     * toward zero first, so 3.7 reports 3.0 and -2.5 reports -2.0.
     */
    BaseSlider.OnProgressChangeListener mOnProgressChangeListener = new BaseSlider.OnProgressChangeListener() {
        @Override
        public void onProgressChanged(BaseSlider slider, float progress, boolean fromUser) {
            valueChanged(isContinuous? progress: Float.valueOf((int)progress).doubleValue());
        }

        @Override
        public void onStartTracking(BaseSlider slider) {

        }

        @Override
        public void onStopTracking(BaseSlider slider) {

        }
    };

    protected float mMin, mMax;
    protected float mStep;

    private boolean isContinuous;
    private boolean mIndicator;

    public SliderWidget(Json.Dict xml) {
        super(LOG, xml);

        Json maxJson = xml == null ? null : xml.get(Attributes.MAX);

        // Max has no default, so a description without it is rejected; a null description is
        // rejected the same way.
        if (maxJson == null)
            throw new IllegalArgumentException("Maximum value required");

        // Only max decides the mode. Min defaults to 0, step to 1 and the indicator to on.
        isContinuous = maxJson.isDouble();
        mMin = Types.getFloat(xml.get(Attributes.MIN), 0f);
        mMax = Types.getFloat(maxJson);
        mStep = Types.getFloat(xml.get(Attributes.STEP), 1f);
        mIndicator = Types.getBool(xml.get(Attributes.INDICATOR), true);
    }

    @Override
    public void load(Storage storage) {
        super.load(storage);

        // Before createView has run there is no slider to update; createView applies the current
        // value itself.
        if (!viewCreated())
            return;

        // The tag set in createView lets this find the slider without keeping a field.
        BaseSlider slider = (BaseSlider) getView(null).findViewWithTag(this);
        slider.setProgress(Types.toFloat(getValue(), 0f));
    }

    @Override
    protected View createView(Activity a) {

        LinearLayout container = new LinearLayout(a);
        container.setOrientation(LinearLayout.VERTICAL);

        TextView description = null;

        // The title label is added only when a title exists, and the same text becomes the
        // slider's content description.
        if (mTitle != null) {
            description = ViewUtil.API.createTextView(AndroidUtil.getContext(),
                    R.attr.settingsSliderTextStyle);
            description.setText(mTitle);

            container.addView(description, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        LinearLayout sliderContainer = createParentLayout(a);
        sliderContainer.setOrientation(LinearLayout.HORIZONTAL);
        sliderContainer.setGravity(Gravity.CENTER_VERTICAL);

        View iconView = createIconView(a);
        if (iconView != null) {
            sliderContainer.addView(iconView);
        }

        BaseSlider slider;
        if (isContinuous) {
            slider = new ContinuousSlider(a);
        } else {
            slider = new DiscreteSlider(a);
        }

        slider.setOnProgressChangeListener(mOnProgressChangeListener);
        slider.setMin(mMin);
        slider.setMax(mMax);
        slider.setStep(mStep);
        if(mTitle != null) {
            slider.setContentDescription(mTitle);
        }
        slider.setIndicatorEnabled(mIndicator);
        slider.setProgress(Types.toFloat(getValue(), 0f));
        slider.setTag(this);

        // A read-only widget starts with a disabled slider; onReadOnlyChanged keeps this in step
        // later.
        slider.setEnabled(!mReadOnly);

        sliderContainer.addView(slider);
        container.addView(sliderContainer);

        return container;
    }

    @Override
    protected void onReadOnlyChanged() {
        // Needs the view to be created already; the lookup goes through the tag set in createView.
        getView(null).findViewWithTag(this).setEnabled(!mReadOnly);
    }
}
