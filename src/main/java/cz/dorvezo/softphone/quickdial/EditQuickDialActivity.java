/*
 * Edits one quick dial entry or creates a new one: the item is cloned from storage or built empty,
 * its name and number fill the fields, and saving merges the field values into a second clone that
 * replaces the stored entry. The header colour comes from the typed number, or is random when the
 * number is empty, and any photo is layered over it at 30% opacity. Busy lamp (BLF) settings use
 * mAccountData: a switch when one enabled account exists and a selection dialog when there are
 * more. Avatars load asynchronously and arrive through onBitmapLoadFinished, which redraws the
 * header.
 */
package cz.dorvezo.softphone.quickdial;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.blf.BlfHelpers;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.internal.util.TextChangedListener;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;
import cz.dorvezo.softphone.app.AvatarManipActivity;
import cz.dorvezo.softphone.contact.ContactLoader;
import cz.dorvezo.softphone.contact.ContactPicker;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.message.data.Participant;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.util.AccountExt;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;
import cz.dorvezo.widget.MappingSelectDialog;
import cz.dorvezo.widget.StringMappingItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import kotlin.Unit;

/**
 * Activity class for displaying and editing information about quick dial item.
 */
public class EditQuickDialActivity extends AvatarManipActivity implements ImageLoader.BitmapLoadListener {

    public static final Log LOG = new Log(EditQuickDialActivity.class);

    /**
     * Menu item actions
     */
    public static final int QD_MENU_DONE = 0;
    /**
     * Menu item ids, added to the toolbar in onCreate and dispatched by mOnMenuItemClickListener.
     */
    public static final int QD_MENU_CAMERA = 1;
    public static final int QD_MENU_ADD_CONTACT = 2;
    public static final int QD_MENU_DELETE = 3;

    /**
     * EXTRA_ID carries the int id of a stored item and takes precedence; EXTRA_NEW_ITEM is only
     * checked for presence when EXTRA_ID is absent.
     */
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_NEW_ITEM = "new_item";

    private static final int sSelectedPosition = -1;

    /**
     * Palette loaded once at class initialisation, used only to pick a random header colour when
     * the number field is empty.
     */
    private static final TypedArray sColorList = AndroidUtil.getTypedArray(R.array.color_list_500);
    /**
     * -1 marks a colour not yet computed, so setDefaultSystemBarColors falls back to the base
     * colours until setHeaderBackground has run.
     */
    private int mHeaderColor = -1;

    /**
     * Working copy that the fields are filled from; the stored item is replaced only in
     * saveQuickDial, which clones this again.
     */
    private QuickDialItem mItem;
    private ImageView mPhotoView;
    private EditText mNameField;
    private EditText mNumberTextField;
    private Toolbar mToolbar;
    private TextView mBlfSelect;
    private SwitchCompat mBlfSwitch;
    private View mBusyLampLayout;
    /**
     * Null means BLF is off; otherwise holds the account id chosen by the switch or the dialog.
     */
    private String mSelectedBlfSubscription;
    /**
     * Entry 0 is always the "off" item with a null value, followed by one entry per enabled
     * account; filled only when BLF is enabled, and its size decides whether the BLF row appears
     * and in which form.
     */
    private final List<StringMappingItem<String>> mAccountData = new ArrayList<>();

    private CollapsingToolbarLayout mCollapsingToolbarLayout;
    private ImageLoader mImageLoader;
    private final ContactPicker mContactPicker = new ContactPicker(this);

    // single instance so that pending header updates can be cancelled
    private final Runnable mSetHeaderBackgroundRunnable = this::setHeaderBackground;

    /**
     * Returns true for each of the four ids this activity adds and false otherwise, so unknown
     * items fall through to default handling.
     */
    private final Toolbar.OnMenuItemClickListener mOnMenuItemClickListener = item -> {
        switch (item.getItemId()) {
            case QD_MENU_DELETE:
                final AlertDialog dialog = new AlertDialog.Builder(EditQuickDialActivity.this)
                        .setTitle(R.string.quickdial_delete_title)
                        .setMessage(R.string.quickdial_delete_message)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(R.string.delete, (dialogInterface, i) -> {
                            clearEntry();
                        }).create();

                ViewUtil.setDialogShowListener(dialog);
                dialog.show();
                return true;
            case QD_MENU_CAMERA:
                createAvatarPhoto();
                return true;
            case QD_MENU_ADD_CONTACT:
                mContactPicker.pickContact(new ContactPicker.ContactPickerConfig().withContentFilters(ContactLoader.ContentFilter.HasPhoneNumber),
                        (contact) -> {
                            onAddContact(contact);
                            return Unit.INSTANCE;
                        });
                return true;
            case QD_MENU_DONE:
                // The activity closes with RESULT_OK only after a successful save; invalid input
                // marks the empty fields and keeps the screen open.
                if (saveQuickDial()) {
                    exit();
                }
                return true;
        }
        return false;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both a missing item and an id of -1 leave mItem null, and the check below then closes
        // the activity.
        if (getIntent().hasExtra(EXTRA_ID)) {
            final int id = getIntent().getIntExtra(EXTRA_ID, -1);

            if (id != -1) {
                final QuickDialItem item = QuickDialUtil.getStorage().getItem(id);
                // Cloned so edits never touch the instance held by storage before the save merges
                // them.
                mItem = item == null ? null : item.clone();
            }
        }
        else if (getIntent().hasExtra(EXTRA_NEW_ITEM)) {
            mItem = new QuickDialItem(MergeableNodeAttributes.gui());
        }

        // Must return before setContentView, because everything below dereferences mItem.
        if (mItem == null) {
            finish();
            return;
        }

        setContentView(R.layout.edit_quick_dial);

        mToolbar = findViewById(R.id.qd_action_toolbar);
        mNameField = findViewById(R.id.qd_title);
        mNumberTextField = findViewById(R.id.qd_number);
        mPhotoView = findViewById(R.id.qd_photo);
        mCollapsingToolbarLayout = findViewById(R.id.collapsing_toolbar);
        mBusyLampLayout = findViewById(R.id.busy_lamp_layout);
        mBlfSwitch = findViewById(R.id.busy_lamp_switch);
        mBlfSelect = findViewById(R.id.busy_lamp_select);

        // In right-to-left layouts the title is anchored to the end edge in both the expanded and
        // the collapsed state.
        if (ViewUtil.API.isRtl()) {
            mCollapsingToolbarLayout.setExpandedTitleGravity(Gravity.END | Gravity.BOTTOM);
            mCollapsingToolbarLayout.setCollapsedTitleGravity(Gravity.END | Gravity.TOP);
        }

        mToolbar.setNavigationIcon(AndroidUtil.getDrawable(R.drawable.ic_close_24dp));
        mToolbar.setNavigationContentDescription(AndroidUtil.getResources().getString(R.string.close));
        mToolbar.setNavigationOnClickListener(v -> finish());
        mToolbar.setOnMenuItemClickListener(mOnMenuItemClickListener);
        Utils.setupTooltipForCloseIcon(mToolbar);

        mImageLoader = ImageLoader.create(this);
        // Asynchronous load; the bitmap comes back through onBitmapLoadFinished, which stores it
        // and repaints the header.
        mImageLoader.loadQuickDialAvatar(mItem, true, this);

        mNameField.setText(mItem.getDisplayName());
        mCollapsingToolbarLayout.setTitle(mItem.getDisplayName());

        // A null or empty uri becomes "" so the field never shows "null".
        final String number = TextUtils.isEmpty(mItem.getUri()) ? "" : mItem.getUri();
        mNumberTextField.setText(number);

        // Fills mAccountData, which the number listener below reads to decide BLF visibility, so
        // it must run before that listener can fire.
        setupBusyLampFieldViews();

        setHeaderBackground();

        mCollapsingToolbarLayout.setExpandedTitleTypeface(Application.instance().getDefaultFont());
        mCollapsingToolbarLayout.setCollapsedTitleTypeface(Application.instance().getDefaultFont());

        // Registered after the initial setText calls, so filling the fields does not set errors or
        // schedule a header repaint.
        mNumberTextField.addTextChangedListener((TextChangedListener) text -> {
            mNumberTextField.setError(text.isEmpty() ? getString(R.string.invalid_number) : null);
            // The BLF row is shown only when BLF is enabled, at least one account exists besides
            // "off", and BlfHelpers does not treat the number as read-only.
            mBusyLampLayout.setVisibility(GuiContext.instance().enableBlf.get() && mAccountData.size() > 1 && ! BlfHelpers.isReadOnly(text) ? View.VISIBLE : View.GONE);
            if (text.isEmpty()) {
                return;
            }

            // Debounce: each keystroke cancels the pending repaint and schedules a new one, so
            // typing "123" quickly repaints once, 200 ms after the "3"; clearing the field returns
            // above and leaves the last colour.
            AndroidUtil.handler.removeCallbacks(mSetHeaderBackgroundRunnable);
            AndroidUtil.handler.postDelayed(mSetHeaderBackgroundRunnable, 200);
        });

        mNumberTextField.setOnEditorActionListener((v, actionId, event) -> {
            // Done on the keyboard repaints at once instead of waiting for the delayed repaint.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                setHeaderBackground();
                return true;
            }
            return false;
        });

        mNameField.addTextChangedListener((TextChangedListener) text -> {
            // An empty name shows the new-quick-dial placeholder as the title plus an error;
            // typing restores the title and clears the error.
            if (!text.isEmpty()) {
                mCollapsingToolbarLayout.setTitle(text);
                mNameField.setError(null);
            } else {
                mCollapsingToolbarLayout.setTitle(getString(R.string.qd_new_quickdial));
                mNameField.setError(Util.getFontSpannableString(getString(R.string.invalid_name)));
            }
        });

        // The order of the add calls fixes the menu order: camera, contact, optional delete, then
        // done.
        final MenuItem camera = mToolbar.getMenu().add(Menu.NONE, QD_MENU_CAMERA, Menu.NONE, "");
        final MenuItem addContact = mToolbar.getMenu().add(Menu.NONE, QD_MENU_ADD_CONTACT, Menu.NONE, "");

        // A new item has no uri, so delete is offered only for entries that already hold a number.
        if (!TextUtils.isEmpty(mItem.getUri())) {
            final MenuItem delete = mToolbar.getMenu().add(Menu.NONE, QD_MENU_DELETE, Menu.NONE, "");
            // A colour int of -1 is 0xFFFFFFFF, opaque white.
            tintMenuItemIcon(delete, R.drawable.ic_delete_24dp, -1);
            delete.setTitle(AndroidUtil.getResources().getString(R.string.delete));
            delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        final MenuItem done = mToolbar.getMenu().add(Menu.NONE, QD_MENU_DONE, Menu.NONE, "");
        tintMenuItemIcon(done, R.drawable.ic_done_24dp, -1);
        done.setTitle(AndroidUtil.getResources().getString(R.string.save));
        done.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        tintMenuItemIcon(camera, R.drawable.attachment_camera, -1);
        camera.setTitle(AndroidUtil.getResources().getString(R.string.qd_photo));
        camera.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        tintMenuItemIcon(addContact, R.drawable.ic_add_contact_24dp, -1);
        addContact.setTitle(AndroidUtil.getResources().getString(R.string.qd_import_contact));
        addContact.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // Applied after every item is added so all titles get the app font.
        ViewUtil.API.applyFontToMenu(mToolbar.getMenu(), false);
    }

    /**
     * Builds the account list and picks the BLF widget: with "off" plus one account the switch is
     * used, with more accounts the select text and dialog.
     */
    private void setupBusyLampFieldViews() {
        final boolean enableBlf = GuiContext.instance().enableBlf.get();
        if (enableBlf) {
            // The "off" entry carries a null value, which is what mSelectedBlfSubscription holds
            // while BLF is off.
            mAccountData.add(new StringMappingItem<>(AndroidUtil.getResources().getString(R.string.off), null));
            AccountExt.filterAccounts(AccountExt.AccountFilter.Enabled)
                    .forEach(a -> mAccountData.add(new StringMappingItem<>(a.getStringProp("title").orElse(null), a.getId())));
        }

        // A size of 1 or less means only the "off" entry exists, i.e. no enabled accounts.
        if (!enableBlf || mAccountData.size() <= 1) {
            mBusyLampLayout.setVisibility(View.GONE);
            return;
        }

        mBusyLampLayout.setVisibility(View.VISIBLE);

        mBlfSelect = findViewById(R.id.busy_lamp_select);

        // The stored account is kept only if it still appears in the freshly built account list.
        mSelectedBlfSubscription = getSelectedBlfSubscription(mItem);
        // A size of 2 means "off" plus exactly one account.
        if (mAccountData.size() == 2) {
            // only one account -> display switch

            // hide select
            mBlfSelect.setVisibility(View.GONE);

            mBlfSwitch.setChecked(mSelectedBlfSubscription != null);
            // Turning the switch on stores the default account id from Instance.Registration, and
            // turning it off stores null.
            mBlfSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> mSelectedBlfSubscription = isChecked ? Instance.Registration.getDefaultAccountId() : null);
        }
        else {
            // many accounts -> display select

            // hide switch
            mBlfSwitch.setVisibility(View.GONE);

            // set correct text
            mBlfSelect.setText(mAccountData.get(getSelectedBlfAccountIndex()).getName());
            // The whole row is clickable, not only the select text.
            mBusyLampLayout.setOnClickListener(v -> showOptionsDialog());
        }
    }

    /**
     * Returns the account saved for BLF only if BLF is enabled on the item, the account read from
     * mItem is non-empty, and it matches an entry in mAccountData; otherwise null, e.g. when that
     * account has since been disabled.
     */
    private String getSelectedBlfSubscription(QuickDialItem item) {
        if (!item.isBusyLampFieldEnabled()) {
            return null;
        }

        final String busyLampSubscription = mItem.getBusyLampFieldAccount();

        if (TextUtils.isEmpty(busyLampSubscription)) {
            return null;
        }

        if (!mAccountData.stream().anyMatch((subscription) -> subscription.hasValue(busyLampSubscription))) {
            return null;
        }

        return busyLampSubscription;
    }

    /**
     * Shows the account choices with the current selection marked; the choice comes back through
     * onBusyLampAccountSelected.
     */
    private void showOptionsDialog() {
        new MappingSelectDialog<>(this,
                mAccountData,
                // selected item
                mAccountData.get(getSelectedBlfAccountIndex()),
                R.string.select_busy_lamp_field_account,
                this::onBusyLampAccountSelected).show();
    }

    private int getSelectedBlfAccountIndex() {
        return getBlfAccountIndex(mSelectedBlfSubscription);
    }

    /**
     * Linear search returning the first entry whose value matches, or -1 when none does.
     */
    private int getBlfAccountIndex(String account) {
        for (int i = 0; i < mAccountData.size(); ++i) {
            if (mAccountData.get(i).hasValue(account)) {
                return i;
            }
        }

        // return invalid index
        return -1;
    }

    /**
     * Dialog callback: stores the chosen value (null for "off") and shows its name.
     */
    private void onBusyLampAccountSelected(StringMappingItem<String> selectedItem) {
        mSelectedBlfSubscription = selectedItem.getValue();
        mBlfSelect.setText(selectedItem.getName());
    }

    /**
     * An empty number gives a random palette colour, which can change on every call; a non-empty
     * number gives a colour from a StreamParty matched against the default account, so the same
     * number gives the same colour.
     */
    private void calculateHeaderColor() {
        final String number = mNumberTextField.getText().toString();

        if (TextUtils.isEmpty(number)) {
            final Random rnd = new Random();
            // nextInt(length) yields 0 to length-1, e.g. 0 to 15 for a 16-colour array; 0 is the
            // fallback when an entry is not a colour.
            mHeaderColor = sColorList.getColor(rnd.nextInt(sColorList.length()), 0);
        }
        else {
            final StreamParty sp = new StreamParty(number);
            sp.match(Instance.Registration.getDefaultAccountId());
            mHeaderColor = AvatarDrawable.pickColor(sp);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back key handling
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back with both fields empty discards the edit without a result; otherwise it saves,
            // and if exactly one field is empty the save fails and the screen stays with errors
            // shown.
            if (mNameField.getText().length() == 0 && mNumberTextField.getText().length() == 0) {
                finish();
            }
            else {
                if (saveQuickDial()) {
                    exit();
                }
            }
            // The back key is consumed in both branches, so the default back handling never runs.
            return true;
        }
        else {
            return super.onKeyUp(keyCode, event);
        }
    }

    private void exit() {
        // RESULT_OK tells the caller that the entry was saved.
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Saves data and returns the result.
     *
     * @return true in case the item was successfully saved, false otherwise
     */
    private boolean saveQuickDial() {
        // An invalid form returns false without changing storage or subscriptions.
        if (!isInputValid()) {
            highlightErrors();
            return false;
        }

        // A separate clone receives the new values, so mItem keeps the old uri and BLF account
        // needed to remove the old subscription below.
        final QuickDialItem item = mItem.clone();
        final String displayName = mNameField.getText().toString();
        final String uri = mNumberTextField.getText().toString();
        // Null, meaning off, is stored as an empty string.
        final String blfSubscription = mSelectedBlfSubscription != null ? mSelectedBlfSubscription : "";

        item.mergeValue("displayName", displayName, MergeableNodeAttributes.gui());
        item.mergeValue("uri", uri, MergeableNodeAttributes.gui());
        // The old photo and portrait value are cleared first, then the current photo is saved if
        // one exists, so a deleted photo leaves none.
        QuickDialUtil.removePhoto(item);
        item.mergeValue("portrait", "");
        if (hasPhoto()) {
            QuickDialUtil.savePhoto(this, mPhoto, item);
        }

        // The old subscription is removed using mItem's old values before the new one is added
        // from the updated clone, so a changed number or account leaves no stale subscription.
        clearBlfSubscription(mItem);
        item.mergeValue("busyLampAccount", blfSubscription, MergeableNodeAttributes.gui());
        if (!blfSubscription.isEmpty()) {
            createBlfSubscription(item);
        }

        // The entry is merged, persisted and then announced, in that order, so listeners see the
        // saved state.
        final QuickDialStorage storage = QuickDialUtil.getStorage();
        storage.mergeItem(item);
        storage.save();
        storage.onStorageChanged();

        // Trigger Registration update
        Instance.Registration.updateAll();

        return true;
    }

    private void clearBlfSubscription(QuickDialItem item) {
        // The "qd" tag with the item id identifies the subscription as owned by this quick dial
        // entry.
        BlfHelpers.removeBlfUri(item.getUri(), "qd", item.getId(), item.getBusyLampFieldAccount());
    }

    private void createBlfSubscription(QuickDialItem item) {
        BlfHelpers.addBlfUri(item.getUri(), "qd", item.getId(), item.getBusyLampFieldAccount());
    }

    private void highlightErrors() {
        // Uses the same checks as isInputValid, so each failed save flags exactly the empty
        // fields.
        if (mNameField.getText().length() == 0) {
            mNameField.setError(getString(R.string.invalid_name));
        }

        if (mNumberTextField.getText().length() == 0) {
            mNumberTextField.setError(getString(R.string.invalid_number));
        }
    }

    private void setHeaderBackground() {
        // The colour is recomputed on every call from the current number field.
        calculateHeaderColor();
        final ColorDrawable colorDrawable = new ColorDrawable(mHeaderColor);

        if (hasPhoto()) {
            final BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), mPhoto);
            // 0x4C is 76 of 255, about 30% opacity.
            bitmapDrawable.setAlpha(0x4C); // 30%
            // The colour is the bottom layer and the faded photo lies over it.
            final LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] {colorDrawable, bitmapDrawable});
            mPhotoView.setImageDrawable(layerDrawable);
        }
        else {
            mPhotoView.setImageDrawable(colorDrawable);
        }

        // The status bar and the collapsed toolbar scrim use the same colour as the header.
        setStatusBarColor(mHeaderColor);
        mCollapsingToolbarLayout.setContentScrimColor(mHeaderColor);
    }

    @Override
    public void setDefaultSystemBarColors() {
        // Before the first header repaint the colour is -1, so the default bar colours apply.
        if (mHeaderColor != -1) {
            setStatusBarColor(mHeaderColor);
        }
        else {
            super.setDefaultSystemBarColors();
        }
    }

    /**
     * Repaints after an avatar is created so the new photo is layered over the header colour.
     */
    @Override
    protected void onCreateAvatarSuccess() {
        // force set header background of photo view
        setHeaderBackground();
    }

    /**
     * Cancelling avatar creation leaves the current photo and header unchanged.
     */
    @Override
    protected void onCreateAvatarCancelled() {
        // nothing to do
    }

    /**
     * Ignores a null participant or a contact without phone numbers; otherwise fills the name and
     * the chosen number, which also fires the field listeners, and starts loading the contact
     * avatar.
     */
    private void onAddContact(Participant participant) {
        if (participant == null) {
            return;
        }

        final Contact contact = participant.getContact();
        if (contact == null || contact.getPhones().isEmpty()) {
            // no contact or no phone numbers
            return;
        }

        mNameField.setText(contact.getDisplayName());
        // A negative number position is clamped to 0, e.g. -1 selects the first phone.
        final int position = Math.max(participant.getNumberPosition(), 0);
        mNumberTextField.setText(contact.getPhones().get(position).uri);
        mImageLoader.loadContactAvatar(contact.getContactId(), true, this);
        // Repaints now with the old photo; the header is painted again when the contact avatar
        // arrives.
        setHeaderBackground();
    }

    @Override
    public void onBitmapLoadFinished(final Bitmap bmp) {
        // deletePhoto passes null here, so the header is redrawn without a photo layer.
        setPhoto(bmp);
        setHeaderBackground();
    }

    /**
     * Adapter of colour ints whose rows show a gradient swatch of the colour, used both for the
     * closed view and for the drop-down list.
     */
    static class ColorAdapter extends ArrayAdapter<Integer> {

        private final int mSelectedItemColor;

        public ColorAdapter(Context context, List<Integer> objects) {
            super(context, R.layout.color_view, objects);
            mSelectedItemColor = AndroidUtil.getColor(R.color.color_picker_bg);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return setItemViewBackground(position, convertView);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return setItemViewBackground(position, convertView);
        }

        private View setItemViewBackground(int position, View convertView) {
            final ViewHolder vh;

            View v = convertView;
            // Inflates and tags a new row only when none is recycled; a recycled row reuses the
            // ViewHolder stored in its tag.
            if (convertView == null) {
                // The adapter's context must be a cz.dorvezo Activity, or this cast throws.
                LayoutInflater vi = ((Activity) getContext()).getLayoutInflater();
                v = vi.inflate(R.layout.color_view, null);
                vh = new ViewHolder();
                vh.mColorView = v.findViewById(R.id.color_view);
                v.setTag(vh);
            }
            else {
                vh = (ViewHolder) v.getTag();
            }

            final int w = getContext().getResources().getDimensionPixelSize(R.dimen.quick_dail_color_chooser_width);
            final int h = getContext().getResources().getDimensionPixelSize(R.dimen.quick_dail_color_chooser_height);
            // The radius is half the swatch height.
            final int r = AndroidUtil.getContext().getResources().getDimensionPixelSize(R.dimen.quick_dail_color_chooser_height) / 2;

            final Drawable gradientDrawable = DrawableUtil.getGradient(getItem(position), r, w, h);

            vh.mColorView.setCompoundDrawablesWithIntrinsicBounds(gradientDrawable, null, null, null);
            v.setBackgroundColor(position == sSelectedPosition ? mSelectedItemColor : Color.TRANSPARENT);

            return v;
        }

        private static class ViewHolder {
            TextView mColorView;
        }
    }

    /**
     * Both fields must be non-empty; whitespace counts as content.
     */
    private boolean isInputValid() {
        return mNameField.getText().length() != 0 && mNumberTextField.getText().length() != 0;
    }

    /**
     * Removes the BLF subscription with the item's stored uri and account, deletes the item by id,
     * notifies listeners and closes without setting RESULT_OK.
     */
    private void clearEntry() {
        clearBlfSubscription(mItem);
        QuickDialUtil.getStorage().deleteItem(mItem.getId());
        QuickDialUtil.getStorage().onStorageChanged();
        finish();
    }

    @Override
    protected List<Pair<String, Runnable>> getAvatarPhotoCallbacks() {
        // Adds a downloaded-image option only when both the portrait id and the extension are set,
        // and a delete option only when a photo is present.
        List<Pair<String, Runnable>> callbacks = super.getAvatarPhotoCallbacks();

        if (hasDownloadedPhoto()) {
            callbacks.add(new Pair<>(getString(R.string.lbl_downloaded_image), this::createAvatarFroDownloadedImage));
        }
        if (hasPhoto()) {
            callbacks.add(new Pair<>(getString(R.string.lbl_delete_image), this::deletePhoto));
        }

        return callbacks;
    }

    protected boolean hasDownloadedPhoto() {
        return !TextUtils.isEmpty(mItem.getDownloadedPortrait()) && !TextUtils.isEmpty(mItem.getDownloadedPortraitExt());
    }

    private void createAvatarFroDownloadedImage() {
        // The file path is built from the downloaded portrait id and extension; if no content uri
        // can be obtained for it, nothing happens.
        File file = SoftphoneGuiContext.instance().pathFromId(mItem.getDownloadedPortrait(), mItem.getDownloadedPortraitExt());
        Uri uri = FileStorageManager.getInstance().getUri(file);

        if (uri != null) {
            createAvatarPhoto(uri);
        }
    }

    private void deletePhoto() {
        onBitmapLoadFinished(null);
    }

    /**
     * Tints the icon with the given colour int and sets it on the menu item.
     */
    private void tintMenuItemIcon(@NonNull MenuItem item, @DrawableRes int drawableId, @ColorInt int color) {
        Drawable icon = AndroidUtil.getDrawable(drawableId);
        DrawableCompat.setTint(icon, color);

        item.setIcon(icon);
    }
}
