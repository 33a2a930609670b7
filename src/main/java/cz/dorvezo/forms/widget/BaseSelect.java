/*
 * Select widget that shows the current choice's title in a row and opens a dialog listing mTitles
 * when the row is tapped. Subclasses map a stored value to a list index with
 * getItemPositionByValue and react to taps in onItemSelected. mActivePosition is shared by the row
 * text, the adapter highlight and the list scroll, and it is re-derived from getValue() when the
 * view is created, when the dialog opens and when storage loads. createView must run before
 * showDialog or notifyDatasetChanged, because it builds the adapter, the list and the dialog that
 * those methods use.
 */
package cz.dorvezo.forms.widget;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.gui.R;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.ViewUtil;
import cz.dorvezo.widget.TitleAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple list of items presented in a dialog window
 */
public abstract class BaseSelect extends KeyedWidget {
    /** Position of an active item in mTitles */
    protected int mActivePosition;

    /** This dialog can be used be derived classes to present the user with a list of items */
    protected AlertDialog mAlertDialog;

    /**
     * Index in this list is the position used throughout. It must be filled before createView,
     * which reads the active title from it.
     */
    protected List<String> mTitles = new ArrayList<>();

    private TitleAdapter mTitleAdapter;

    private ListView mTitleListView;

    private ViewGroup mBottomToolbarContainer;

    /**
     * When set by a subclass, a tap only updates the highlight and position, and the dialog stays
     * open with the row text unchanged.
     */
    boolean mDoNotHandleInBase;

    protected BaseSelect(Log log, Json.Dict json) {
        super(log, json);
    }

    @Override
    public void load(Storage storage) {
        super.load(storage);
        // Before the view exists there is no row to update, and createView derives the text
        // itself.
        if (viewCreated()) {
            setSelectedValue();
        }
    }

    @Override
    protected View createView(final Activity act) {
        LinearLayout top = new LinearLayout(act);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);

        final View icon = createIconView(act);
        if (icon != null) {
            top.addView(icon);
        }

        LinearLayout content = new LinearLayout(act);
        content.setOrientation(LinearLayout.VERTICAL);

        // Here the stored value is mapped to a position through getItemPositionByValue, as showDialog
        // also does later.
        mActivePosition = getItemPositionByValue(getValue());

        // The adapter holds this same mTitles list, so later edits become visible through
        // notifyDatasetChanged.
        mTitleAdapter = new TitleAdapter(act, mTitles, mActivePosition);
        View ll = act.getLayoutInflater().inflate(R.layout.spinner_list_layout, null);
        mTitleListView = ll.findViewById(R.id.spinnerList);
        mBottomToolbarContainer = ll.findViewById(R.id.bottom_toolbar_container);
        View bottomToolbar = getBottomToolbar(act);
        if (bottomToolbar != null) {
            mBottomToolbarContainer.addView(bottomToolbar);
            mBottomToolbarContainer.setBackgroundColor(Theme.getColorInt("@toolbar_background"));
        }
        mTitleListView.setClickable(true);
        mTitleListView.setAdapter(mTitleAdapter);
        mTitleListView.setTag(this);
        mTitleListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // scroll to active item after a short delay
        mTitleListView.postDelayed(() -> mTitleListView.setSelection(mActivePosition), 200);

        final TextView selectedView = ViewUtil.API.createTextView(act, R.attr.settingsSelectStyle);

        // getItemPositionByValue must return a valid index here, or get throws
        // IndexOutOfBoundsException.
        selectedView.setText(mTitles.get(mActivePosition));
        selectedView.setTag(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(act)
                .setNegativeButton(android.R.string.cancel, null)
                .setTitle(mTitle)
                .setCancelable(true)
                .setView(ll);

        // Hook that lets subclasses add a positive button; the base adds none.
        setBuilderPositiveButton(builder);

        builder.setOnDismissListener(dialog -> onDialogDismiss());

        mAlertDialog = builder.create();
        ViewUtil.setDialogShowListener(mAlertDialog);

        // Order on tap: subclass handler, then adapter highlight, then mActivePosition. So
        // onItemSelected still sees the old mActivePosition.
        mTitleListView.setOnItemClickListener((parent, view, position, id) -> {
            onItemSelected(position);
            mTitleAdapter.setActivePosition(position);
            mTitleAdapter.notifyDataSetChanged();
            mActivePosition = position;
            if (!mDoNotHandleInBase) {
                selectedView.setText(mTitles.get(position));
                mAlertDialog.dismiss();
            }
        });

        View title = createTitleView(act);

        if (title != null) {
            title.setPadding(
                    title.getPaddingLeft(),
                    title.getPaddingTop(),
                    title.getPaddingRight(),
                    0);

            content.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        content.addView(selectedView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout layout = null;


        // A read-only widget gets no description view, and the row is added to top on its own.
        if (isEnabled()) {
            View description = createDescriptionView(act);
            if (description != null) {
                layout = new LinearLayout(act);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.addView(content);
                layout.addView(description, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }

        // Only the text column opens the dialog; the icon sits outside it.
        content.setOnClickListener(v -> showDialog());

        top.addView(layout != null ? layout : content, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        return top;
    }

    protected void setBottomToolbarVisibility(int visible) {
        if (mBottomToolbarContainer != null) {
            mBottomToolbarContainer.setVisibility(visible);
        }
    }

    protected void showDialog() {
        if (!isEnabled()) {
            return;
        }
        // Re-synced because the value may have changed through load since the dialog was last
        // shown.
        mActivePosition = getItemPositionByValue(getValue());
        mTitleListView.setSelection(mActivePosition);
        mTitleAdapter.setActivePosition(mActivePosition);
        mAlertDialog.show();
    }

    protected void setSelectedValue() {
        // Finds the row TextView by its tag; the list, also tagged with this, lives in the
        // dialog's view and not in this widget's view.
        TextView selectedView = (TextView) getView(null).findViewWithTag(this);

        if (selectedView != null) {
            selectedView.setText(mTitles.get(getItemPositionByValue(getValue())));
            selectedView.setContentDescription(mTitles.get(getItemPositionByValue(getValue())));
            mActivePosition = getItemPositionByValue(getValue());

        }
    }

    protected void notifyDatasetChanged() {
        mTitleAdapter.notifyDataSetChanged();
    }

    protected void setBuilderPositiveButton(AlertDialog.Builder builder) {
    }

    /**
     * Read-only disables both the dialog and the description; subclasses may override this.
     */
    protected boolean isEnabled() {
        return !mReadOnly;
    }

    public ViewGroup getBottomToolbarContainer() {
        return mBottomToolbarContainer;
    }

    /**
     * Returning null leaves the toolbar container empty and without the toolbar background.
     */
    protected View getBottomToolbar(Activity act) {
        return null;
    }

    public static class Attributes extends KeyedWidget.Attributes {
        public static final String VALUE = "value";

    }

    protected void onDialogDismiss() {
    }

    protected abstract void onItemSelected(int position);

    /**
     * Must return an index within mTitles for any stored value, including a missing one.
     */
    protected abstract int getItemPositionByValue(Object value);
}
