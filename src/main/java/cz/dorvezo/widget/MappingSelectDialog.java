/*
 * Builds an AlertDialog from the items' names, in list order, with the given item pre-checked.
 * Picking an entry closes the dialog, then passes the matching item to the listener. Cancel closes
 * it with no callback.
 */
package cz.dorvezo.widget;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import java.util.List;

/**
 * Single-choice dialog over named values; the chosen item goes to the listener and closes the
 * dialog.
 */
public class MappingSelectDialog<T> {
    public interface OnItemSelectedListener<T> {
        void onItemSelected(StringMappingItem<T> item);
    }

    private final Context mContext;
    private final List<StringMappingItem<T>> mItems;
    @Nullable
    private final StringMappingItem<T> mSelected;
    @StringRes
    private final int mTitle;
    /**
     * Receives the picked item after the dialog has been dismissed.
     */
    private final OnItemSelectedListener<T> mListener;

    /**
     * @param selected the item checked at first, or null for none
     */
    public MappingSelectDialog(Context context, List<StringMappingItem<T>> items,
                               @Nullable StringMappingItem<T> selected, @StringRes int title,
                               OnItemSelectedListener<T> listener) {
        mContext = context;
        mItems = items;
        mSelected = selected;
        mTitle = title;
        mListener = listener;
    }

    public AlertDialog show() {
        final String[] names = new String[mItems.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = mItems.get(i).getName();
        // indexOf gives -1 when selected is null or not in the list, and no entry is checked then.
        // StringMappingItem as shown has no equals of its own, so only the same instance matches.
        final AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setTitle(mTitle)
                .setSingleChoiceItems(names, mItems.indexOf(mSelected), (d, which) -> {
                    d.dismiss();
                    // which is an index into names, which was filled in mItems order, so it picks
                    // the matching item directly.
                    mListener.onItemSelected(mItems.get(which));
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // The dialog is already showing when returned, so the caller can dismiss it later.
        dialog.show();
        return dialog;
    }
}
