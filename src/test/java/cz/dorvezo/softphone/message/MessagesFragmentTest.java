/*
 * Robolectric tests of the home screen's Messages tab, plus view-tree helpers that the other
 * message tests share. receive stores an incoming message through EventStore and then advances one
 * second. openMessagesTab launches the home screen and clicks the tab labelled Messages. rows,
 * texts and find read what is on screen, and menu and hasMenu drive the options menu. The tests
 * cover conversation order, unread counts, drafts, clearing, selection and the panel shown while
 * messaging is inactive.
 */
package cz.dorvezo.softphone.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.HomeActivityTest;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.widget.ViewPagerTabs;
import cz.dorvezo.stubs.EventStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp")
public class MessagesFragmentTest {

    /** The texts a person sees under the view. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        texts(view, out);
        return out;
    }

    static void texts(View view, List<String> out) {
        // Adds a view's text before its children's, so texts come in layout order. Checkboxes,
        // empty texts and views that are not shown are skipped; isShown also checks every
        // ancestor.
        if (view instanceof TextView && !(view instanceof CheckBox) && view.isShown()
                && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }

    /** The shown text view of this text under the view; null when there is none. */
    static TextView find(View view, String text) {
        // Returns the first match in depth-first order. contentEquals compares characters, so
        // spanned text matches a plain String.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText()))
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** A message from the number arrives; a second passes. */
    static MessageEvent receive(String account, String number, String text) {
        MessageEvent message = EventStore.receiveMessage(account, "sip:" + number + "@sip.example.com", text);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return message;
    }

    /** Launches the home screen and taps its Messages tab. */
    public static ActivityController<HomeActivity> openMessagesTab() {
        ActivityController<HomeActivity> controller = HomeActivityTest.launch();
        HomeActivity home = controller.get();
        // The tab strip is the first child of ViewPagerTabs, and each tab is cast to TextView. If
        // no tab reads "Messages", nothing is clicked.
        ViewGroup strip = (ViewGroup) ((ViewPagerTabs) home.findViewById(R.id.tabs)).getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++)
            if ("Messages".contentEquals(((TextView) strip.getChildAt(i)).getText()))
                strip.getChildAt(i).performClick();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    static ListView list(HomeActivity home) {
        return home.findViewById(R.id.messages_list);
    }

    /** The texts of each row of the conversation list, top first. */
    static List<List<String>> rows(HomeActivity home) {
        // The 500 ms idle lets list updates settle first. The result is empty when the list is not
        // shown, as after clearing, and covers only rows that are laid out.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        ListView list = list(home);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++)
            rows.add(texts(list.getChildAt(i)));
        return rows;
    }

    static void menu(HomeActivity home, String title) {
        Menu menu = shadowOf(home).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Only a visible item with exactly this title is clicked; otherwise the method throws
            // an AssertionError. hasMenu ignores visibility.
            if (title.contentEquals(item.getTitle()) && item.isVisible()) {
                shadowOf(home).clickMenuItem(item.getItemId());
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("No menu item " + title);
    }

    static boolean hasMenu(HomeActivity home, String title) {
        Menu menu = shadowOf(home).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++)
            if (title.contentEquals(menu.getItem(i).getTitle()))
                return true;
        return false;
    }

    /**
     * Each row shows the address, the last text, the relative time and an unread count. After
     * "Mark all as read", the count disappears and every row has three texts. Tapping row 1 opens
     * the older conversation by its stream key.
     */
    @Test
    public void conversationsShowNewestFirstWithDraftsAndOpenOnTap() {
        String account = HomeActivityTest.addAccount("Office");
        MessageEvent bob = receive(account, "bob", "Hi from Bob");
        MessageEvent carol = receive(account, "carol", "Hi from Carol");
        ActivityController<HomeActivity> controller = openMessagesTab();
        HomeActivity home = controller.get();
        assertEquals(List.of("carol@sip.example.com", "Hi from Carol", "0 minutes ago", "1"), rows(home).get(0));
        assertEquals("Hi from Bob", rows(home).get(1).get(1));

        menu(home, "Mark all as read");
        assertEquals(List.of(3, 3), List.of(rows(home).get(0).size(), rows(home).get(1).size()));

        list(home).performItemClick(list(home).getChildAt(1), 1, 1);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(bob.getStreamKey(), next.getStringExtra(MessageDetailActivity.EXTRA_STREAM_KEY));

        // Text left unsent in the conversation shows as its draft, the newest row.
        controller.pause();
        ActivityController<MessageDetailActivity> detail = Robolectric.buildActivity(MessageDetailActivity.class, next).setup();
        ((EditText) detail.get().findViewById(R.id.message_input)).setText("See you");
        detail.pause().stop().destroy();
        controller.resume();
        assertEquals(List.of("bob@sip.example.com", "Draft: See you"), rows(home).get(0).subList(0, 2));
    }

    @Test
    public void clearMessagesAsksFirst() {
        String account = HomeActivityTest.addAccount("Office");
        receive(account, "bob", "Hi from Bob");
        receive(account, "carol", "Hi from Carol");
        HomeActivity home = openMessagesTab().get();
        menu(home, "Clear messages");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Delete all messages?"));
        // Cancelling keeps both rows. Confirming removes them all and shows the no_message view.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(2, rows(home).size());

        menu(home, "Clear messages");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(0, rows(home).size());
        assertTrue(home.findViewById(R.id.no_message).isShown());
    }

    @Test
    public void longPressSelectsARowToDeleteOrMarkRead() {
        String account = HomeActivityTest.addAccount("Office");
        receive(account, "bob", "Hi from Bob");
        receive(account, "carol", "Hi from Carol");
        HomeActivity home = openMessagesTab().get();
        ListView list = list(home);
        // Calls the long-click listener directly on the top row, which selects it and shows its
        // checkbox. Delete then removes that newest conversation and leaves only the older one.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(list.getChildAt(0).findViewById(R.id.selection_checkbox).isShown());
        assertTrue(hasMenu(home, "Mark as read"));
        menu(home, "Delete");
        assertEquals(List.of(List.of("bob@sip.example.com", "Hi from Bob", "0 minutes ago", "1")), rows(home));
    }

    @Test
    public void inactiveMessagingShowsTheActivationPanel() {
        HomeActivityTest.addAccount("Office");
        // When the activation state is "inactive", the list container is hidden and the activation
        // panel shows its texts.
        SoftphoneGuiContext.instance().messageActivationState.set("inactive");
        HomeActivity home = openMessagesTab().get();
        assertFalse(home.findViewById(R.id.msg_list_container).isShown());
        assertEquals(List.of("Messaging is not activated yet", "Check"), texts(home.findViewById(R.id.inactive_container)));
    }
}
