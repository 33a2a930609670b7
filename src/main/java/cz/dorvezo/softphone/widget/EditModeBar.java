package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.IntDef;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.quickdial.QuickDialUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Bar of edit-mode icons. Clicks are forwarded to the Listener, and are silently dropped while no
 * listener is set.
 */
public class EditModeBar extends FrameLayout {

    /**
     * Quick dial view modes: grid is 0 and list is 1. setQDViewMode flips between exactly these
     * two values.
     */
    public static final int QD_LIST = 1;
    public static final int QD_GRID = 0;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({QD_GRID, QD_LIST})
    public @interface QDMode {
    }

    public static final int MODE_NONE = 1;
    public static final int MODE_QD = 2;
    public static final int MODE_HISTORY = 3;
    public static final int MODE_MESSAGE = 4;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({MODE_NONE, MODE_QD, MODE_HISTORY, MODE_MESSAGE})
    public @interface Mode {
    }

    /**
     * Encapsulates the communication between the Edit Mode Bar and the interested party necessary for
     * the edit mode to work on the current view
     */
    public interface Listener {

        /**
         * Triggered if the recycle bin icon is clicked in the view. Generally, when
         * items are to be deleted from edit mode.
         */
        void onDeleteClicked();

        /**
         * Triggered if the checked icon is clicked in the view. This should be used to mark/check all
         * items in the mode.
         */
        void onMarkReadClicked();

        /**
         * Triggered if the "+" (add contact for history) icon is clicked in the view.
         */

        void onAddToContactsClicked();

        /**
         * Triggered if the X (dismiss) icon is clicked in the view.
         */
        void onDismissClicked();

        /**
         * Receives the mode after it has been flipped, which is also the value just stored through
         * QuickDialUtil.
         */
        void onQDViewModeSwitch(int mode);
    }

    private ImageView mSwitchIcon;
    private View mAddToContactIcon;
    private ImageView mMarkReadIcon;
    private ImageView mDeleteIcon;
    private Listener mListener;
    int mDefaultQDMode;

    public EditModeBar(Context context) {
        super(context, null);
        initialize(context);
    }

    public EditModeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public EditModeBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    /**
     * Initialize Edit Mode Bar
     */
    private void initialize(Context context) {
        // Inflated with attachToRoot false and then added by hand. Inflating with true would
        // already attach the layout, so this addView would add this bar to itself.
        addView(LayoutInflater.from(context).inflate(R.layout.edit_mode_bar, this, false));
        mAddToContactIcon = findViewById(R.id.add_new_account_history);
        mDeleteIcon = findViewById(R.id.recycle_bin_history);
        mMarkReadIcon = findViewById(R.id.mark_read);
        mSwitchIcon = findViewById(R.id.edit_mode_view_type);
        // Restores the last stored mode. The switch icon drawable is only changed later, by
        // setQDViewMode.
        mDefaultQDMode = QuickDialUtil.getLastUsedQDMode();

        mMarkReadIcon.setOnClickListener(this::onMarkReadClicked);
        mDeleteIcon.setOnClickListener(this::onDeleteClicked);
        mSwitchIcon.setOnClickListener(this::onViewSwitchClicked);
        findViewById(R.id.edit_mode_dismiss).setOnClickListener(this::onDismissClicked);
        findViewById(R.id.add_new_account_history).setOnClickListener(this::onAddToContactsClicked);

    }

    /**
     * Set current logical mode of the bar
     *
     * @param mode Should be one of the {@link Mode}s
     */
    public void setMode(@Mode int mode) {
        // The add-to-contact and mark-read icons are hidden in every mode.
        showAddToContactIcon(false);
        showMarkReadIcon(false);
        switch (mode) {
            case MODE_NONE:
                setVisibility(GONE);
                // Hiding the bar also drops the listener. Call setListener again after switching
                // back to a visible mode.
                mListener = null;
                break;
            case MODE_HISTORY:
            case MODE_MESSAGE:
                setVisibility(VISIBLE);
                showDeleteIcon(true);
                showSwitchViewIcon(false);
                break;
            case MODE_QD:
                setVisibility(VISIBLE);
                showDeleteIcon(false);
                showSwitchViewIcon(true);
                break;
        }
    }

    /**
     * Switches the grid/list view state to the opposite of the given mode.
     * Changes the internal state, updates the switch icon drawable and stores the new mode.
     * @param mode the current {@link QDMode}
     */
    public void setQDViewMode(int mode){
       // Flips the given mode rather than applying it. For example, passing QD_GRID (0) stores
       // QD_LIST (1), and any value other than 0 stores QD_GRID.
       mDefaultQDMode = mode == QD_GRID? QD_LIST: QD_GRID;

        // The icon shows the other mode, the one a click would switch to. Grid mode shows the list
        // icon.
        switch (mDefaultQDMode){
            case QD_GRID:
                mSwitchIcon.setImageDrawable(AndroidUtil.getDrawable(R.drawable.baseline_list_24px));
                break;
            case QD_LIST:
                mSwitchIcon.setImageDrawable(AndroidUtil.getDrawable(R.drawable.baseline_grid_on_24px));
                break;
        }
        // Persisted so that the next bar created starts in this mode.
        QuickDialUtil.setLastUsedQDMode(mDefaultQDMode);
    }

    /**
     * Sets the {@link Listener} notified of icon clicks. The visibility argument is ignored.
     */
    public void setListener(Listener listener, int visibility) {
        mListener = listener;
    }

    /**
     * Expose method that controls display of the Add to Contact icon
     */
    public void showAddToContactIcon(boolean visible) {
        mAddToContactIcon.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Expose method that controls display of the Marked(Read) icon
     */
    public void showMarkReadIcon(boolean visible) {
        mMarkReadIcon.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Expose method that controls display of the Delete icon
     */
    public void showDeleteIcon(boolean visible) {
        mDeleteIcon.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Expose method that controls display of the Switch icon
     */
    public void showSwitchViewIcon(boolean visible) {
        mSwitchIcon.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Returns the current quick dial view mode, one of {@link QDMode}.
     */
    public int getDefaultQDMode() {
        return mDefaultQDMode;
    }

    /**
     * Set default Quick dial mode
     * @param mode an {@link QDMode}
     */
    public void setDefaultQDMode(@QDMode int mode) {
        // Only changes the field. The icon and the persisted mode stay as they were.
        mDefaultQDMode = mode;
    }

    /**
     * Handle when mark read icon is clicked.
     */
    private void onMarkReadClicked(View view){
        if(mListener != null)
            mListener.onMarkReadClicked();
    }

    /**
     * Handle when delete icon is clicked.
     */
    private void onDeleteClicked(View view){
        if(mListener != null)
            mListener.onDeleteClicked();
    }

    /**
     * Updates the UI as a direct effect of the switch button being clicked.
     * Calls the listener method attached to this component if exists (!= null).
     */
    private void onViewSwitchClicked(View view){
        // Passes the current mode so that setQDViewMode flips it. The listener then receives the
        // new value.
        setQDViewMode(mDefaultQDMode);
        if(mListener != null)
            mListener.onQDViewModeSwitch(mDefaultQDMode);
    }

    /**
     * Handle when dismiss icon is clicked.
     */
    private void onDismissClicked(View view){
        if(mListener != null)
            mListener.onDismissClicked();
    }

    /**
     * Handle when add to contacts icon is clicked.
     */
    private void onAddToContactsClicked(View view){
        if(mListener != null)
            mListener.onAddToContactsClicked();
    }

}
