/*
 * Declares the contact picker screen and the way it talks to whatever drives it. User actions go
 * out to registered listeners. The current picks come back in as a read-only ParticipantList.
 */
package cz.dorvezo.softphone.contact.mvxview;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import cz.dorvezo.contact.Contact;
import cz.dorvezo.contact.ContactFilter;
import cz.dorvezo.softphone.message.data.Participant;

/**
 * The contact picker screen: contact source, search, contact list and (multi-select) the picked
 * participants with a Done action.
 */
public interface ContactPickerViewMvx {

    /**
     * Callbacks for user actions on the screen. A listener gets them only while it is registered.
     */
    interface Listener {
        void onContactFilterSelected(ContactFilter filter);

        void onSearchQueryChanged(String query);

        void onDoneClicked();

        void onBackPressed();

        void onContactClicked(Contact contact);

        void onDeleteParticipantClicked(Participant participant);
    }

    /** The participants picked so far. */
    interface ParticipantList {
        /**
         * Positions run from 0 to getCount() - 1.
         */
        int getCount();

        Participant getParticipant(int position);
    }

    View getRootView();

    void registerListener(Listener listener);

    void unregisterListener(Listener listener);

    void setTitle(String title);

    Toolbar getSupportActionBar();

    /**
     * Builds the menu items that onOptionsItemSelected later recognises by their ids, so both must
     * work on the same menu.
     */
    boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu);

    boolean onOptionsItemSelected(MenuItem item);

    /**
     * Pushes the whole current list of picks. The view redraws from it and keeps no list of its
     * own.
     */
    void onParticipantsChanged(ParticipantList participants);
}
