/*
 * Base screen showing the details of one contact or quick-dial entry: a toolbar with a back arrow
 * and an optional add-contact action, and a RecyclerView whose adapter shows a header with the
 * entry's photo and name. Subclasses supply the adapter through createAdapter and the data through
 * loadDetailInfo. onDetailInfoUpdated runs on create and again whenever a contact source index
 * changes, reloading the data and rebuilding the menu and header. Each DetailInfo loads its avatar
 * bitmap in the background; when it arrives, adjustDrawable picks a drawable type and calls back
 * into the activity, which switches between the circular and rectangular image views and recolours
 * the header text.
 */
package cz.dorvezo.softphone.app;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.contact.ContactFilterHelper;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.contact.ContactContract;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.quickdial.QuickDialItem;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.Units;
import cz.dorvezo.util.ViewUtil;

/**
 * This class is used to implement the base of the Detail Activity
 * which can be used with different purposes, like the Quick Dial Detail
 * Activity or the Contact Detail Activity.
 */
public abstract class DetailActivity<AdapterType extends DetailActivityAdapter<?>> extends SoftphoneActivity
        implements Toolbar.OnMenuItemClickListener, Listeners.OnContactSourceIndexChanged
{
    private static final Log LOG = new Log(DetailActivity.class);

    public static final int MENU_EDIT = 0;
    public static final int MENU_DELETE = 1;
    public static final int MENU_ADD = 2;
    public static final int MENU_INVITE = 3;


    /**
     * Created once, lazily, in onDetailInfoUpdated and kept across reloads, so the RecyclerView
     * set up in onCreate keeps the same adapter instance.
     */
    AdapterType mAdapter;
    private DetailInfo mDetailInfo;
    private LinearLayout mHeaderView;
    private LayoutInflater mInflater;
    private Toolbar mToolbar;

    private ActivityResultLauncher<String> mAddContactLauncher;
    private ImageView mContactImageViewCircle;
    private ImageView mContactImageViewRec;
    /**
     * The name and photo block inside mHeaderView, replaced on every header rebuild; it stays null
     * until the first initializeHeader, and onContactImageLoaded checks for that.
     */
    private View mContactInfoCont;

    private final View.OnClickListener mToolNavigationOnClickListener = v -> onBackPressed();
    private ImageLoader mImageLoader;

    private static final int BACK_ICON = R.drawable.ic_arrow_back_24dp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_activity);

        mInflater = LayoutInflater.from(this);
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setOnMenuItemClickListener(this);
        setupNavigationIcon();

        // Must run before the RecyclerView is given mAdapter, because this call is what creates
        // the adapter and attaches the header.
        onDetailInfoUpdated();

        RecyclerView lv = findViewById(R.id.info_listview);
        lv.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        lv.setAdapter(mAdapter);
        lv.setNestedScrollingEnabled(true);

        invalidateOptionsMenu();

        // The result launcher is registered during onCreate, before the activity starts, as
        // AndroidX requires; the add-contact result is ignored.
        mAddContactLauncher = registerForActivityResult(new ContactContract.AddContact(), result -> {
            // nothing to do on result
        });
    }

    @Override
    public void onContactSourceIndexChanged(ContactSource contactSource) {
        onDetailInfoUpdated();
    }

    /**
     * Reloads the data from the subclass and rebuilds the menu and header in place; a missing info
     * object or contact ends the screen with a toast instead.
     */
    protected void onDetailInfoUpdated()
    {
        mDetailInfo = loadDetailInfo();

        if (mDetailInfo == null || mDetailInfo.getContact() == null) {
            ToastUtil.longToast(R.string.contact_invalid);
            finish();
            return;
        }

        // The header container is inflated once, with no parent, and reused across reloads.
        if (mHeaderView == null) {
            mHeaderView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.detail_activity_header, null, false);
        }
        // Removes the previous name and photo block before initializeHeader inserts a new one, so
        // repeated reloads do not stack blocks in the header.
        if(mContactInfoCont != null) {
            mHeaderView.removeView(mContactInfoCont);
        }
        if (mAdapter == null) {
            mAdapter = createAdapter();
        }

        initializeMenu();
        initializeHeader(mHeaderView);
        mAdapter.setHeaderView(mHeaderView);

        notifyDataSetChanged();
    }

    protected void notifyDataSetChanged()
    {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    protected abstract AdapterType createAdapter();
    protected abstract DetailInfo loadDetailInfo();


    /**
     * Called from DetailInfo.adjustDrawable once a background avatar load finishes; if the header
     * block does not exist yet, it does nothing, and initializeHeader later reads the drawable
     * through getPhotoDrawable.
     */
    private void onContactImageLoaded(Drawable drawable){
        if (mContactInfoCont == null) {
            return;
        }
        boolean isAvatarDrawable = drawable instanceof AvatarDrawable;
        adjustImageViewVisibility(isAvatarDrawable, drawable);
    }

    protected void initializeHeader(final ViewGroup container) {

        // Either the drawable already built from a loaded bitmap or the default avatar, as chosen
        // in DetailInfo.getPhotoDrawable.
        final Drawable drawable = mDetailInfo.getPhotoDrawable();
        boolean isAvatarDrawable = drawable instanceof AvatarDrawable;

        mContactInfoCont = mInflater.inflate(R.layout.contact_detail_activity_header, null);
        mContactImageViewCircle = mContactInfoCont.findViewById(R.id.contact_avatar_circle);
        mContactImageViewRec = mContactInfoCont.findViewById(R.id.contact_avatar_rec);

        TextView nameText = mContactInfoCont.findViewById(R.id.contact_name);
        nameText.setText(getDetailInfo().getDisplayName());
        // Index 0 places the name and photo block above any other children of the header
        // container.
        container.addView(mContactInfoCont, 0);
        adjustImageViewVisibility(isAvatarDrawable, drawable);
    }

    /**
     * An AvatarDrawable goes in the circular view with black text; any other drawable goes in the
     * rectangular view with white text. The unused view is set to GONE, so it takes no space.
     */
    private void adjustImageViewVisibility(boolean isAvatarDrawable, Drawable drawable){
        if (isAvatarDrawable){
            mContactImageViewCircle.setImageDrawable(drawable);
            mContactImageViewCircle.setVisibility(View.VISIBLE);
            mContactImageViewRec.setVisibility(View.GONE);
            setTextColorRecursively(mContactInfoCont, Color.BLACK);
        }else{
            mContactImageViewRec.setImageDrawable(drawable);
            mContactImageViewRec.setVisibility(View.VISIBLE);
            mContactImageViewCircle.setVisibility(View.GONE);
            setTextColorRecursively(mContactInfoCont, Color.WHITE);
        }
    }


    /**
     * A null entry is logged and ignored; otherwise the entry's URI is dialled with the given
     * action set, and "detail_activity" is passed along with it.
     */
    protected void performCallAction(Contact.Entry entry, DialActionSet actionSet){
        if (entry == null) {
            LOG.fail("Cannot perform action with null entry!");
            return;
        }

        Utils.performCallAction(entry.uri, actionSet, "detail_activity", null);
    }


    protected void setupNavigationIcon(){
        mToolbar.setNavigationIcon(BACK_ICON);
        mToolbar.setNavigationContentDescription(AndroidUtil.getResources().getString(R.string.close));
        mToolbar.setNavigationOnClickListener(mToolNavigationOnClickListener);
        Utils.setupTooltipForCloseIcon(mToolbar);
    }

    protected void initializeMenu() {
        // The menu is cleared first because this runs on every reload, and items would otherwise
        // be added twice.
        mToolbar.getMenu().clear();

        //Adding from Quick Dial Detail
        if (mDetailInfo.getContact().isFake() && ContactFilterHelper.isAddressBookEnabled()) {
            // The add action appears only for a contact whose isFake() is true, and only while the
            // address book is enabled.
            MenuItem menuInvite = mToolbar.getMenu().add(Menu.NONE, MENU_ADD, Menu.NONE, "");
            menuInvite.setIcon(Theme.getDrawable("@contact_add"));
            menuInvite.setTitle(getResources().getString(R.string.contact_add));
            menuInvite.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            ViewUtil.API.applyFontToMenu(mToolbar.getMenu(), false);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean consumed = true;

        // Only MENU_ADD is handled here; any other id returns false, so other menu handlers can
        // still process it.
        switch (item.getItemId()) {
            case MENU_ADD:
                mAddContactLauncher.launch(mDetailInfo.getUri());
                break;

            default:
                consumed = false;
        }

        return consumed;
    }

    /**
     * Walks the view tree depth first: every TextView gets the colour, and ViewGroups pass it on
     * to each child. The contact_label view also gets a 1dp stroke in that colour. Its background
     * is copied from the constant state and mutated before the stroke is set, so other views that
     * share the same drawable resource are not restyled. That background must be a
     * GradientDrawable, or the cast fails.
     */
    public void setTextColorRecursively(View view, int color) {
        if (view instanceof TextView){
            ((TextView)view).setTextColor(color);
            if(view.getId() == R.id.contact_label){
                GradientDrawable background = (GradientDrawable) view.getBackground();
                GradientDrawable newDrawable = (GradientDrawable) background.getConstantState().newDrawable(AndroidUtil.getResources()).mutate();
                newDrawable.setStroke(Units.dp(1.0f),color);
                view.setBackground(newDrawable);
            }

        }else{
            if(view instanceof ViewGroup){
                ViewGroup viewGroup = (ViewGroup) view;
                for(int i = 0;i < viewGroup.getChildCount();i++){
                    setTextColorRecursively(viewGroup.getChildAt(i), color);
                }
            }
        }
    }


    protected Contact getContact() {
        return getDetailInfo().getContact();
    }


    // back key finishes everything
    @Override
    public void onBackPressed() {
        // After the default back handling, finish() is called explicitly so the screen closes.
        super.onBackPressed();

        finish();
    }

    public DetailInfo getDetailInfo() {
        return mDetailInfo;
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    public AdapterType getAdapter() {
        return mAdapter;
    }

    public LayoutInflater getInflater(){
        return mInflater;
    }

    /**
     * An inner, non-static class, so its avatar callback can reach the enclosing activity's header
     * and resources. Each instance creates its own ImageLoader when it is built.
     */
    public abstract class DetailInfo implements ImageLoader.BitmapLoadListener{

        private Drawable mAdjustedDrawable;
        //ImageLoader instance, each DetailInfo have its own instance
        protected ImageLoader mImageLoader = ImageLoader.create(DetailActivity.this);

        //Must keep a contact
        private final Contact mContact;

        public DetailInfo(Contact contact) {
            mContact = contact;
        }

        /**
         * The loaded drawable is used only when the subclass reports an avatar and a bitmap has
         * already been adjusted; until then, the default avatar is returned.
         */
        public Drawable getPhotoDrawable() {
            if(hasAvatar() && mAdjustedDrawable != null){
                return mAdjustedDrawable;
            }else {
                return getDefaultPhotoDrawable();
            }
        }

        /**
         * A null bitmap is ignored. A bitmap becomes a plain BitmapDrawable only when it is both
         * wider than the screen and taller than the detail_activity_avatar_height dimension; a
         * bitmap wider than the screen but no taller than that height becomes an AvatarDrawable.
         */
        protected void adjustDrawable(Bitmap bitmap) {
            if(bitmap == null){
                return;
            }
            if(bitmap.getWidth() > AndroidUtil.getScreenWidth() && bitmap.getHeight() > AndroidUtil.getDimension(R.dimen.detail_activity_avatar_height)){
                //Bitmap is large just create normal bitmap drawable
                mAdjustedDrawable = new BitmapDrawable(getResources(), bitmap);
            }else{
                //Create AvatarDrawable
                mAdjustedDrawable = AvatarDrawable.getDrawableFromBitmap(bitmap);
            }
            // Pushes the new drawable to the activity so the visible image view and text colour
            // update.
            onContactImageLoaded(mAdjustedDrawable);
        }

        private Drawable getDefaultPhotoDrawable() {
            // Looks up the default avatar for the contact in the activity's current DetailInfo.
            Drawable defaultAvatar = DrawableUtil.getDefaultAvatarForContact(mDetailInfo.getContact());
            return defaultAvatar;
        }

        public abstract boolean hasAvatar();

        //get display name
        public abstract String getDisplayName();

        //get uri
        public abstract String getUri();

        //load avatar in background
        public abstract void fetchAvatarBitmapInBackground();

        //get contact
        public Contact getContact(){
            return mContact;
        }
    }

    public class ContactDetailInfo extends DetailInfo  {


        /**
         * The avatar load starts as soon as the object is built; the result arrives through
         * onBitmapLoadFinished.
         */
        public ContactDetailInfo(@NonNull Contact contact) {
            super(contact);
            fetchAvatarBitmapInBackground();
        }

        @Override
        public boolean hasAvatar() {
            // An avatar counts as present whenever the contact has a large photo path.
            return getContact().getLargePhotoPath() != null;
        }

        public String getDisplayName() {
            return getContact().getDisplayName();
        }

        public String getUri() {
            // The URI of the contact's first phone entry, or null when the contact has no phone.
            Contact.Entry first_phone = getContact().getFirstPhone();
            return first_phone != null ? first_phone.uri : null;
        }

        @Override
        public void fetchAvatarBitmapInBackground() {
            // A contact without a contact id starts no avatar load, so the default avatar stays.
            if (getContact().getContactId() != null) {
                mImageLoader.loadContactAvatar(getContact().getContactId(), true, this);
            }
        }

        @Override
        public void onBitmapLoadFinished(Bitmap bitmap) {
            adjustDrawable(bitmap);
        }
    }

    public class QuickdialDetailInfo extends DetailInfo {

        private final QuickDialItem mQuickDialItem;

        public QuickdialDetailInfo(@NonNull QuickDialItem quickDialItem) {
            // Builds a contact from the quick-dial item's name and URI, with null as the first
            // argument, so the base class and the menu logic have a contact to work with.
            super(Contact.create(null, quickDialItem.getDisplayName(), quickDialItem.getUri()));
            this.mQuickDialItem = quickDialItem;
            fetchAvatarBitmapInBackground();
        }

        @Override
        public boolean hasAvatar() {
            // An avatar counts as present whenever the quick-dial item has a file id.
            return mQuickDialItem.getFileId() != null;
        }

        public String getDisplayName() {
            return mQuickDialItem.getDisplayName();
        }

        public String getUri() {
            return mQuickDialItem.getUri();
        }

        @Override
        public void fetchAvatarBitmapInBackground() {
            mImageLoader.loadQuickDialAvatar(mQuickDialItem, true, this);
        }

        @Override
        public void onBitmapLoadFinished(Bitmap bitmap) {
            adjustDrawable(bitmap);
        }
    }



}
