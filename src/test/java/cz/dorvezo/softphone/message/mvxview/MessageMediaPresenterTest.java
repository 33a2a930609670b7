/*
 * Checks the account limits that apply when a shared attachment is sent from the share screen. A
 * picture wider than the account's image resolution is sent as a scaled copy. A file over the
 * upload size limit is refused with a toast. Each test sets one limit on a fresh account, then
 * shares, sends and waits for the screen to finish, using the share screen test's helpers.
 */
package cz.dorvezo.softphone.message.mvxview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.softphone.app.HomeActivityTest;
import cz.dorvezo.softphone.message.PreviewActivity;
import cz.dorvezo.softphone.message.PreviewActivityTest;
import cz.dorvezo.softphone.message.ViewAttachmentActivityTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MessageMediaPresenterTest {

    @Rule
    public TemporaryFolder gallery = new TemporaryFolder();

    /** An account whose messaging limit (one of the mmmsg* values) is set. */
    private static void accountWith(String key, String value) {
        // The value is merged into the account's XML and saved. Idling lets the app react to the
        // saved change before the test shares anything.
        String id = HomeActivityTest.addAccount("Work");
        AccountXml account = Instance.Registration.getAccount(id);
        account.mergeValue(key, value);
        Instance.Registration.saveAccount(account);
        ShadowLooper.idleMainLooper();
    }

    private static BitmapFactory.Options bounds(File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the header is read: decodeFile then fills outWidth and outHeight without decoding
        // pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        return bounds;
    }

    @Test
    public void aPictureOverTheAccountsResolutionIsSentAsASmallerCopy() throws Exception {
        // A resolution of 16 against a 64 by 48 picture gives a copy 16 wide and, keeping 4:3, 48
        // × 16 / 64 = 12 high.
        accountWith("mmmsgImageResolution", "16");
        File photo = new File(Uri.parse(ViewAttachmentActivityTest.jpeg(gallery, "beach.jpg", 64, 48)).getPath());
        PreviewActivity preview = PreviewActivityTest.open(PreviewActivityTest.share("image/jpeg", "+420111222333")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)));
        preview.findViewById(cz.dorvezo.gui.softphone.R.id.send_button).performClick();
        ViewAttachmentActivityTest.await(preview::isFinishing);

        MessageEvent sent = PreviewActivityTest.sent().values().iterator().next();
        assertEquals(16, bounds(sent.getAttachmentAt(0).getContent()).outWidth);
        assertEquals(12, bounds(sent.getAttachmentAt(0).getContent()).outHeight);
        // The shared file itself keeps its 64-pixel width, and only the sent copy is scaled.
        assertEquals(64, bounds(photo).outWidth);
    }

    @Test
    public void aVideoOverTheAccountsUploadLimitIsNotSent() throws Exception {
        // A 1 KB limit against a 2048-byte clip, which is 2 KB and so over the limit.
        accountWith("mmmsgMaxUploadSizeInKilobytes", "1");
        File clip = gallery.newFile("clip.mp4");
        Files.write(clip.toPath(), new byte[2048]);
        PreviewActivity preview = PreviewActivityTest.open(PreviewActivityTest.share("video/mp4", "+420111222333")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(clip)));
        preview.findViewById(cz.dorvezo.gui.softphone.R.id.send_button).performClick();
        // The screen still finishes, but with a toast and no message sent.
        ViewAttachmentActivityTest.await(preview::isFinishing);

        assertEquals("The attachment could not be compressed", ShadowToast.getTextOfLatestToast());
        assertTrue(PreviewActivityTest.sent().isEmpty());
    }
}
