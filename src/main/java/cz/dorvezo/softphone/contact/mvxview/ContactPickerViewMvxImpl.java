/*
 * Builds all views once in the constructor and turns each widget event into a call on every
 * registered listener. Widget events are a contact tap, a change to the search text, the back
 * arrow, a menu item or a tap on a chip. Menu items are told apart by id: a fixed id for Done, and
 * a base plus the filter's ordinal for each source. Each participant update rebuilds the chip row
 * and asks the host activity to rebuild the menu, so Done is offered only while at least one
 * participant is picked.
 */
package cz.dorvezo.softphone.contact.mvxview;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import cz.dorvezo.contact.ContactFilter;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.softphone.contact.ContactAdapter;
import cz.dorvezo.softphone.contact.ContactLoader;
import cz.dorvezo.softphone.contact.ContactPickerFilters;
import cz.dorvezo.softphone.message.data.Participant;

/**
 * Contact picker view: toolbar (one menu item per offered source, plus Done and back), a search
 * field, the contacts of the loader and a row of picked participants (tap one to remove it).
 */
public class ContactPickerViewMvxImpl implements ContactPickerViewMvx {

    /**
     * Source items get 100 plus their ordinal, so the filter with ordinal 2 has id 102. Done's id
     * 1 gives 1 - 100 = -99 in onOptionsItemSelected, which is outside the source range.
     */
    private static final int MENU_DONE = 1;
    private static final int MENU_FILTER_BASE = 100;

    private final View mRootView;
    private final Toolbar mToolbar;
    private final LinearLayout mParticipantsView;
    private final ContactPickerFilters mFilters;
    private final LayoutInflater mInflater;
    /**
     * A LinkedHashSet keeps callbacks in registration order and ignores a second registration of
     * the same listener.
     */
    private final Set<Listener> mListeners = new LinkedHashSet<>();
    /**
     * Written by onParticipantsChanged and read by onCreateOptionsMenu.
     */
    private boolean mHasParticipants;

    public ContactPickerViewMvxImpl(LayoutInflater inflater, Lifecycle lifecycle, ImageLoader imageLoader,
                                    ContactLoader contactLoader, ContactPickerFilters filters) {
        mInflater = inflater;
        mFilters = filters;
        mRootView = inflater.inflate(R.layout.contact_picker, null, false);
        mToolbar = mRootView.findViewById(R.id.toolbar);
        mParticipantsView = mRootView.findViewById(R.id.participants_container);
        ListView list = mRootView.findViewById(R.id.contact_list);
        ContactAdapter adapter = new ContactAdapter(inflater.getContext(), lifecycle, imageLoader, contactLoader);
        adapter.setShowActions(false);
        adapter.setOnContactClicked((contact, type) -> {
            // The listeners are copied before the loop. A listener that unregisters itself inside
            // the callback then does not cause a ConcurrentModificationException. The same pattern
            // is used for every event below.
            for (Listener listener : new ArrayList<>(mListeners))
                listener.onContactClicked(contact);
        });
        // Each change the loader reports makes the adapter redraw the list.
        contactLoader.setListener(adapter::notifyDataSetChanged);
        list.setAdapter(adapter);
        EditText search = mRootView.findViewById(R.id.contact_search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Sends the whole text after every edit rather than the change. Clearing the field
            // therefore sends an empty query.
            @Override
            public void afterTextChanged(Editable s) {
                for (Listener listener : new ArrayList<>(mListeners))
                    listener.onSearchQueryChanged(s.toString());
            }
        });
        mToolbar.setNavigationOnClickListener(v -> {
            for (Listener listener : new ArrayList<>(mListeners))
                listener.onBackPressed();
        });
    }

    @Override
    public View getRootView() {
        return mRootView;
    }

    @Override
    public void registerListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public void unregisterListener(Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void setTitle(String title) {
        mToolbar.setTitle(title);
    }

    @Override
    public Toolbar getSupportActionBar() {
        return mToolbar;
    }

    @Override
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
        List<ContactFilter> filters = mFilters.getFilters();
        // Source items are added only for two or more filters. With zero or one filter, the menu
        // holds at most Done.
        if (filters.size() > 1) {
            for (ContactFilter filter : filters)
                menu.add(Menu.NONE, MENU_FILTER_BASE + filter.ordinal(), Menu.NONE, filter.getLabel());
        }
        if (mHasParticipants)
            menu.add(Menu.NONE, MENU_DONE, Menu.NONE, R.string.done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Returning true lets the menu show even when no item was added.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == MENU_DONE) {
            for (Listener listener : new ArrayList<>(mListeners))
                listener.onDoneClicked();
            return true;
        }
        // The range check uses every ContactFilter value, not only the offered ones. Ids of other
        // items fall outside it and return false, so the caller can handle them.
        int ordinal = id - MENU_FILTER_BASE;
        if (ordinal >= 0 && ordinal < ContactFilter.values().length) {
            for (Listener listener : new ArrayList<>(mListeners))
                listener.onContactFilterSelected(ContactFilter.values()[ordinal]);
            return true;
        }
        return false;
    }

    @Override
    public void onParticipantsChanged(ParticipantList participants) {
        // The row is rebuilt from scratch, so it always mirrors exactly the list passed in.
        mParticipantsView.removeAllViews();
        for (int i = 0; i < participants.getCount(); i++) {
            final Participant participant = participants.getParticipant(i);
            TextView chip = (TextView) mInflater.inflate(R.layout.address_recipient, mParticipantsView, false);
            chip.setText(participant.getContact().getDisplayName());
            // The lambda captures this chip's participant object, so a tap reports that
            // participant and not whatever later sits at this position.
            chip.setOnClickListener(v -> {
                for (Listener listener : new ArrayList<>(mListeners))
                    listener.onDeleteParticipantClicked(participant);
            });
            mParticipantsView.addView(chip);
        }
        // An empty list hides the row and removes it from the layout.
        mParticipantsView.setVisibility(participants.getCount() > 0 ? View.VISIBLE : View.GONE);
        mHasParticipants = participants.getCount() > 0;
        mToolbar.getMenu();
        // invalidateOptionsMenu makes the activity call onCreateOptionsMenu again, which reads the
        // updated mHasParticipants. This happens only when the root view's context is an Activity.
        if (mRootView.getContext() instanceof android.app.Activity)
            ((android.app.Activity) mRootView.getContext()).invalidateOptionsMenu();
    }
}
