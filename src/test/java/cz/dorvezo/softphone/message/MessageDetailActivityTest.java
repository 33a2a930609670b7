/*
 * Robolectric tests of the conversation screen. The screen is opened by tapping the top row of the
 * Messages tab and building the started activity from its intent. Messages arrive through
 * MessagesFragmentTest.receive, which advances one second per message, so each message has a
 * distinct time. Replies go out through the input field and the send button. Tests read the list's
 * visible texts or rows bound straight from the adapter, and compare them with the events stored
 * in Instance.Events. MessageMediaErrorDialogTest reuses the static helpers here.
 */
package cz.dorvezo.softphone.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.HomeActivityTest;
import cz.dorvezo.stubs.EventStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp")
public class MessageDetailActivityTest {

    /** From the home screen's Messages tab, taps the top conversation. */
    static MessageDetailActivity openConversation() {
        // Clicking position 0 only records a started activity on the application shadow. The
        // intent is then taken and passed to buildActivity, whose setup runs create through
        // resume. The final idle lets the posted loading finish. The list needs at least one row.
        HomeActivity home = MessagesFragmentTest.openMessagesTab().get();
        ListView list = home.findViewById(R.id.messages_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        return detail;
    }

    static List<String> shown(MessageDetailActivity detail) {
        // Idles first, so pending adapter updates are on screen before the texts are read.
        ShadowLooper.idleMainLooper();
        return MessagesFragmentTest.texts(detail.findViewById(R.id.conversation_list));
    }

    static void send(MessageDetailActivity detail, String text) {
        ((EditText) detail.findViewById(R.id.message_input)).setText(text);
        // The idle after the click lets the send and the list refresh finish before callers check
        // the result.
        detail.findViewById(R.id.send_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    static Event[] stored() {
        // Fetches every event with an empty query. The tests read index 0 as the most recent
        // event, such as the message just sent.
        return Instance.Events.fetch(new EventQuery(), null).events;
    }

    /** The row of this position, bound afresh. */
    static View row(MessageDetailActivity detail, int position) {
        // Passing null as convertView makes the adapter inflate and bind a new row, so rows off
        // screen can be read too. The returned row is not attached to the list.
        ShadowLooper.idleMainLooper();
        ListView list = detail.findViewById(R.id.conversation_list);
        return list.getAdapter().getView(position, null, list);
    }

    static boolean visible(View row, int id) {
        // Checks only the view's own visibility, not its parents', unlike isShown.
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Two received messages show an unread-count text and appear oldest first at the end of the
     * list. After a send, the input is empty and stored()[0] is the outgoing message.
     */
    @Test
    public void conversationShowsItsMessagesAndSendsTypedText() {
        String account = HomeActivityTest.addAccount("Office");
        MessagesFragmentTest.receive(account, "bob", "Hello");
        MessagesFragmentTest.receive(account, "bob", "Are you there?");
        MessageDetailActivity detail = openConversation();
        assertEquals("bob@sip.example.com", detail.getTitle().toString());
        List<String> texts = shown(detail);
        assertTrue(texts.toString(), texts.contains("2 unread messages"));
        assertEquals(List.of("Hello", "Are you there?"), texts.subList(texts.size() - 2, texts.size()));

        send(detail, "Yes");
        assertTrue(shown(detail).contains("Yes"));
        assertEquals("", ((EditText) detail.findViewById(R.id.message_input)).getText().toString());
        MessageEvent sent = (MessageEvent) stored()[0];
        assertEquals("Yes", sent.getBody());
        assertEquals(Event.Direction.OUTGOING, sent.getDirection());
    }

    @Test
    public void emptyMessageIsNotSent() {
        String account = HomeActivityTest.addAccount("Office");
        MessagesFragmentTest.receive(account, "bob", "Hello");
        MessageDetailActivity detail = openConversation();
        // Text made only of spaces is not sent: one event stays stored and the adapter still has
        // one row.
        send(detail, "   ");
        assertEquals(1, stored().length);
        assertEquals(1, ((ListView) detail.findViewById(R.id.conversation_list)).getAdapter().getCount());
    }

    /**
     * Three received messages in a row become first, middle and last bubbles, and the own message
     * after them is single. After a day passes, the next own message is single again because a new
     * day breaks the run. Only position 4 shows a date view.
     */
    @Test
    public void bubblesGroupRunsOfOneSideAndDay() {
        String account = HomeActivityTest.addAccount("Office");
        MessagesFragmentTest.receive(account, "bob", "One");
        MessagesFragmentTest.receive(account, "bob", "Two");
        MessagesFragmentTest.receive(account, "bob", "Three");
        MessageDetailActivity detail = openConversation();
        send(detail, "Mine");
        ShadowLooper.idleMainLooper(1, TimeUnit.DAYS);
        send(detail, "Next day");
        Object adapter = ((ListView) detail.findViewById(R.id.conversation_list)).getAdapter();
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < 5; i++)
            types.add(ReflectionHelpers.callInstanceMethod(adapter, "getBubbleTypeForPosition",
                    ReflectionHelpers.ClassParameter.from(int.class, i)));
        assertEquals(List.of(ConversationAdapter.BUBBLE_TYPE_FIRST, ConversationAdapter.BUBBLE_TYPE_MIDDLE,
                ConversationAdapter.BUBBLE_TYPE_LAST, ConversationAdapter.BUBBLE_TYPE_SINGLE,
                ConversationAdapter.BUBBLE_TYPE_SINGLE), types);
        assertTrue(visible(row(detail, 4), R.id.message_dateview));
        assertFalse(visible(row(detail, 3), R.id.message_dateview));
    }

    @Test
    public void unreadHeaderStaysOnTheFirstUnreadMessage() {
        String account = HomeActivityTest.addAccount("Office");
        MessageEvent old = MessagesFragmentTest.receive(account, "bob", "Old");
        // Marks "Old" as seen. After the one-second step, "New" and "Newer" are later than the
        // last-seen time and count as unread.
        old.getStream().setLastSeenNow();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        MessagesFragmentTest.receive(account, "bob", "New");
        MessagesFragmentTest.receive(account, "bob", "Newer");
        MessageDetailActivity detail = openConversation();
        ListView list = detail.findViewById(R.id.conversation_list);
        // Both passes expect the header only at position 1, the first unread message, so
        // toggleTime must not move it.
        for (int pass = 0; pass < 2; pass++) {
            List<Boolean> headers = new ArrayList<>();
            for (int i = 0; i < 3; i++)
                headers.add(visible(row(detail, i), R.id.header_layout));
            assertEquals(List.of(false, true, false), headers);
            ((ConversationAdapter) list.getAdapter()).toggleTime();
        }
        // The user's own message, drawn in the reused row of the first unread one, has no header.
        send(detail, "Mine");
        View reused = row(detail, 1);
        assertEquals(true, visible(reused, R.id.header_layout));
        // Binding position 3, the own message, into the row that showed the header for position 1
        // must hide that header. This check fails if the adapter does not reset the header when a
        // row is reused.
        assertEquals(false, visible(list.getAdapter().getView(3, reused, list), R.id.header_layout));
    }

    @Test
    public void failedMessageIsSentAgainFromItsStatusIcon() {
        String account = HomeActivityTest.addAccount("Office");
        MessagesFragmentTest.receive(account, "bob", "Hello");
        MessageDetailActivity detail = openConversation();
        send(detail, "Reply");
        MessageEvent sent = (MessageEvent) stored()[0];
        // Marks the sent event as failed. Position 1 is the own reply, whose status icon then
        // becomes visible, and clicking that icon must leave the event sent.
        EventStore.sendingFailed(sent);
        View status = row(detail, 1).findViewById(R.id.my_chat_text).findViewById(R.id.message_status);
        assertEquals(View.VISIBLE, status.getVisibility());
        status.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(sent.isSent());
    }

    @Test
    public void linksAndLongNumbersAreLinkedAndALongPressCopiesOne() {
        String account = HomeActivityTest.addAccount("Office");
        MessagesFragmentTest.receive(account, "bob", "Call 555-123-4567, see https://x.org, room 12.34.56");
        MessageDetailActivity detail = openConversation();
        TextView text = row(detail, 0).findViewById(R.id.user_chat_text).findViewById(R.id.chat_text);
        Spanned spanned = (Spanned) text.getText();
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        // Only the phone number and the URL are expected as links; the dotted room number is not.
        // The LinkedHashSet drops repeated span texts and keeps the order of getSpans.
        java.util.Set<String> linked = new java.util.LinkedHashSet<>();
        for (ClickableSpan link : links)
            linked.add(spanned.subSequence(spanned.getSpanStart(link), spanned.getSpanEnd(link)).toString());
        assertEquals(List.of("555-123-4567", "https://x.org"), new ArrayList<>(linked));

        for (ClickableSpan link : links)
            if (spanned.subSequence(spanned.getSpanStart(link), spanned.getSpanEnd(link)).toString().startsWith("https"))
                ((LinkMovementMethod.LongClickableSpan) link).onLongClick(text);
        assertEquals("Link copied", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://x.org", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void newMessageToATypedNumberStartsItsConversation() {
        HomeActivityTest.addAccount("Office");
        HomeActivity home = MessagesFragmentTest.openMessagesTab().get();
        // The action button opens a dialog with two options. Its first option starts a
        // conversation screen titled "New message" that has a recipient field.
        home.findViewById(R.id.msg_list_container).findViewById(R.id.action_button).performClick();
        ShadowLooper.idleMainLooper();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog)
                org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ListView options = dialog.getListView();
        assertEquals(List.of("New message", "New group"), MessagesFragmentTest.texts(options));
        options.performItemClick(options.getChildAt(0), 0, 0);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, next).setup().get();
        assertEquals("New message", detail.getTitle().toString());
        ((EditText) detail.findViewById(R.id.recipient_input)).setText("dave@sip.example.com");
        send(detail, "Hi Dave");
        assertEquals(List.of("Hi Dave"), shown(detail).subList(shown(detail).size() - 1, shown(detail).size()));
        // After the first send, the recipient field is hidden and the message is both stored and
        // shown as the last row.
        assertFalse(detail.findViewById(R.id.recipient_input).isShown());
        assertEquals("Hi Dave", ((MessageEvent) stored()[0]).getBody());
    }
}
