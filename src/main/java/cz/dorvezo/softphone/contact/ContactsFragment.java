/*
 * Shows the home screen's contact list for the selected contact filter. It also shows a sign-in
 * banner or a sign-out footer, chosen by the login state of the filter's underlying contact
 * source. onCreate registers for preference keys and builds a ContactLoader that feeds a
 * ContactAdapter, and onCreateView inflates the list, banner and footer and wires them up.
 * Selecting the tab or changing the sources preference goes through setUpContactSource, which
 * redraws the login views, the add-contact button and the active filter. Contact-source callbacks
 * toggle the progress bar and the sign-out footer while a query runs, and search text reaches the
 * loader only when it has changed.
 */
package cz.dorvezo.softphone.contact;

import android.Manifest;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.contact.ContactFilter;
import cz.dorvezo.contact.ContactFilterHelper;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.contacts.ContactSourceState;
import cz.dorvezo.libsoftphone.contacts.LoginState;
import cz.dorvezo.libsoftphone.internal.ContactsUtil;
import cz.dorvezo.libsoftphone.permission.AggregatePermissionResult;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.app.HomeFragment;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Permissions;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class ContactsFragment extends HomeFragment implements Listeners.OnContactsChanged, Listeners.OnContactSourceStateChanged,
        Listeners.OnContactSourceLoginStateChanged, GuiContext.OnKeyChanged {
    private static final Log LOG = new Log(ContactsFragment.class);
    private TextView mContactFilterView;
    private ContactListView mContactListView;
    private TextView mLoginBtnView;
    private TextView mLogoutBtnView;
    private RelativeLayout mLoginStatusView;
    private FrameLayout mLoginTextFrameView;
    private FrameLayout mLogoutStatusView;
    private LinearLayout mProgressBarFrameView;
    private TextView mProgressBarTextView;
    private TextView mLoginDescView;
    private FloatingActionButton mNewContact;
    private ContactAdapter mAdapter;
    private ContactLoader mContactLoader;
    /**
     * True while the address book is enabled but contact permission is not granted. It blocks
     * searching the address-book filter and picks the denied action. It is recomputed in onCreate
     * and when the contact sources key changes, and cleared in onPermission.
     */
    private boolean mNeedContactPermission = true;
    /**
     * Last query handed to the loader. It starts empty, so an empty query is not sent to the
     * loader until a different one has been.
     */
    private String mQueryString = "";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SoftphoneGuiContext gui = SoftphoneGuiContext.instance();
        // Changes to any of these keys arrive in onKeyChanged; the registration is undone in
        // onDestroy.
        gui.register(this, gui.contactSortOrder,
                gui.showContactsWithoutNumber,
                gui.showContactsPhotoList, gui.contactSources,
                gui.contactListDialActions,
                gui.contactListDialActionsSmart, gui.enableBlf);
        mNeedContactPermission = ContactFilterHelper.isAddressBookEnabled() && !Permissions.CONTACT.isGranted();
        final Context context = requireContext();
        // When contacts without a number are hidden, the loader gets the HasPhoneNumber content
        // filter; onKeyChanged later swaps this filter in place through setContentFilter instead
        // of building a new loader.
        mContactLoader = gui.showContactsWithoutNumber.get() ?
                new ContactLoader(ContactFilterHelper.getCurrentContactFilter()) :
                new ContactLoader(ContactFilterHelper.getCurrentContactFilter(), ContactLoader.ContentFilter.HasPhoneNumber);
        ImageLoader imageLoader = ImageLoader.create(context);
        mAdapter = new ContactAdapter(context, getLifecycle(), imageLoader, mContactLoader);

        mAdapter.setOnContactClicked((contact, type) -> {
            // Contacts without an id have no detail screen to open, so clicks on them are ignored.
            if (contact.getContactId() == null) return;
            ContactDetailActivity.startContactDetailActivity(contact.getContactId());
        });
        // Every loader result change redraws the whole adapter.
        mContactLoader.setListener(mAdapter::notifyDataSetChanged);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Login state is re-read on every resume, so the banner matches the source's state at the
        // moment the fragment returns.
        updateLoginStatus();
    }

    private void updateViewDrawable(TextView view, String drawableURI, int color) {
        Drawable drawable = Theme.getDrawable(drawableURI);
        DrawableCompat.setTint(drawable, color);
        view.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    private void updateLoginStatus() {
        ContactSource cs = ContactFilterHelper.getCurrentContactFilter().getUnderlyingContactSource();
        updateLoginStatus(cs);
    }

    private void updateLoginStatus(ContactSource contactSource) {
        // A filter with no underlying source counts as Undetermined, which keeps the list visible
        // and hides both the banner and the footer.
        LoginState loginState = contactSource != null ? ContactsUtil.getLoginState(contactSource) : LoginState.Undetermined;
        // The list is hidden only for LoggedOut and LoggingIn; for example, a source that is
        // LoggingIn shows the banner with the signing-in message and no list.
        final boolean showContacts = loginState == LoginState.LoggedIn || loginState == LoginState.Undetermined;
        showContactsList(showContacts);

        // The default branch covers Undetermined and any other state, hiding both login views.
        switch (loginState) {
            case LoggedOut:
                showLoginStatus(contactSource);
                break;
            case LoggingIn:
                showLoggingInStatus(contactSource);
                break;
            case LoggedIn:
                showLogoutStatus();
                break;
            default:
                hideLoginLogoutStatus();
                break;
        }
    }

    private void showLoginStatus(ContactSource contactSource) {
        mLogoutStatusView.setVisibility(View.GONE);
        mLoginStatusView.setVisibility(View.VISIBLE);
        mLoginTextFrameView.setVisibility(View.VISIBLE);
        mLoginDescView.setText(getString(R.string.source_sign_in_desc,
                contactSource.getLabel()));
    }

    /**
     * Hides the tappable sign-in frame, so the user cannot start a second login while one is
     * running; only the message stays.
     */
    private void showLoggingInStatus(ContactSource contactSource) {
        mLogoutStatusView.setVisibility(View.GONE);
        mLoginStatusView.setVisibility(View.VISIBLE);
        mLoginTextFrameView.setVisibility(View.GONE);
        mLoginDescView.setText(getString(R.string.source_signing_in_msg,
                contactSource.getLabel()));
    }

    private void hideLoginLogoutStatus() {
        mLoginStatusView.setVisibility(View.GONE);
        mLogoutStatusView.setVisibility(View.GONE);
    }

    private void enableLogoutStatus() {
        setLoginButtonState(mLogoutBtnView, true);
        mLogoutStatusView.setOnClickListener(v -> confirmLogout());
    }

    private void disableLogoutStatus() {
        setLoginButtonState(mLogoutBtnView, false);
        mLogoutStatusView.setOnClickListener(null);
    }

    private void enableLoginStatus() {
        setLoginButtonState(mLoginBtnView, true);
        mLoginTextFrameView.setOnClickListener(v -> onLoginClicked());
    }

    private void disableLoginStatus() {
        setLoginButtonState(mLoginBtnView, false);
        mLoginTextFrameView.setOnClickListener(null);
    }

    /**
     * Colours both the text and its parent, so the button's parent must be a FrameLayout or the
     * cast throws. The icon is tinted with the text colour, and both the login and logout buttons
     * get the same icon.
     */
    private void setLoginButtonState(TextView btnText, boolean enabled) {
        ((FrameLayout) btnText.getParent()).setBackgroundColor(getLoginButtonBackgroundColor(enabled));
        btnText.setBackgroundColor(getLoginButtonBackgroundColor(enabled));
        btnText.setTextColor(getLoginButtonTextColor(enabled));
        updateViewDrawable(btnText, "@ic_logout",
                getLoginButtonTextColor(enabled));
    }

    private int getLoginButtonBackgroundColor(boolean enabled) {
        return AndroidUtil.getColor(enabled ?
                R.color.contacts_source_login_btn_color :
                R.color.contacts_source_login_btn_disabled_color);
    }

    private int getLoginButtonTextColor(boolean enabled) {
        return AndroidUtil.getColor(enabled ?
                R.color.contacts_source_login_text_color :
                R.color.contacts_source_login_text_disabled_color);
    }

    private void showLogoutStatus() {
        mLoginStatusView.setVisibility(View.GONE);
        mLogoutStatusView.setVisibility(View.VISIBLE);
    }


    private void showContactsList(boolean show) {
        mContactListView.setVisibility(show ? View.VISIBLE : View
                .GONE);
    }

    private void showProgressBar(ContactSource contactSource) {
        mProgressBarFrameView.setVisibility(View.VISIBLE);
        mProgressBarTextView.setText(getString(R.string.loading));
    }

    private void hideProgressBar() {
        mProgressBarFrameView.setVisibility(View.GONE);
    }

    private void onLoginClicked() {
        onLoginClicked(ContactFilterHelper.getCurrentContactFilter().getUnderlyingContactSource());
    }

    private void onLoginClicked(ContactSource cs) {
        ContactsUtil.logIn(cs);
    }

    /**
     * The source is captured when the dialog is built, so OK logs out the source that was current
     * when the footer was tapped, even if the filter changes before the user confirms.
     */
    private void confirmLogout() {
        final ContactSource cs = ContactFilterHelper.getCurrentContactFilter().getUnderlyingContactSource();
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(cz.dorvezo.gui.R.string.source_sign_out)
                .setMessage(cz.dorvezo.gui.R.string.source_sign_out_msg)
                .setPositiveButton(
                        android.R.string.ok,
                        (dialog1, i) -> {
                            ContactsUtil.logOut(cs);
                            dialog1.dismiss();
                        }
                )
                .setNegativeButton(
                        android.R.string.cancel,
                        (dialog12, i) -> dialog12.dismiss()
                ).create();

        ViewUtil.setDialogShowListener(dialog);
        dialog.show();
    }

    private void setUpContactSource() {
        // Without the home action bar adapter nothing is set up here; the next onSelected or
        // sources change repeats the attempt.
        if (getHomeActionBarAdapter() == null) return;
        ContactFilter contactFilter = ContactFilterHelper.getCurrentContactFilter();
        updateLoginStatus(contactFilter.getUnderlyingContactSource());

        updateNewContactButton(contactFilter);
        // Besides the loader filter, this also stores the filter as current and re-evaluates the
        // permission state.
        onContactFilterSelection(contactFilter);
    }


    private void setupContactFilterView() {
        // The filter label belongs to the home action bar, not to this fragment's layout; without
        // that view the picker is not wired and later label updates are skipped.
        mContactFilterView = getHomeActionBarAdapter().getContactFilter();
        if (mContactFilterView == null) return;
        mContactFilterView.setOnClickListener((v) -> {
            // With a single contact source the label ignores taps, and updateContactFilterView
            // keeps it hidden anyway.
            if (!ContactFilterHelper.isMultipleContactSources()) return;
            PopupMenu popup = new PopupMenu(getActivity(), v);
            ContactFilterHelper.populateMenu(popup.getMenu());
            ViewUtil.API.applyFontToMenu(popup.getMenu(), true);
            popup.setOnMenuItemClickListener(item -> {
                // The menu item id is mapped back to a filter, which is then applied, labelled
                // with the item's title and used for the add button and the login views.
                final ContactFilter f = ContactFilterHelper.filterFromMenuItemId(item.getItemId());
                onContactFilterSelection(f);
                mContactFilterView.setText(item.toString());
                updateNewContactButton(f);
                updateLoginStatus(f.getUnderlyingContactSource());
                return true;
            });
            popup.show();

        });
        updateContactFilterView(ContactFilterHelper.getCurrentContactFilter());
    }


    private void updateContactFilterView(ContactFilter filter) {
        if (mContactFilterView == null) return;
        if (ContactFilterHelper.isMultipleContactSources()) {
            // The label is visible only while this fragment is the selected home tab.
            mContactFilterView.setVisibility(isSelected() ? View.VISIBLE : View.GONE);
            mContactFilterView.setText(filter.getLabel());
        } else {
            mContactFilterView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        if (Instance.preferences != null) {
            GuiContext.instance().unregister(this);
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        FrameLayout root = (FrameLayout) inflater.inflate(R.layout.fragment_contacts, container, false);
        mContactListView = root.findViewById(R.id.contactListView);
        mNewContact = root.findViewById(R.id.action_button);
        mProgressBarFrameView = root.findViewById(R.id.contacts_progress_bar);
        mProgressBarTextView = root.findViewById(R.id.contacts_progress_bar_msg);
        // The banner is inflated with the root for its layout params and then added as an overlay
        // child of the root FrameLayout.
        mLoginStatusView = (RelativeLayout) inflater.inflate(R.layout.contact_login_status, root, false);
        mLoginTextFrameView = (FrameLayout) mLoginStatusView.findViewById(R.id.login_text_frame);
        mLoginDescView = (TextView)mLoginStatusView.findViewById(R.id.login_desc);
        mLoginBtnView = (TextView)mLoginStatusView.findViewById(R.id.login_text);
        // The logout view is inflated against the inner list and added as its footer, so it
        // scrolls at the end of the contacts rather than floating over them.
        mLogoutStatusView = (FrameLayout) inflater.inflate(R.layout.contact_logout_status, mContactListView.getContactListView(), false);
        mLogoutBtnView = (TextView)mLogoutStatusView.findViewById(R.id.logout_text);
        root.addView(mLoginStatusView);
        mContactListView.getContactListView().addFooterView(mLogoutStatusView);
        // At creation the add button also requires an app able to handle the add-contact intent;
        // later updates through updateNewContactButton check the selected filter instead and do
        // not repeat this check.
        if (Permissions.CONTACT.isGranted() &&
                ContactFilterHelper.isAddressBookEnabled() &&
                ContactIntentHelper.canAddNewContact(requireContext())) {
            mNewContact.show();
        } else {
            mNewContact.hide();
        }

        mNewContact.setOnClickListener((View v) -> onAddNewContactClicked());

        mContactListView.setAdapter(mAdapter);
        mContactListView.enableSwipeRefresh();
        // Pull-to-refresh and reload both resync the selected source; the sync is skipped while a
        // query is already pending.
        mContactListView.setListener(new ContactListView.Listener() {
            @Override
            public void onRefresh() {
                syncSelectedContactSource();
            }

            @Override
            public void onReload() {
                syncSelectedContactSource();
            }
        });

        // Both buttons start enabled; onContactSourceStateChanged disables the logout one while a
        // source query is pending.
        enableLoginStatus();
        enableLogoutStatus();
        setupContactFilterView();
        return root;
    }

    @Override
    public void updateQueryString(String query) {
        // Searching the address book is suppressed while permission is missing; mQueryString is
        // left as it was, so the same text is accepted once the flag clears.
        if (ContactFilterHelper.getCurrentContactFilter() == ContactFilter.ADDRESS_BOOK && mNeedContactPermission) {
            return;
        }
        // Queries before the view exists are dropped, as are repeats: typing "ann" and then "ann"
        // again searches only once.
        if (mContactListView != null && !mQueryString.equals(query)) {
            mContactLoader.searchContacts(query, 100);
            mQueryString = query;
        }
    }

    // Implement Listeners.OnContactsChanged
    @Override
    public void onContactsChanged(ContactSource cs) {
        // The callback's source is not inspected; any change reloads the current list once the
        // view exists.
        if (mContactListView != null) {
            mContactLoader.reloadContacts();
        }
    }

    // Implement Listeners.OnContactSourceLoginStateChanged
    @Override
    public void onContactSourceLoginStateChanged(ContactSource cs) {
        // The source passed in is ignored and the current filter's source is re-read, so a login
        // change in any source redraws the views for the selected one.
        updateLoginStatus();
    }

    private void updateNewContactButton(ContactFilter filter) {
        if (Permissions.CONTACT.isGranted() && ContactFilterHelper.isAddressBookEnabled() &&
                filter == ContactFilter.ADDRESS_BOOK) {
            mNewContact.show();
        } else {
            mNewContact.hide();
        }
    }

    // Implement Listeners.OnContactSourceStateChanged
    @Override
    public void onContactSourceStateChanged(ContactSource cs) {
        // While a query is pending the progress bar is shown and sign-out is disabled. Idle falls
        // through to Error, and both restore the footer. Any other state leaves the views as they
        // are.
        switch (Instance.Contacts.getContactSourceState(cs)) {
            case QueryPending:
                showProgressBar(cs);
                disableLogoutStatus();
                break;

            case Idle:
                // No refresh in progress
            case Error:
                hideProgressBar();
                enableLogoutStatus();
                break;
        }
    }

    // Implement GuiContext.OnKeyChanged
    @Override
    public void onKeyChanged(Preferences.Key<?> key) {
        SoftphoneGuiContext gui = SoftphoneGuiContext.instance();
        // For the contact sources key, setup runs here; if the filter view exists it runs again in
        // the chain below and the reload at the end is skipped, otherwise the reload still
        // happens.
        if (key.equals(gui.contactSources)) {
            mNeedContactPermission = ContactFilterHelper.isAddressBookEnabled() && !Permissions.CONTACT.isGranted();
            setUpContactSource();
        }
        if (key.equals(gui.showContactsWithoutNumber)) {
            // An empty array removes every content filter, so contacts without numbers come back.
            ContactLoader.ContentFilter[] filters = gui.showContactsWithoutNumber.get() ?
                    new ContactLoader.ContentFilter[]{} : new ContactLoader.ContentFilter[]{ContactLoader.ContentFilter.HasPhoneNumber};
            mContactLoader.setContentFilter(filters);
        } else if (key.equals(gui.showContactsPhotoList)) {
            mAdapter.setShowContactsPhotoList(gui.showContactsPhotoList.get());
            // Toggling photos only redraws rows, so it returns before the reload.
            return;
        } else if (key.equals(gui.enableBlf)) {
            mAdapter.setBlfEnabled(gui.enableBlf.get());
        } else if (key.equals(gui.contactSortOrder)) {
            // do nothing here, since the reload gets called after this if block, no need to call twice
        } else if (key.equals(gui.contactSources)) {
            if (mContactFilterView != null) {
                setUpContactSource();
                return;
            }
        } else if (key.equals(gui.contactListDialActions) || key.equals(gui.contactListDialActionsSmart)) {
            mAdapter.onKeyChanged(key);
        }
        // Reached for every key except the photo toggle and the sources key with a filter view;
        // the sort-order change relies on this single reload.
        mContactLoader.reloadContacts();
    }

    @Override
    public void onSelected() {
        super.onSelected();
        // Each time the tab is selected, the current filter, the login views and the add button
        // are re-applied.
        setUpContactSource();
    }

    @Override
    protected List<Permission> getNeededPermissions() {
        List<Permission> permissionList = new ArrayList<>();
        // Contact permission is asked for only when the address book is both enabled and the
        // selected filter.
        if (ContactFilterHelper.isAddressBookEnabled() &&
                ContactFilterHelper.getCurrentContactFilter() == ContactFilter.ADDRESS_BOOK) {
            permissionList.add(Permissions.CONTACT);}
        return permissionList;
    }

    @Nullable
    private Runnable getDeniedAction() {
        // Returns no action when the permission is not needed. When a rationale can be shown, the
        // action asks again; otherwise it opens the app settings, because the request would not be
        // shown.
        if (!mNeedContactPermission) return null;
        final FragmentActivity activity = getActivity();
        return activity != null && Permission.shouldShowPermissionRationale(Manifest.permission.READ_CONTACTS, activity) ?
                () -> Permissions.CONTACT.request(this) :
                Util::showAppSettings;
    }

    /**
     * The filter is stored globally first, then pushed to the loader and the label, and only then
     * is the permission state handled for it.
     */
    public void onContactFilterSelection(ContactFilter selected) {
        ContactFilterHelper.setCurrentContactFilter(selected);
        mContactLoader.setGuiFilter(selected);
        updateContactFilterView(selected);
        handlePermissionState();
    }

    private void onAddNewContactClicked() {
        startActivity(ContactIntentHelper.getAddContactIntent());
    }

    @Override
    public void onPermission(@NonNull final AggregatePermissionResult root) {
        super.onPermission(root);
        // Acts only when every requested permission came back granted and the address book is
        // still enabled; then the address-book source is validated, the list refreshed and the
        // flag cleared.
        if (Permissions.CONTACT.isGranted() && ContactFilterHelper.isAddressBookEnabled() &&
                root.allGranted()) {
            Instance.Contacts.ensureValidState(ContactSource.ADDRESS_BOOK);
            mContactListView.refreshViews(true, true, ContactSource.ADDRESS_BOOK);
            mNeedContactPermission = false;
        }
    }

    private void syncSelectedContactSource() {
        ContactFilter contactFilter = ContactFilterHelper.getCurrentContactFilter();
        if (contactFilter == null) {
            LOG.warning("Cannot sync null source!");
            return;
        }
        ContactSource cs = contactFilter.getUnderlyingContactSource();
        // A source already in QueryPending is left alone, so repeated pulls to refresh do not
        // stack queries.
        if (cs != null && Instance.Contacts.getContactSourceState(cs) != ContactSourceState.QueryPending) {
            Instance.Contacts.ensureValidState(cs);
        }
    }

    @Override
    protected int getSoftInputMode() {
        // Resize mode shrinks the window above the soft keyboard, so the list stays visible while
        // searching.
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }

}
