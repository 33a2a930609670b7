/*
 * Shows a fixed list of options read from the widget's JSON description and maps between the
 * stored value and a list position. The constructor fills the inherited mTitles and mValues
 * together, so index i in both refers to the same option. getItemPositionByValue turns a stored
 * value into an index, and onItemSelected turns an index back into a value. With the custom option
 * on, load refills slot 0 from storage, and save skips storage while the value still resolves to
 * that slot.
 */
package cz.dorvezo.forms.widget;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.forms.composite.CompositeValue;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.gui.R;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Types;

import java.util.ArrayList;
import java.util.List;

public class SelectWidget extends BaseSelect {
    private static final Log LOG = Widget.createLog(SelectWidget.class);

    private boolean mShowCustomOption;

    /**
     * Option values kept at the same indices as mTitles; onItemSelected reports the entry at the
     * chosen position.
     */
    protected List<Json> mValues = new ArrayList<>();

    public static class Attributes extends BaseSelect.Attributes {
        public static final String OPTIONS = "options";
        public static final String SHOW_CUSTOM_OPTION = "customOption";
    }

    public SelectWidget(Json.Dict xml) {
        super(LOG, xml);

        Json.Array options = Types.asArray(xml == null ? null : xml.get(Attributes.OPTIONS));

        if (options == null)
            throw new IllegalArgumentException("Options required");

        mShowCustomOption = Types.getBool(xml.get(Attributes.SHOW_CUSTOM_OPTION), false);

        // The custom entry takes index 0 before any listed option is added, which shifts every
        // listed option up by one. Its value starts as the string default, and load can replace
        // it.
        if (mShowCustomOption) {
            mTitles.add(0, AndroidUtil.getResources().getString(R.string.custom));
            mValues.add(0, new Json("default"));
        }

        for (Json option: options) {
            if (option.isDict()) {
                Json.Dict opt = option.asDict();

                Json title = opt.get("title");
                Json value = opt.get("value");

                // Without a title, the option's value doubles as its label; with one, the label
                // goes through Theme.getString.
                if (title == null) {
                    mTitles.add(Types.getString(value));
                } else {
                    mTitles.add(Theme.getString(title));
                }

                mValues.add(Types.clone(value));

            } else {
                // A bare entry such as "low" serves as both label and value.
                mTitles.add(option.getString());
                mValues.add(Types.clone(option));
            }
        }
    }

    @Override
    protected View createView(Activity a) {

        // A disabled select gets the base view with a lock icon to its right and, when one exists,
        // the description underneath.
        if (!isEnabled()) {

            LinearLayout container = new LinearLayout(a);
            container.setOrientation(LinearLayout.VERTICAL);

            LinearLayout row = new LinearLayout(a);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);

            ImageView lock = new ImageView(a, null, R.attr.settingsIconStyle);
            lock.setImageResource(R.drawable.locked);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            row.addView(super.createView(a), lp);
            row.addView(lock);
            container.addView(row);

            View description = createDescriptionView(a);

            if (description != null) {
                container.addView(description);
            }
            return container;
        }
        return super.createView(a);
    }

    @Override
    protected int getItemPositionByValue(Object value) {

        // A missing value maps to the first position.
        if (value == null)
            return 0;

        // The incoming value and each option are both converted to getValueType() before equals,
        // so the comparison is made in one type.
        value = Types.convertTo(value, getValueType());

        int position = 0;
        for (Json option: mValues) {
            // The custom option at position 0 is never matched by value
            if ((mShowCustomOption && position == 0)) {
                ++position;
                continue;
            }

            Object current = Types.convertTo(option, getValueType());

            // Options whose conversion yields null are passed over.
            if (current == null) {
                ++position;
                continue;
            }

            if (current.equals(value))
                return position;

            ++position;
        }

        // No match returns 0. Example: options ["a", "b"] with the custom option give mValues
        // [default, a, b]; "b" returns 2 and "z" returns 0, the custom slot.
        return 0;
    }

    @Override
    public void load(Storage storage) {
        super.load(storage);

        if (!mShowCustomOption)
            return;

        Object value = getValue();

        // Slot 0 is overwritten with the loaded value so that choosing the custom entry reports
        // it; other value types leave slot 0 unchanged.
        if (value instanceof String) {
            mValues.remove(0);
            mValues.add(0, new Json((String) value));
        } else if (value instanceof CompositeValue) {
            mValues.remove(0);
            mValues.add(0, ((CompositeValue) value).asJson());
        } else {
            LOG.warning("Unhandled value type");
        }
    }

    @Override
    public void save(Storage storage) {
        // Storage is written only when the custom option is off or the value matches a listed
        // option; a value that resolves to slot 0 is not saved.
        if (!mShowCustomOption || getItemPositionByValue(getValue()) != 0) {
            super.save(storage);
        }
    }

    @Override
    protected void onItemSelected(int position) {
        valueChanged(mValues.get(position));
    }
}
