/*
 * One Robolectric test of attachments in a conversation. A file larger than the account's upload
 * limit opens the media error sheet, and a picture is sent scaled to the account's image
 * resolution. Files come from a temporary folder and are delivered by answering the GET_CONTENT
 * chooser with a file URI. Attachment processing runs asynchronously, so the test waits with
 * ViewAttachmentActivityTest.await for the sheet or the ready item.
 */
package cz.dorvezo.softphone.message;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.softphone.app.HomeActivityTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp")
public class MessageMediaErrorDialogTest {

    /**
     * JUnit creates a new folder before the test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder gallery = new TemporaryFolder();

    /** Taps attach and picks the file in the chooser that opens. */
    private static void attach(MessageDetailActivity detail, File file) {
        detail.findViewById(R.id.attach_button).performClick();
        // Takes the chooser intent that the attach button started. receiveResult then returns
        // RESULT_OK with the file URI to the activity, as if the user had picked the file.
        ShadowActivity.IntentForResult pick = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(detail).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static int width(File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the image header is read, so no bitmap is allocated; outWidth stays -1 if decoding
        // fails.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        return bounds.outWidth;
    }

    @Test
    public void anOversizedFileShowsInTheSheetAndAPictureIsSentCompressed() throws Exception {
        String id = HomeActivityTest.addAccount("Office");
        AccountXml account = Instance.Registration.getAccount(id);
        // A limit of 1024 KB displays as 1.0 MB, and pictures are scaled to a width of 16. The
        // account is saved and the looper idled so these values apply before the conversation
        // opens.
        account.mergeValue("mmmsgMaxUploadSizeInKilobytes", "1024");
        account.mergeValue("mmmsgImageResolution", "16");
        Instance.Registration.saveAccount(account);
        ShadowLooper.idleMainLooper();
        MessagesFragmentTest.receive(id, "bob", "Hello");
        MessageDetailActivity detail = MessageDetailActivityTest.openConversation();

        File notes = gallery.newFile("notes.pdf");
        // 1536 KB of zeros is 1.5 MB, which is over the 1024 KB limit.
        Files.write(notes.toPath(), new byte[1536 * 1024]);
        attach(detail, notes);
        ViewAttachmentActivityTest.await(() -> detail.getSupportFragmentManager().findFragmentByTag("media_error") != null);
        MessageMediaErrorDialog sheet = (MessageMediaErrorDialog) detail.getSupportFragmentManager()
                .findFragmentByTag("media_error");
        ShadowLooper.idleMainLooper();
        // 1.5 MB over the 1 MB limit, both in MB with one decimal.
        assertEquals(List.of("Some files cannot be sent", "notes.pdf", "1.5 MB", "Exceeds 1.0 MB"),
                MessagesFragmentTest.texts(sheet.getView()));
        sheet.dismiss();
        ShadowLooper.idleMainLooper();

        // A 64×48 JPEG. After the send, the attachment is 16 wide while the source file is still
        // 64, so scaling writes a new file and leaves the picked one as it was.
        File photo = new File(Uri.parse(ViewAttachmentActivityTest.jpeg(gallery, "beach.jpg", 64, 48)).getPath());
        attach(detail, photo);
        ViewAttachmentActivityTest.await(() -> detail.onShowMediaErrorDialog().getMediaItemsInfo().size() == 1
                && detail.onShowMediaErrorDialog().getMediaItemsInfo().get(0).getProcessState().isReady());
        MessageDetailActivityTest.send(detail, "Look");
        MessageEvent sent = (MessageEvent) MessageDetailActivityTest.stored()[0];
        assertEquals("Look", sent.getBody());
        assertEquals(1, sent.getAttachmentCount());
        assertEquals(16, width(sent.getAttachmentAt(0).getContent()));
        assertEquals(64, width(photo));
    }
}
