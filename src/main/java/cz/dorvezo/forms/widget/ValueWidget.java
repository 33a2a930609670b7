/*
 * Shows the stored value as read-only text under the widget title. createView builds the title and
 * value labels, and both createView and load call showValue, so the text follows whichever of the
 * two runs last. Without a title, no view is built and the value is never shown.
 */
package cz.dorvezo.forms.widget;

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

public class ValueWidget extends KeyedWidget {
    private static final Log LOG = Widget.createLog(ValueWidget.class);

    private TextView mValueView;

    public ValueWidget(Json.Dict xml) {
        super(LOG, xml);
    }

    @Override
    public void load(Storage storage) {
        super.load(storage);
        showValue();
    }

    @Override
    protected View createView(Activity a) {
        if (mTitle == null) {
            // An untitled widget produces no view at all.
            return null;
        }

        LinearLayout container = new LinearLayout(a);
        container.setOrientation(LinearLayout.VERTICAL);

        TextView titleView = (TextView) createTitleView(a);
        titleView.setText(mTitle);
        // Bottom padding is cleared so the value text sits right under the title.
        titleView.setPadding(
                titleView.getPaddingLeft(),
                titleView.getPaddingTop(),
                titleView.getPaddingRight(),
                0
        );
        container.addView(
                titleView,
                new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

        // Kept in a field so later loads can update the text in place.
        mValueView = ViewUtil.API.createTextView(a, R.attr.settingsSelectStyle);

        container.addView(mValueView,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        showValue();

        return container;
    }

    private void showValue() {
        // Nothing to show without a value view (no title, or before the view is built).
        if (mValueView == null) return;
        // Boolean-typed values are shown through the on and off strings rather than converted to
        // text.
        if (getValueType() == Boolean.class) {
            mValueView.setText(AndroidUtil.getResources().
                    getString((boolean) getValue() ? R.string.on : R.string.off));
        } else {
            mValueView.setText(Types.toString(getValue()));
        }
    }
}
