/*
 * Array adapter that draws each title as a radio button and checks the one at mActivePosition. The
 * closed spinner and its dropdown reuse the same row, so both look alike.
 */
package cz.dorvezo.widget;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatRadioButton;

import cz.dorvezo.gui.R;

import java.util.List;

/**
 * A spinner adapter showing titles as radio buttons, with the active one checked.
 */
public class TitleAdapter extends ArrayAdapter<String> {

    /**
     * Not range-checked; a position outside the list leaves every row unchecked.
     */
    public int mActivePosition;

    public TitleAdapter(Context context, List<String> titles, int activePosition) {
        super(context, R.layout.spinner_dropdown_view, titles);
        this.mActivePosition = activePosition;
    }

    @Override
    public View getDropDownView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;

        if (view == null) {
            // The context must be an Activity, because of the cast. A new row is inflated only
            // when there is no recycled view to reuse.
            view = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.spinner_dropdown_view, null);
            viewHolder = new ViewHolder();
            viewHolder.mTitleView = (AppCompatRadioButton) view.findViewById(R.id.item_view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        viewHolder.mTitleView.setText(getItem(i));
        // Set on every bind, because a recycled row keeps the checked state of its previous item.
        viewHolder.mTitleView.setChecked(i == mActivePosition);

        return view;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        return getDropDownView(i, view, viewGroup);
    }

    /**
     * Passes to this adapter the index of the selected option.
     */
    public void setActivePosition(int position) {
        // Does not notify the adapter, so rows already on screen show the new choice only when
        // they are bound again.
        this.mActivePosition = position;
    }

    private static class ViewHolder {
        AppCompatRadioButton mTitleView;
    }
}
