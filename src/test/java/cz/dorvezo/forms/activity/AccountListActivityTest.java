/*
 * Exercises the account list screen. The helpers lay out its RecyclerView at a fixed size so that
 * rows exist as child views, and read the row titles from top to bottom. They also open a row's
 * long-press popup and pick an item by title, reach the ItemTouchHelper callback to play drag and
 * swipe, and tap or wait out the snackbar. The tests check four things: tapping sets the default
 * account, disable and enable move a row between the Enabled and Disabled sections, swipe deletes
 * with undo while drag reorders the stored accounts, and the add button opens a provider list
 * fetched over HTTP from a local server.
 */
package cz.dorvezo.forms.activity;

import static cz.dorvezo.forms.activity.AccountActivityTest.addAccount;
import static cz.dorvezo.forms.activity.AccountActivityTest.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.util.ProviderContentDownloader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountListActivityTest {

    /**
     * Lays the list out once so that rows exist before the first lookup.
     */
    private AccountListActivity open() {
        AccountListActivity list = start(AccountListActivity.class, new Intent(RuntimeEnvironment.getApplication(), AccountListActivity.class));
        layout(list);
        return list;
    }

    private static RecyclerView recycler(AccountListActivity list) {
        return list.findViewById(R.id.account_list);
    }

    /**
     * A RecyclerView creates child rows only after measure and layout. Pending adapter updates are
     * run first, then the list is fixed at 480 by 2000 pixels, tall enough for the few rows these
     * tests add.
     */
    private static void layout(AccountListActivity list) {
        ShadowLooper.idleMainLooper();
        RecyclerView recycler = recycler(list);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);
    }

    /** The rows as a person reads them: section labels and account titles. */
    private static List<String> rows(AccountListActivity list) {
        // Lays out again first so changes since the last call are shown. Only rows currently
        // present as children are read, in order from the top.
        layout(list);
        List<String> rows = new ArrayList<>();
        RecyclerView recycler = recycler(list);
        for (int i = 0; i < recycler.getChildCount(); i++)
            rows.add(((TextView) recycler.getChildAt(i).findViewById(R.id.title)).getText().toString());
        return rows;
    }

    private static RecyclerView.ViewHolder row(AccountListActivity list, String title) {
        // Turns a title into an adapter position by its index in rows. This assumes the child
        // index equals the adapter position, which holds while every row fits on screen without
        // scrolling.
        return recycler(list).findViewHolderForAdapterPosition(rows(list).indexOf(title));
    }

    private static void menu(AccountListActivity list, String title, String action) {
        // The long press goes to the row's account_type_cont view, which opens the row's popup
        // menu.
        row(list, title).itemView.findViewById(R.id.account_type_cont).performLongClick();
        ShadowLooper.idleMainLooper();
        // The popup's first ListView holds the menu items, and it is reached through Robolectric's
        // record of the latest popup window.
        ListView menu = PreferencesActivityTest.all(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class).get(0);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // contentEquals compares the wanted action with the item title as a CharSequence, so a
            // title that is not a plain String still matches.
            if (action.contentEquals(((MenuItem) menu.getAdapter().getItem(i)).getTitle())) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Fails the test when no item has that title, for example Enable offered for an enabled
        // account.
        throw new AssertionError("No menu item " + action);
    }

    private static ItemTouchHelper.Callback gestures(AccountListActivity list) {
        // Takes the ItemTouchHelper to be the list's first item decoration and reads its private
        // mCallback by reflection, so tests can call onMove and onSwiped directly instead of
        // faking touches.
        ItemTouchHelper helper = (ItemTouchHelper) recycler(list).getItemDecorationAt(0);
        return org.robolectric.util.ReflectionHelpers.getField(helper, "mCallback");
    }

    /**
     * Lets the snackbar appear, taps its action only when undo is true, then moves the main
     * looper's clock on by five seconds so delayed work has run before the caller checks state.
     */
    private static void clickSnackbar(AccountListActivity list, boolean undo) {
        ShadowLooper.idleMainLooper();
        if (undo)
            list.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
    }

    @Test
    public void tapSetsTheDefaultAndDisableEnableMoveTheRow() {
        String office = addAccount("Office");
        String home = addAccount("Home");
        AccountListActivity list = open();
        // Section labels are rows too. Enabled accounts sit between Enabled and Disabled, and the
        // first account added is the default.
        assertEquals(List.of("Enabled", "Office", "Home", "Disabled"), rows(list).subList(0, 4));
        assertEquals(office, Instance.Registration.getDefaultAccountId());

        // A plain click on the row's type area makes that account the default.
        row(list, "Home").itemView.findViewById(R.id.account_type_cont).performClick();
        assertEquals(home, Instance.Registration.getDefaultAccountId());

        menu(list, "Office", "Disable");
        clickSnackbar(list, false);
        assertFalse(Instance.Registration.isAccountEnabled(office));
        // The whole list is compared, so the disabled Office must now be the last row, below the
        // Disabled label.
        assertEquals(List.of("Enabled", "Home", "Disabled", "Office"), rows(list));

        menu(list, "Office", "Enable");
        clickSnackbar(list, false);
        assertTrue(Instance.Registration.isAccountEnabled(office));
        // When enabled again, Office returns to the Enabled section after Home.
        assertEquals(List.of("Enabled", "Home", "Office", "Disabled"), rows(list).subList(0, 4));
    }

    @Test
    public void swipeDeletesWithUndoAndDragReorders() {
        String office = addAccount("Office");
        String home = addAccount("Home");
        AccountListActivity list = open();

        // Dragging Home onto Office's position reorders the stored account list, not only the
        // screen.
        gestures(list).onMove(recycler(list), row(list, "Home"), row(list, "Office"));
        assertArrayEquals(new String[] {home, office}, Instance.Registration.getAccounts());

        assertEquals(office, Instance.Registration.getDefaultAccountId());
        // The swipe removes Office from the registry at once, while the snackbar is still showing.
        gestures(list).onSwiped(row(list, "Office"), ItemTouchHelper.LEFT);
        assertArrayEquals(new String[] {home}, Instance.Registration.getAccounts());
        clickSnackbar(list, true);
        assertEquals(2, Instance.Registration.getAccountCount());
        // Undo brings back the account and its default status, in its place after Home.
        assertEquals(office, Instance.Registration.getDefaultAccountId());
        assertEquals(List.of("Enabled", "Home", "Office", "Disabled"), rows(list).subList(0, 4));
    }

    @Test
    public void addOpensTheProviderListFromItsServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getAddress below;
        // a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Two providers: one whose json holds a single input titled Number with key username, and
        // one with an empty list.
        byte[] body = ("<providers><account><title>Example Voice</title><icon>x.png</icon>"
                + "<json>[{\"@\": \"input\", \"key\": \"username\", \"title\": \"Number\"}]</json></account>"
                + "<account><title>Other Line</title><icon>y.png</icon><json>[]</json></account></providers>")
                .getBytes(StandardCharsets.UTF_8);
        // Every path gets the same 200 response with the exact body length.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Points the downloader at the local server. The finally block clears this property and
        // stops the server, so other tests do not see them.
        System.setProperty(ProviderContentDownloader.URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/providers");
        try {
            AccountListActivity list = open();
            list.findViewById(R.id.add).performClick();
            Intent intent = shadowOf(list).getNextStartedActivity();
            assertEquals(ProviderListActivity.class.getName(), intent.getComponent().getClassName());

            ProviderListActivity providers = start(ProviderListActivity.class, intent);
            ListView view = PreferencesActivityTest.all(providers.getWindow().getDecorView(), ListView.class).get(0);
            // The download runs in real time, not on the paused looper. The test therefore polls
            // up to 100 times, 50 ms apart, for about five seconds, and drains the main looper
            // each time until both providers are listed.
            for (int i = 0; i < 100 && view.getAdapter().getCount() < 2; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(2, view.getAdapter().getCount());
            PreferencesActivityTest.all(providers.getWindow().getDecorView(), android.widget.EditText.class).get(0).setText("VOICE");
            // The search filter ignores case, so VOICE leaves only Example Voice.
            assertEquals(1, view.getAdapter().getCount());
            // Picking the one remaining row opens an account form built from that provider's json,
            // and its Number input must be present.
            view.performItemClick(null, 0, 0);
            Intent form = shadowOf(providers).getNextStartedActivity();
            assertEquals(AccountActivity.class.getName(), form.getComponent().getClassName());
            AccountActivity account = start(AccountActivity.class, form);
            PreferencesActivityTest.input(account, "Number");
        } finally {
            System.clearProperty(ProviderContentDownloader.URL_PROPERTY);
            server.stop(0);
        }
    }
}
