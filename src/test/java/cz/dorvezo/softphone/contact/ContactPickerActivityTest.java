/*
 * Drives ContactPickerActivity the way its callers use it. A caller starts the picker for a
 * result, picker() peeks that intent and builds the activity, tapContact() sends real touch events
 * to a row, and returnResult() hands the finished picker's result back to the caller. The tests
 * pick one number of a contact with several from the quick-dial editor, toggle participants up to
 * a maximum, and leave with back so the editor's fields stay empty.
 */
package cz.dorvezo.softphone.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import cz.dorvezo.ali.Json;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.softphone.message.data.Participant;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.HomeActivityTest;
import cz.dorvezo.softphone.quickdial.EditQuickDialActivity;
import cz.dorvezo.softphone.widget.ViewPagerTabs;
import cz.dorvezo.stubs.ShadowContacts;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")   // tall enough to show every row
public class ContactPickerActivityTest {

    /**
     * Stores an address-book contact as a JSON dictionary with one tel entry labelled mobile per
     * number; with no numbers the entry array is empty. Id, name and numbers go into the JSON text
     * as they are, so they must hold no double quote or backslash.
     */
    public static void contact(String id, String name, String... numbers) {
        StringBuilder entries = new StringBuilder();
        for (String number : numbers)
            entries.append(entries.length() == 0 ? "" : ",").append("{\"type\":\"tel\",\"value\":\"").append(number)
                    .append("\",\"label\":\"mobile\"}");
        ShadowContacts.put(ContactSource.ADDRESS_BOOK, Json.Dict.parse("{\"contactId\":\"" + id + "\",\"displayName\":\""
                + name + "\",\"contactEntries\":[" + entries + "]}"));
    }

    /**
     * Walks the tree depth-first, parent before children, and collects every TextView whose text
     * equals the given string exactly; contentEquals compares styled text by its characters too.
     */
    static void find(View view, String text, List<View> found) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                find(((ViewGroup) view).getChildAt(i), text, found);
    }

    /**
     * Returns the first match in that walk order; no match fails the test with the text named.
     */
    static View view(View root, String text) {
        List<View> found = new ArrayList<>();
        find(root, text, found);
        if (found.isEmpty())
            throw new AssertionError("No view reads " + text);
        return found.get(0);
    }

    /** A finger on the contact's row and off again; then the double-tap timeout runs out. */
    public static void tapContact(Activity picker, String name) {
        ListView list = picker.findViewById(R.id.contact_list);
        View row = view(list, name);
        // Climbs from the label to its row view with the id item, since the touch must reach the
        // row rather than the text.
        while (row.getId() != R.id.item)
            row = (View) row.getParent();
        // Both events share one down time, as a single gesture needs; each carries its own event
        // time and touches point 0,0.
        long down = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 0, 0, 0);
            row.dispatchTouchEvent(event);
            event.recycle();
        }
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    static HomeActivity home() {
        // The account and both contact permissions are set before launch, so the home screen
        // starts with them in place.
        HomeActivityTest.addAccount("Office");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS);
        return HomeActivityTest.launch().get();
    }

    /** Opens the picker that the caller started for a result. */
    public static Activity picker(Activity caller) {
        // peek leaves the intent queued; returnResult() later takes it with getNext, so these two
        // calls pair up on the same caller.
        Intent intent = shadowOf(caller).peekNextStartedActivityForResult().intent;
        assertEquals(ContactPickerActivity.class.getName(), intent.getComponent().getClassName());
        // visible() attaches the window, so the list lays out its rows and can take the touches
        // tapContact() dispatches.
        Activity picker = Robolectric.buildActivity(ContactPickerActivity.class, intent).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return picker;
    }

    /** Hands the picker's result back to the caller, as Android does when the picker finishes. */
    public static void returnResult(Activity caller, Activity picker) {
        // The picker must already have finished itself, by a pick or by back, before its result is
        // delivered.
        assertTrue(picker.isFinishing());
        shadowOf(caller).receiveResult(shadowOf(caller).getNextStartedActivityForResult().intent,
                shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    static String field(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theQuickDialEditorImportsTheNumberPickedOfAContactWithSeveral() {
        contact("1", "Jana Novak", "+420603123456", "+420224000111");
        HomeActivity home = home();
        // The tab strip is the first child of ViewPagerTabs; child 1 is the second tab, whose
        // empty quick-dial view is clicked next.
        ViewGroup tabs = (ViewGroup) ((ViewPagerTabs) home.findViewById(R.id.tabs)).getChildAt(0);
        tabs.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        home.findViewById(R.id.no_qd_textview).performClick();
        // The editor is built from the intent that click started.
        EditQuickDialActivity editor = Robolectric.buildActivity(EditQuickDialActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        Toolbar toolbar = editor.findViewById(R.id.qd_action_toolbar);
        assertEquals("Import contact", toolbar.getMenu().findItem(EditQuickDialActivity.QD_MENU_ADD_CONTACT).getTitle().toString());
        toolbar.getMenu().performIdentifierAction(EditQuickDialActivity.QD_MENU_ADD_CONTACT, 0);

        Activity picker = picker(editor);
        assertEquals("Select contact", ((Toolbar) picker.findViewById(R.id.toolbar)).getTitle().toString());
        tapContact(picker, "Jana Novak");
        // Two numbers: the picker asks which.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Jana Novak", ((TextView) dialog.findViewById(R.id.contact_name)).getText().toString());
        ListView numbers = dialog.findViewById(R.id.phone_list);
        assertEquals(2, numbers.getAdapter().getCount());
        View second = view(numbers, "+420224000111");
        // performItemClick needs the list's own child, so the climb stops at the row directly
        // under the list; position 1 is the second number.
        while (second.getParent() != numbers)
            second = (View) second.getParent();
        numbers.performItemClick(second, 1, 0);

        returnResult(editor, picker);
        // The editor takes the contact's name as its title and the chosen number, not the first
        // one.
        assertEquals("Jana Novak", field(editor, R.id.qd_title));
        assertEquals("+420224000111", field(editor, R.id.qd_number));
    }

    /**
     * Reads the participant chips in their container's order; each child is taken to be a
     * TextView.
     */
    static List<String> chips(Activity picker) {
        ViewGroup container = picker.findViewById(R.id.participants_container);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++)
            names.add(((TextView) container.getChildAt(i)).getText().toString());
        return names;
    }

    @Test
    public void multipleChoiceTogglesUpToTheMaximumAndDoneHandsThemBack() {
        contact("1", "Adam Kral", "+420603000001");
        contact("2", "Bara Mala", "+420603000002");
        contact("3", "Cyril Novy", "+420603000003");
        HomeActivity home = home();
        Participant adam = new Participant(new Contact(Instance.Contacts.get(new ContactId(ContactSource.ADDRESS_BOOK, "1"))), 0);
        List<List<? extends Participant>> results = new ArrayList<>();
        // Config: one preselected participant, at most 2 picks, an empty set, only contacts with a
        // phone number, and the picker's title. The callback records each result and returns
        // Unit.INSTANCE because it is a Kotlin function type.
        home.getContactPicker().pickContacts(new ContactPicker.ContactPickerConfig(List.of(adam), 2, Set.of(),
                Set.of(ContactLoader.ContentFilter.HasPhoneNumber), R.string.select_contact), picked -> {
            results.add(picked);
            return Unit.INSTANCE;
        });

        Activity picker = picker(home);
        assertEquals(List.of("Adam Kral"), chips(picker));
        tapContact(picker, "Bara Mala");
        // A new pick goes in front of the chips already shown.
        assertEquals(List.of("Bara Mala", "Adam Kral"), chips(picker));
        tapContact(picker, "Cyril Novy");   // the maximum is reached: ignored
        assertEquals(List.of("Bara Mala", "Adam Kral"), chips(picker));
        tapContact(picker, "Adam Kral");    // picked again: dropped
        assertEquals(List.of("Bara Mala"), chips(picker));

        Toolbar toolbar = picker.findViewById(R.id.toolbar);
        MenuItem done = null;
        // The Done item is found by its title; the last item with that title wins.
        for (int i = 0; i < toolbar.getMenu().size(); i++)
            if ("Done".contentEquals(toolbar.getMenu().getItem(i).getTitle()))
                done = toolbar.getMenu().getItem(i);
        shadowOf(picker).clickMenuItem(done.getItemId());
        returnResult(home, picker);
        // The callback ran once and got only the contact still chosen, not the dropped preselected
        // one.
        assertEquals(1, results.size());
        assertEquals("Bara Mala", results.get(0).get(0).getContact().getDisplayName());
        assertEquals(1, results.get(0).size());
    }

    @Test
    public void backPicksNothingAndTheEditorKeepsItsFields() {
        contact("1", "Jana Novak", "+420603123456");
        HomeActivity home = home();
        // Built directly as a new item, so its title and number start empty and the checks below
        // show back changed nothing.
        EditQuickDialActivity editor = Robolectric.buildActivity(EditQuickDialActivity.class,
                new Intent(home, EditQuickDialActivity.class).putExtra(EditQuickDialActivity.EXTRA_NEW_ITEM, true)).setup().get();
        ((Toolbar) editor.findViewById(R.id.qd_action_toolbar)).getMenu()
                .performIdentifierAction(EditQuickDialActivity.QD_MENU_ADD_CONTACT, 0);
        Activity picker = picker(editor);
        // Back finishes the picker without a pick; returnResult() still delivers its result code
        // to the editor.
        picker.onBackPressed();
        returnResult(editor, picker);
        assertEquals("", field(editor, R.id.qd_title));
        assertEquals("", field(editor, R.id.qd_number));
    }
}
