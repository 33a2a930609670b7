/*
 * Tests the contact detail screen for an address-book contact opened from the contacts tab and for
 * a temporary contact built from intent extras. Contact data come from the stub contact store as
 * JSON, and views are found through ContactsFragmentTest's helpers and matched on exact text. The
 * first test runs in sequence through display, calling a number, picking a custom ringtone that is
 * written to the system contact on leaving, and opening the system editor. The second checks that
 * a contact outside the address book offers adding instead of editing, which starts the system
 * insert screen with the number.
 */
package cz.dorvezo.softphone.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import cz.dorvezo.ali.Json;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.ringtone.RingtoneHandler;
import cz.dorvezo.softphone.app.DetailActivity;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.call.GuiCallHandler;
import cz.dorvezo.stubs.ShadowContacts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ContactDetailActivityTest {

    private static List<TextView> texts(View root) {
        List<TextView> found = new ArrayList<>();
        // Collects every TextView among the views ContactsFragmentTest.all returns for the tree,
        // keeping that order.
        for (View v : ContactsFragmentTest.all(root))
            if (v instanceof TextView)
                found.add((TextView) v);
        return found;
    }

    private static TextView text(ContactDetailActivity detail, String text) {
        // Returns the first TextView whose text equals the given one exactly; failing with the
        // text gives a clearer message than a later NullPointerException.
        for (TextView view : texts(detail.getWindow().getDecorView()))
            if (text.contentEquals(view.getText()))
                return view;
        throw new AssertionError("No view shows " + text);
    }

    private static boolean shows(ContactDetailActivity detail, String text) {
        // Same match as text(), but reports absence instead of failing, for checks over a list of
        // expected texts.
        for (TextView view : texts(detail.getWindow().getDecorView()))
            if (text.contentEquals(view.getText()))
                return true;
        return false;
    }

    /** The started activity of that action, skipping others. */
    private static Intent started(String action) {
        Intent next;
        // Drains the queue of started activities up to the first one with this action; the ones
        // skipped are consumed, so a later call cannot see them, and it fails once the queue is
        // empty.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            if (action.equals(next.getAction()))
                return next;
        throw new AssertionError("Nothing started for " + action);
    }

    /** The row of the entry that shows this text (the row's clickable root). */
    private static View entryRow(ContactDetailActivity detail, String text) {
        View view = text(detail, text);
        // Climbs from the text up to the entry row, which is either the view with id info_listview
        // or the view sitting directly in a RecyclerView; that row takes the click.
        while (view.getId() != R.id.info_listview && !(view.getParent() instanceof androidx.recyclerview.widget.RecyclerView))
            view = (View) view.getParent();
        return view;
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void aContactFromTheTabShowsItsDataCallsStoresItsRingtoneAndEdits() throws Exception {
        ContactsFragmentTest.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RingtoneHandler.CUSTOM_PATH.mkdirs();
        Files.write(new File(RingtoneHandler.CUSTOM_PATH, "Bells.mp3").toPath(), new byte[] {1});
        RingtoneHandler.reload();
        // The contact id 12 is what the content URIs checked below end with.
        ShadowContacts.put(ContactSource.ADDRESS_BOOK, Json.Dict.parse("{\"contactId\":\"12\",\"displayName\":\"Jana Novak\","
                + "\"notes\":\"Met at the fair\",\"contactEntries\":["
                + "{\"type\":\"tel\",\"value\":\"+420603123456\",\"label\":\"mobile\"},"
                + "{\"type\":\"tel\",\"value\":\"+420224000111\",\"label\":\"work\"},"
                + "{\"type\":\"email\",\"value\":\"jana@example.com\",\"label\":\"home\"}],"
                + "\"contactAddresses\":[{\"street\":\"Dlouha 5\",\"city\":\"Praha\",\"label\":\"home\"}]}"));
        HomeActivity[] home = new HomeActivity[1];
        ListView list = ContactsFragmentTest.openContactsTab(home);
        ContactsFragmentTest.tap(ContactsFragmentTest.row(list, "Jana Novak").findViewById(R.id.item));
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ContactDetailActivity.class.getName(), open.getComponent().getClassName());
        ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();

        // Numbers are shown grouped with spaces, while the stored values have none.
        for (String shown : new String[] {"Jana Novak", "+420 603 123 456", "+420 224 000 111", "jana@example.com",
                "Dlouha 5, Praha", "Met at the fair"})
            assertTrue(shown, shows(detail, shown));

        // Tapping the second number calls it.
        entryRow(detail, "+420 224 000 111").performClick();
        // Runs the main looper with the clock moved half a second, so work the tap delayed has
        // run.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(1, Instance.Calls.getNonTerminalCount());
        // Spaces are stripped from the transport URI before comparing, so the check does not
        // depend on its formatting.
        assertEquals("+420224000111", Application.getService(GuiCallHandler.class).getControlledCall().getRemoteUser()
                .getTransportUri().replace(" ", ""));

        // The ringtone picked is stored on the address-book contact when leaving.
        ((View) text(detail, "Ringtone").getParent()).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView tones = null;
        for (View v : ContactsFragmentTest.all(dialog.getWindow().getDecorView()))
            if (v instanceof ListView)
                tones = (ListView) v;
        // Each adapter row is built with getView to read its first text, and the row that reads
        // Bells is clicked; the dialog's ListView is the last one found in its tree.
        for (int i = 0; i < tones.getAdapter().getCount(); i++) {
            View row = tones.getAdapter().getView(i, null, tones);
            if ("Bells".contentEquals(texts(row).get(0).getText()))
                tones.performItemClick(row, i, i);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Leaving the screen is what stores the ringtone, so the update is checked only after back
        // is pressed.
        detail.onBackPressed();
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        ShadowContentResolver.UpdateStatement update = resolver.getUpdateStatements().get(0);
        assertEquals(ContactsContract.Contacts.CONTENT_URI + "/12", update.getUri().toString());
        // The first update goes to contact 12, and its CUSTOM_RINGTONE value contains Bells.
        assertTrue(update.getContentValues().getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE).contains("Bells"));

        // Edit opens the system editor of the contact.
        Toolbar toolbar = detail.findViewById(R.id.toolbar);
        // Item id 0 is the edit action; for an address-book contact it starts ACTION_EDIT on that
        // contact's URI.
        toolbar.getMenu().performIdentifierAction(0, 0);
        Intent edit = started(Intent.ACTION_EDIT);
        assertEquals(ContactsContract.Contacts.CONTENT_URI + "/12", edit.getData().toString());
    }

    @Test
    public void aTemporaryContactCanBeAddedToTheAddressBook() {
        ContactsFragmentTest.start();
        ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ContactDetailActivity.class)
                        .putExtra("displayName", "Courier").putExtra("uri", "+420777123123")).setup().get();
        assertTrue(shows(detail, "Courier"));
        Toolbar toolbar = detail.findViewById(R.id.toolbar);
        // A temporary contact has no item 0, so there is nothing to edit; MENU_ADD starts the
        // insert screen instead.
        assertTrue(toolbar.getMenu().findItem(0) == null);
        toolbar.getMenu().performIdentifierAction(DetailActivity.MENU_ADD, 0);
        Intent add = started(ContactsContract.Intents.Insert.ACTION);
        assertEquals("+420777123123", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }
}
