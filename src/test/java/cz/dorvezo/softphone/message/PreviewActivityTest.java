/*
 * Drives the share-to-send screen through Robolectric. A SEND intent carries a MIME type, the
 * chosen recipients and either a picture or text. The screen is opened and resumed, and a tap on
 * the send button sends. Results are read back from the engine's event history, where outgoing
 * message events are gathered by recipient address. The media presenter tests also use the static
 * helpers for building the intent, opening the screen and collecting sent messages, so changing
 * them affects those tests too. Each test adds its accounts first: sending needs one account, and
 * two of them make the screen ask which to use.
 */
package cz.dorvezo.softphone.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.softphone.app.HomeActivityTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {

    /**
     * A fresh folder per test holds the pictures being shared, and JUnit deletes it after each
     * test.
     */
    @Rule
    public TemporaryFolder gallery = new TemporaryFolder();

    /** What Android delivers when something is shared to the app, with the recipients chosen for it. */
    public static Intent share(String type, String... recipients) {
        // The explicit component lets Robolectric build this intent straight into the screen.
        // Recipients go in as an ArrayList because the string-list extra takes one, and an empty
        // varargs list gives an empty recipient list.
        return new Intent(Intent.ACTION_SEND)
                .setClassName("cz.dorvezo.softphone.aliengroundwire", PreviewActivity.class.getName())
                .setType(type)
                .putStringArrayListExtra(PreviewActivity.SELECTED_CONTACT_LIST, new ArrayList<>(List.of(recipients)));
    }

    public static PreviewActivity open(Intent intent) {
        // setup() runs create, start and resume. Idling the main looper afterwards runs the work
        // the screen posted during those steps before the test looks at any view.
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return preview;
    }

    /** The messages sent, by the address of their recipient. */
    public static Map<String, MessageEvent> sent() {
        // Only message events are fetched, and of those only outgoing ones are kept.
        EventQuery query = new EventQuery();
        query.eventType = MessageEvent.class;
        // A TreeMap keyed by the first remote user's transport URI. Two messages to the same
        // address leave only the one seen last, so the size of the result counts recipients, not
        // messages.
        Map<String, MessageEvent> sent = new TreeMap<>();
        for (Event event : Instance.Events.fetch(query, null).events)
            if (event.getDirection() == Event.Direction.OUTGOING)
                sent.put(event.getRemoteUser(0).getTransportUri(), (MessageEvent) event);
        return sent;
    }

    @Test
    public void aSharedPictureIsPreviewedAndSentToEachRecipient() throws Exception {
        // The account id returned here is later compared with the account each message was sent
        // from.
        String account = HomeActivityTest.addAccount("Work");
        // jpeg() returns a file URL. Its path part gives the File, which is then shared as a file
        // Uri in EXTRA_STREAM.
        File photo = new File(Uri.parse(ViewAttachmentActivityTest.jpeg(gallery, "beach.jpg", 64, 48)).getPath());
        Intent intent = share("image/jpeg", "+420111222333", "+420444555666")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));

        PreviewActivity preview = open(intent);
        ImageView image = preview.findViewById(R.id.image_view);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertTrue(image.getDrawable() instanceof BitmapDrawable);

        ((EditText) preview.findViewById(R.id.edit_message_view)).setText("Holiday");
        preview.findViewById(R.id.send_button).performClick();
        // Sending a picture completes off the main thread, so the test pumps the looper until the
        // screen finishes instead of idling once.
        ViewAttachmentActivityTest.await(preview::isFinishing);

        // RESULT_OK tells the calling screen that the send went through.
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        Map<String, MessageEvent> sent = sent();
        // Two recipients give two entries, each carrying the typed body, the account and one
        // picture.
        assertEquals(2, sent.size());
        for (MessageEvent message : sent.values()) {
            assertEquals("Holiday", message.getBody());
            assertEquals(account, message.getAccountId());
            assertEquals(1, message.getAttachmentCount());
            // The picture goes as the copy that the size check made of it.
            assertEquals("beach.jpg", message.getAttachmentAt(0).getOriginalFilename());
            assertTrue(message.getAttachmentAt(0).isImage());
            // A non-empty content file shows that the picture was stored with the message.
            assertTrue(message.getAttachmentAt(0).getContent().length() > 0);
        }
    }

    @Test
    public void sharedTextIsSentAtOnce() {
        HomeActivityTest.addAccount("Work");
        // EXTRA_TEXT fills the message field, and with no stream there is nothing to preview, so
        // the image view is gone.
        PreviewActivity preview = open(share("text/plain", "+420111222333").putExtra(Intent.EXTRA_TEXT, "See you at 8"));
        assertEquals(View.GONE, preview.findViewById(R.id.image_view).getVisibility());
        assertEquals("See you at 8", ((EditText) preview.findViewById(R.id.edit_message_view)).getText().toString());

        preview.findViewById(R.id.send_button).performClick();
        // Text needs no background work, so one idle of the main looper is enough for the screen
        // to send and finish.
        ShadowLooper.idleMainLooper();

        assertTrue(preview.isFinishing());
        // There is only one recipient, so the first sent entry is the message to check.
        MessageEvent message = sent().values().iterator().next();
        assertEquals("See you at 8", message.getBody());
        assertEquals(0, message.getAttachmentCount());
    }

    @Test
    public void withTwoAccountsReadySendAsksWhichOne() {
        HomeActivityTest.addAccount("Work");
        String home = HomeActivityTest.addAccount("Home");
        PreviewActivity preview = open(share("text/plain", "+420111222333").putExtra(Intent.EXTRA_TEXT, "Hi"));

        preview.findViewById(R.id.send_button).performClick();
        ShadowLooper.idleMainLooper();
        // With two accounts, the send tap opens a chooser dialog instead of sending, and nothing
        // may be sent before the choice is made.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(sent().isEmpty());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++)
            names.add(dialog.getListView().getAdapter().getItem(i).toString());
        // The account is found by its label rather than by a fixed position, so the test does not
        // depend on the order of the list.
        int which = names.indexOf("Home");
        // performItemClick needs a row view, built here from the adapter, plus the index as both
        // position and id. Clicking Home sends the message and finishes the screen.
        dialog.getListView().performItemClick(dialog.getListView().getAdapter().getView(which, null, dialog.getListView()), which, which);
        ShadowLooper.idleMainLooper();

        assertTrue(preview.isFinishing());
        // The message goes from the chosen account, not from the one added first.
        assertEquals(home, sent().values().iterator().next().getAccountId());
    }
}
