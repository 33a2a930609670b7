/*
 * Tests the contacts tab of the home screen under Robolectric. The first test fills the shadowed
 * contact store from two sources, opens the tab and follows sections, the in-row dial action, the
 * add button, search with highlighting and a switch of source; the second loads the device address
 * book from a registered content provider. openContactsTab() launches the home screen, rows()
 * forces a layout and reads the rows as strings, and row() finds a single contact's row.
 */
package cz.dorvezo.softphone.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import cz.dorvezo.ali.Json;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.HomeActivityTest;
import cz.dorvezo.softphone.call.GuiCallHandler;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.quickdial.QuickDialFragmentTest;
import cz.dorvezo.stubs.ShadowContacts;
import cz.dorvezo.widget.TextWithSwKeyboardLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentTest {

    /** Puts a contact with these numbers into the source, as the engine's index holds it. */
    static void addContact(ContactSource source, String id, String name, String... numbers) {
        StringBuilder entries = new StringBuilder();
        // Same JSON as ContactPickerActivityTest.contact() but into any source; a comma precedes
        // each entry after the first.
        for (String n : numbers)
            entries.append(entries.length() == 0 ? "" : ",").append("{\"type\":\"tel\",\"value\":\"").append(n).append("\",\"label\":\"mobile\"}");
        ShadowContacts.put(source, Json.Dict.parse("{\"contactId\":\"" + id + "\",\"displayName\":\"" + name
                + "\",\"contactEntries\":[" + entries + "]}"));
    }

    /** READ_CONTACTS granted and a registered account. */
    static void start() {
        // Only reading is granted here, unlike the picker tests, which also grant writing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        HomeActivityTest.addAccount("Office");
    }

    /** The home screen on its contacts tab; its list. */
    static ListView openContactsTab(HomeActivity[] home) {
        // home is a one-element array used as an out parameter, so the caller gets the activity as
        // well as the list.
        home[0] = HomeActivityTest.launch().get();
        // The tab is chosen by its label text rather than its place; the strip is the first child
        // of the tabs view.
        ViewGroup strip = (ViewGroup) ((ViewGroup) home[0].findViewById(R.id.tabs)).getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++)
            if ("Contacts".contentEquals(((TextView) strip.getChildAt(i)).getText()))
                strip.getChildAt(i).performClick();
        ShadowLooper.idleMainLooper();
        return ((ContactListView) home[0].findViewById(R.id.contactListView)).getContactListView();
    }

    /** The rows as shown: "[X]" for a section header, else the contact's name. */
    static List<String> rows(ListView list) {
        // Measuring and laying out at 480 by 2000 pixels makes the ListView create its child rows;
        // only rows that fit that height are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView header = row.findViewById(R.id.contact_section_name);
            if (header == null)
                continue;
            // A row whose section name is visible counts as a header; any other row is read by its
            // contact name.
            rows.add(header.getVisibility() == View.VISIBLE ? "[" + header.getText() + "]"
                    : ((TextView) row.findViewById(R.id.contact_name)).getText().toString());
        }
        return rows;
    }

    /** The row of the contact of that name. */
    static View row(ListView list, String name) {
        // Called for its layout, so the children exist before the search.
        rows(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.contact_name);
            // A row whose item view is hidden is passed over even when its name matches.
            if (title != null && name.contentEquals(title.getText()) && list.getChildAt(i).findViewById(R.id.item).getVisibility() == View.VISIBLE)
                return list.getChildAt(i);
        }
        throw new AssertionError("No row " + name);
    }

    /** A finger taps the view (the single tap is confirmed once the double-tap time is over). */
    static void tap(View view) {
        long down = SystemClock.uptimeMillis();
        // The up comes 50 ms after the down, both with the same down time, as one gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 0, 0, 0));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    @Test
    public void theAddressBookShowsInSectionsSearchesSwitchesSourceAddsAndDials() {
        start();
        SoftphoneGuiContext.instance().contactSources.set("ab,ws");
        addContact(ContactSource.ADDRESS_BOOK, "1", "Jana Novak", "+420603123456");
        addContact(ContactSource.ADDRESS_BOOK, "2", "Adam Black", "+420603111111", "+420603222222");
        addContact(ContactSource.ADDRESS_BOOK, "3", "Alena Nova", "+420603333333");
        addContact(ContactSource.WEB_SERVICE, "w1", "Petra Web", "+420777000111");
        HomeActivity[] home = new HomeActivity[1];
        ListView list = openContactsTab(home);
        // The web-service contact is absent while the address book is shown, and entries sort by
        // name under their initials.
        assertEquals(List.of("[A]", "Adam Black", "Alena Nova", "[J]", "Jana Novak"), rows(list));

        // One number: its dial action is in the row, and calls it.
        assertEquals(View.VISIBLE, row(list, "Jana Novak").findViewById(R.id.contact_actions).getVisibility());
        // With two numbers the row shows no dial action.
        assertTrue(row(list, "Adam Black").findViewById(R.id.contact_actions).getVisibility() != View.VISIBLE);
        ((ViewGroup) row(list, "Jana Novak").findViewById(R.id.contact_actions)).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        // One call is now in progress, to the row's number.
        assertEquals(1, Instance.Calls.getNonTerminalCount());
        assertEquals("+420603123456", Application.getService(GuiCallHandler.class).getControlledCall().getRemoteUser().getTransportUri());

        // The add button opens the system's new-contact screen.
        View add = ((View) home[0].findViewById(R.id.contactListView).getParent()).findViewById(R.id.action_button);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        Intent insert = shadowOf(home[0]).getNextStartedActivity();
        // Other started intents are drained until the insert action turns up.
        while (insert != null && !ContactsContract.Intents.Insert.ACTION.equals(insert.getAction()))
            insert = shadowOf(home[0]).getNextStartedActivity();
        assertEquals(ContactsContract.RawContacts.CONTENT_TYPE, insert.getType());

        // Search narrows the list and highlights the match.
        View search = null;
        // The search button is found by content description anywhere under the toolbar; the last
        // match is kept.
        for (View v : all(home[0].findViewById(R.id.toolbar)))
            if ("Search".contentEquals(String.valueOf(v.getContentDescription())))
                search = v;
        search.performClick();
        // A lowercase query matches names in any case; the results come without headers.
        home[0].getHomeActionBarAdapter().getSearchView().setText("nov");
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Alena Nova", "Jana Novak"), rows(list));
        Spanned name = (Spanned) ((TextView) row(list, "Jana Novak").findViewById(R.id.contact_name)).getText();
        StyleSpan bold = name.getSpans(0, name.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        // The bold span covers the match as the name spells it, with its capital N.
        assertEquals("Nov", name.subSequence(name.getSpanStart(bold), name.getSpanEnd(bold)).toString());
        search.performClick();
        ShadowLooper.idleMainLooper();

        // The source filter switches to the web-service contacts.
        TextView filter = home[0].getHomeActionBarAdapter().getContactFilter();
        assertEquals(View.VISIBLE, filter.getVisibility());
        filter.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Item 1 is the second source in the popup; its listener is called directly rather than
        // through a click.
        MenuItem web = popup.getMenu().getItem(1);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(web);
        ShadowLooper.idleMainLooper();
        // Only the web-service contact is left, the filter label takes the item's title, and the
        // add button is hidden for this source.
        assertEquals(List.of("[P]", "Petra Web"), rows(list));
        assertEquals(web.getTitle().toString(), filter.getText().toString());
        assertTrue(add.getVisibility() != View.VISIBLE);
    }

    @Test
    public void theDevicesAddressBookIsShownFromTheStart() throws Exception {
        // Address-book reads go to this provider at the contacts authority; it is registered
        // before start().
        Robolectric.setupContentProvider(QuickDialFragmentTest.StarredContacts.class, ContactsContract.AUTHORITY);
        start();
        // The engine's read of the address book runs on its source's thread.
        Object source = ReflectionHelpers.getStaticField(ShadowContacts.class, "iterationSource");
        ((ExecutorService) ReflectionHelpers.getField(source, "mBackgroundThreadPoster")).submit(() -> { }).get();
        HomeActivity[] home = new HomeActivity[1];
        // The contact comes from the provider, not from addContact().
        assertEquals(List.of("[J]", "Jana Novak"), rows(openContactsTab(home)));
        ((TextWithSwKeyboardLayout) home[0].findViewById(R.id.number)).setText("+420603123456");
        // Typing the contact's number on the keypad shows that contact's name, possibly followed
        // by more text.
        assertTrue(((TextView) home[0].findViewById(R.id.contact)).getText().toString().startsWith("Jana Novak"));
    }

    /**
     * Collects the view and all its descendants, parent before children.
     */
    static List<View> all(View view) {
        List<View> found = new ArrayList<>();
        found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                found.addAll(all(((ViewGroup) view).getChildAt(i)));
        return found;
    }
}
