/*
 * Robolectric tests for the home screen's Quick dial tab: tiles shown from storage, tap, double
 * tap and long press, grid and list modes, deletion with undo, reordering by drag, importing
 * starred device contacts, and busy-lamp state on a monitored tile. The storage returned by
 * QuickDialUtil.getStorage() is shared state: store writes to it before the tab opens, stored
 * reads it back, and tiles reads the laid-out children of the tab's RecyclerView in order. openTab
 * clicks the tab by its label, and menu selects an options item by its title. Several helpers are
 * reused by EditQuickDialActivityTest.
 */
package cz.dorvezo.softphone.quickdial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.ali.Json;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.data.BusyLampField;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.HomeActivityTest;
import cz.dorvezo.softphone.content.SoftphonCallActionSheetConfigDialogActivity;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.widget.ContactCircleView;
import cz.dorvezo.softphone.widget.ViewPagerTabs;
import cz.dorvezo.stubs.ShadowContacts;
import cz.dorvezo.stubs.ShadowRegistration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class QuickDialFragmentTest {

    /** Stores a tile as the editor saves it. */
    public static void store(String name, String number) {
        // The item and both of its values are merged with GUI attributes, and then the whole
        // storage is saved, so every tile stored this way is present when the tab opens.
        QuickDialItem item = new QuickDialItem(MergeableNodeAttributes.gui());
        item.mergeValue("displayName", name, MergeableNodeAttributes.gui());
        item.mergeValue("uri", number, MergeableNodeAttributes.gui());
        QuickDialUtil.getStorage().mergeItem(item);
        QuickDialUtil.getStorage().save();
    }

    /** The home screen with its Quick dial tab selected. */
    static HomeActivity openTab() {
        return openTab(HomeActivityTest.launch());
    }

    static HomeActivity openTab(ActivityController<HomeActivity> controller) {
        HomeActivity home = controller.get();
        // Child 0 of the tabs view is taken as the strip of tab labels; the child whose text is
        // "Quick dial" is clicked, and the idle runs the tab switch.
        ViewGroup strip = (ViewGroup) ((ViewPagerTabs) home.findViewById(cz.dorvezo.gui.R.id.tabs)).getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++)
            if ("Quick dial".contentEquals(((TextView) strip.getChildAt(i)).getText()))
                strip.getChildAt(i).performClick();
        ShadowLooper.idleMainLooper();
        return home;
    }

    static RecyclerView grid(HomeActivity home) {
        return home.findViewById(R.id.qd_recycler);
    }

    /** The names on the tiles, in their order. */
    static List<String> tiles(HomeActivity home) {
        // Idling first lets pending adapter changes be laid out; only the children currently
        // attached to the RecyclerView are read.
        ShadowLooper.idleMainLooper();
        RecyclerView grid = grid(home);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++)
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.name)).getText().toString());
        return names;
    }

    static View tile(HomeActivity home, String name) {
        // indexOf returns the first tile with that name, and the child at the same index is
        // returned because tiles reads the children in the same order.
        int index = tiles(home).indexOf(name);
        assertTrue("no tile " + name, index >= 0);
        return grid(home).getChildAt(index);
    }

    /** Selects the option of the tab's menu titled so. */
    static void menu(HomeActivity home, String title) {
        // Invalidating and idling rebuild the options menu, so it holds the items for the current
        // state, such as edit or list mode.
        home.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        Menu menu = shadowOf(home).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                // The item is delivered as a selection from the options panel, the same path as a
                // tap on the menu.
                home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("No menu item " + title);
    }

    private static CallEvent onlyCall() {
        CallEvent[] active = Instance.Calls.getActive();
        // Exactly one call must be active, so a leftover call from an earlier step fails here.
        assertEquals(1, active.length);
        return active[0];
    }

    private static void afterTap() {
        // Idles 100 ms past the double-tap timeout, so a single tap is no longer waiting for a
        // second one and its action fires.
        ShadowLooper.idleMainLooper(ViewConfiguration.getDoubleTapTimeout() + 100, TimeUnit.MILLISECONDS);
    }

    @Test
    public void storedTilesShowAndDialWithTheirDialActionsInGridOrList() {
        HomeActivityTest.addAccount("Office");
        store("Anna", "201");
        store("Boris", "202");
        ActivityController<HomeActivity> controller = HomeActivityTest.launch();
        HomeActivity home = openTab(controller);
        assertEquals(List.of("Anna", "Boris"), tiles(home));
        assertTrue(grid(home).getLayoutManager() instanceof GridLayoutManager);

        // Tap: a voice call to the tile's number.
        tile(home, "Boris").performClick();
        afterTap();
        // A single tap placed a voice call to 202, with no outgoing video.
        CallEvent call = onlyCall();
        assertEquals("202", call.getRemoteUser().getTransportUri());
        assertFalse(Instance.Calls.getDesiredMedia(call).outgoingVideo);
        Instance.Calls.hangup(call, null);
        ShadowLooper.idleMainLooper();

        // Double tap: a video call.
        tile(home, "Anna").performClick();
        // The second tap comes 50 ms later; the test expects this to count as a double tap, which
        // places a video call.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        tile(home, "Anna").performClick();
        afterTap();
        call = onlyCall();
        assertEquals("201", call.getRemoteUser().getTransportUri());
        assertTrue(Instance.Calls.getDesiredMedia(call).outgoingVideo);
        Instance.Calls.hangup(call, null);
        ShadowLooper.idleMainLooper();

        // Long press: the options sheet for the number.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        tile(home, "Anna").performLongClick();
        ShadowLooper.idleMainLooper();
        Intent sheet;
        // Started activities are taken one by one until the options sheet is found; any other
        // starts are discarded, and null means it never started.
        do {
            sheet = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (sheet != null && !SoftphonCallActionSheetConfigDialogActivity.class.getName().equals(sheet.getComponent().getClassName()));
        assertTrue("the options sheet was not started", sheet != null);

        // The list mode is remembered.
        menu(home, home.getString(R.string.quick_dial_mode_list));
        assertFalse(grid(home).getLayoutManager() instanceof GridLayoutManager);
        // The list mode is stored as 1 in lastUsedQDMode, and a newly opened home screen starts in
        // list mode.
        assertEquals(1, (int) SoftphoneGuiContext.instance().lastUsedQDMode.get());
        assertEquals(List.of("Anna", "Boris"), tiles(home));
        HomeActivity again = openTab();
        assertFalse(grid(again).getLayoutManager() instanceof GridLayoutManager);

        // A closed screen's tab no longer follows the stored tiles.
        View empty = home.findViewById(R.id.no_qd_view);
        controller.pause().stop().destroy();
        // Item 0 is deleted until the count reaches 0, then the storage is saved and its change is
        // announced.
        while (QuickDialUtil.getStorage().getItemCount() > 0)
            QuickDialUtil.getStorage().deleteItem(QuickDialUtil.getStorage().getItem(0).getId());
        QuickDialUtil.getStorage().save();
        QuickDialUtil.getStorage().onStorageChanged();
        // The destroyed screen's empty view stays GONE while the live screen shows its own.
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.no_qd_view).getVisibility());
    }

    /** The names of the stored tiles, in their order. */
    public static List<String> stored() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < QuickDialUtil.getStorage().getItemCount(); i++)
            names.add(QuickDialUtil.getStorage().getItem(i).getDisplayName());
        return names;
    }

    private static void touch(View view, int action, float x, float y, long downTime) {
        // Every event of a gesture carries the same down time and meta state 0; the event is
        // recycled after it has been dispatched.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger held on the tile until its long press, then moved onto the target tile and lifted. */
    private static void drag(RecyclerView grid, View tile, View target) {
        long down = SystemClock.uptimeMillis();
        // The gesture runs from the centre of the dragged tile to the centre of the target tile.
        float x = tile.getLeft() + tile.getWidth() / 2f, y = tile.getTop() + tile.getHeight() / 2f;
        float tx = target.getLeft() + target.getWidth() / 2f, ty = target.getTop() + target.getHeight() / 2f;
        touch(grid, MotionEvent.ACTION_DOWN, x, y, down);
        // Holding 100 ms past the long-press timeout starts the drag.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        for (int step = 1; step <= 10; step++) {
            // Ten evenly spaced moves; for example, with x 50 and tx 150, step 5 moves to 100 and
            // step 10 lands on the target.
            touch(grid, MotionEvent.ACTION_MOVE, x + (tx - x) * step / 10, y + (ty - y) * step / 10, down);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        touch(grid, MotionEvent.ACTION_UP, tx, ty, down);
        // A full second of idling lets the drop settle and the new order reach storage.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void editModeDeletesATileWithUndoAndReordersByDrag() {
        HomeActivityTest.addAccount("Office");
        store("Anna", "201");
        store("Boris", "202");
        store("Carla", "203");
        HomeActivity home = openTab();
        menu(home, home.getString(R.string.edit));

        // In edit mode the tile's delete button removes it from both the tab and the storage at
        // once.
        tile(home, "Boris").findViewById(R.id.delete_qd).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Anna", "Carla"), tiles(home));
        assertEquals(List.of("Anna", "Carla"), stored());
        View undo = home.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals(home.getString(R.string.undo), ((TextView) undo).getText().toString());
        // The snackbar's undo action puts Boris back in his old position.
        undo.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Anna", "Boris", "Carla"), stored());
        assertEquals(List.of("Anna", "Boris", "Carla"), tiles(home));

        // Dropping Carla onto Boris swaps the two, giving Anna, Carla, Boris.
        drag(grid(home), tile(home, "Carla"), tile(home, "Boris"));
        assertEquals(List.of("Anna", "Carla", "Boris"), stored());
        assertEquals(List.of("Anna", "Carla", "Boris"), tiles(home));
    }

    /** The device's contacts: contacts 7 and 8 are starred; the address book's data is Jana Novak's number (7). */
    public static class StarredContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A query on the Data table returns one phone row for contact 7, Jana Novak, in
            // international form.
            if (ContactsContract.Data.CONTENT_URI.equals(uri)) {
                MatrixCursor data = new MatrixCursor(new String[]{ContactsContract.Data._ID, ContactsContract.Data.CONTACT_ID,
                        ContactsContract.Data.MIMETYPE, ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.DATA1});
                data.addRow(new Object[]{70L, 7L, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "Jana Novak", "+420603123456"});
                return data;
            }
            // Any other URI, or a selection that does not start with the starred column, gets
            // null.
            if (!ContactsContract.Contacts.CONTENT_URI.equals(uri) || selection == null
                    || !selection.startsWith(ContactsContract.Contacts.STARRED))
                return null;
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts._ID});
            cursor.addRow(new Object[]{7L});
            cursor.addRow(new Object[]{8L});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static void addressBookContact(String id, String name, String number) {
        // The JSON is built by string concatenation, so the name and number must not contain
        // quotes.
        ShadowContacts.put(ContactSource.ADDRESS_BOOK, Json.Dict.parse("{\"contactId\":\"" + id + "\",\"displayName\":\""
                + name + "\",\"contactEntries\":[{\"type\":\"tel\",\"value\":\"" + number + "\",\"label\":\"mobile\"}]}"));
    }

    private static void importFavourites(HomeActivity home) {
        // Confirms the import through the dialog's positive button.
        menu(home, home.getString(R.string.import_fav));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void importFavouritesAddsTheStarredContactsOnce() {
        HomeActivityTest.addAccount("Office");
        // The feature flag, the contacts permission and the registered provider are all set before
        // the tab opens.
        SoftphoneGuiContext.instance().importFavorites.set(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(StarredContacts.class, ContactsContract.AUTHORITY);
        addressBookContact("7", "Jana Novak", "603123456");
        addressBookContact("8", "Petr Dvorak", "604222333");
        // Eva Mala (9) is in the address book but not starred, so she must not be imported.
        addressBookContact("9", "Eva Mala", "605444555");
        store("Anna", "201");
        HomeActivity home = openTab();

        importFavourites(home);
        assertEquals(home.getString(R.string.fav_import_done), ShadowToast.getTextOfLatestToast());
        // Imported tiles follow the existing Anna; the stored number is the address book's
        // 603123456, not the provider's international form, and the item is flagged as imported.
        assertEquals(List.of("Anna", "Jana Novak", "Petr Dvorak"), tiles(home));
        assertEquals("603123456", QuickDialUtil.getStorage().getItem(1).getUri());
        assertTrue(QuickDialUtil.getStorage().getItem(1).isImported());

        // Imported again: the tiles that came from the favourites are not doubled.
        importFavourites(home);
        assertEquals(List.of("Anna", "Jana Novak", "Petr Dvorak"), stored());
    }

    @Test
    public void aMonitoredTileShowsTheBusyLampStateOfItsNumber() {
        String office = HomeActivityTest.addAccount("Office");
        SoftphoneGuiContext.instance().enableBlf.set(true);
        SoftphoneGuiContext.instance().showBlfStatusText.set(true);
        // The Desk item sets busyLampAccount to the Office account; it is only merged here, and
        // the save inside store on the next lines persists it along with Anna.
        QuickDialItem item = new QuickDialItem(MergeableNodeAttributes.gui());
        item.mergeValue("displayName", "Desk", MergeableNodeAttributes.gui());
        item.mergeValue("uri", "204", MergeableNodeAttributes.gui());
        item.mergeValue("busyLampAccount", office, MergeableNodeAttributes.gui());
        QuickDialUtil.getStorage().mergeItem(item);
        store("Anna", "201");
        HomeActivity home = openTab();

        // A busy-lamp state is simulated for number 204 on the account; the idle carries it to the
        // tile's status text and photo.
        ShadowRegistration.setBlfState(office, "204", BusyLampField.State.Ringing);
        ShadowLooper.idleMainLooper();
        TextView lamp = tile(home, "Desk").findViewById(R.id.blf_status);
        assertEquals(View.VISIBLE, lamp.getVisibility());
        assertEquals("Ringing", lamp.getText().toString());
        assertEquals(BusyLampField.State.Ringing, ((ContactCircleView) tile(home, "Desk").findViewById(R.id.photo)).getStatus());
        // Anna has no monitored account, so her status text stays hidden.
        assertTrue(tile(home, "Anna").findViewById(R.id.blf_status).getVisibility() != View.VISIBLE);

        // The Established state is shown to the user as "On call".
        ShadowRegistration.setBlfState(office, "204", BusyLampField.State.Established);
        ShadowLooper.idleMainLooper();
        assertEquals("On call", lamp.getText().toString());
    }
}
