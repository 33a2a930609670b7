/*
 * Checks the full-screen media pager that a row of the attachment list opens. It starts on the
 * tapped item, carries the list's title and pages between pictures. It plays a tapped video and
 * pauses it when paged away, and it closes itself when started without a media list. Messages are
 * received and their list opened through the attachment list test's helpers. The pager is built
 * from the intent that the list's row tap started.
 */
package cz.dorvezo.softphone.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.softphone.app.HomeActivityTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ShowMediaActivityTest {

    /**
     * Stands in for the remote side: received messages download their files from file URLs in this
     * folder.
     */
    @Rule
    public TemporaryFolder server = new TemporaryFolder();

    /** The page the pager shows now. */
    static MediaView currentPage(ShowMediaActivity pager) {
        ViewPager content = pager.findViewById(R.id.content);
        // The pager keeps neighbouring pages as children too, and child order need not follow
        // position, so each page's own position is compared with the current item.
        for (int i = 0; i < content.getChildCount(); i++) {
            MediaView page = (MediaView) content.getChildAt(i);
            if (page.getPosition() == content.getCurrentItem())
                return page;
        }
        // Fails when no child has been created yet for the current item.
        throw new AssertionError("no page " + content.getCurrentItem());
    }

    @Test
    public void opensOnTheTappedPictureAndSwipesToTheNext() throws Exception {
        MessageEvent message = ViewAttachmentActivityTest.receive(HomeActivityTest.addAccount("Work"),
                ViewAttachmentActivityTest.jpeg(server, "a.jpg", 64, 48),
                ViewAttachmentActivityTest.jpeg(server, "b.jpg", 64, 48),
                ViewAttachmentActivityTest.jpeg(server, "c.jpg", 64, 48));
        ViewAttachmentActivity list = ViewAttachmentActivityTest.tapThumbnail(message, ViewAttachmentActivity.class);

        // Row 1 of three is tapped, so the pager must start on item 1.
        ViewAttachmentActivityTest.rows(list).performItemClick(ViewAttachmentActivityTest.rows(list).getChildAt(1), 1, 1);
        Intent intent = shadowOf(list).getNextStartedActivity();
        ShowMediaActivity pager = Robolectric.buildActivity(ShowMediaActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        ViewPager content = pager.findViewById(R.id.content);
        assertEquals(3, content.getAdapter().getCount());
        assertEquals(1, content.getCurrentItem());
        assertFalse(TextUtils.isEmpty(pager.getSupportActionBar().getTitle()));
        // The pager shows the same non-empty title as the list it came from.
        assertEquals(list.getSupportActionBar().getTitle(), pager.getSupportActionBar().getTitle());
        assertEquals(1, currentPage(pager).getPosition());

        // A smooth scroll to the last item. Idling lets it settle before the current page is
        // looked up again.
        content.setCurrentItem(2, true);
        ShadowLooper.idleMainLooper();
        assertEquals(2, currentPage(pager).getPosition());
    }

    @Test
    public void closesWithoutAMediaList() throws Exception {
        // A picture as data, without the camera's view mode: nothing to page through.
        File photo = new File(Uri.parse(ViewAttachmentActivityTest.jpeg(server, "camera.jpg", 64, 48)).getPath());
        // A data Uri with a media type but no media list, so the screen finishes already during
        // setup.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowMediaActivity.class)
                .setData(Uri.fromFile(photo))
                .putExtra(ShowMediaActivity.EXTRA_MEDIA_TYPE, "IMAGE");

        ShowMediaActivity pager = Robolectric.buildActivity(ShowMediaActivity.class, intent).setup().get();

        assertTrue(pager.isFinishing());
    }

    @Test
    public void aTappedVideoPlaysAtOnceAndPausesWhenSwipedAway() throws Exception {
        File clip = server.newFile("clip.mp4");
        // The clip is just 64 zero bytes, so the test checks the video view's state, not decoded
        // frames.
        java.nio.file.Files.write(clip.toPath(), new byte[64]);
        MessageEvent message = ViewAttachmentActivityTest.receive(HomeActivityTest.addAccount("Work"),
                clip.toURI().toString(), ViewAttachmentActivityTest.jpeg(server, "a.jpg", 64, 48));
        ViewAttachmentActivity list = ViewAttachmentActivityTest.tapThumbnail(message, ViewAttachmentActivity.class);

        // The video is the first attachment, so tapping row 0 opens the pager on it.
        ViewAttachmentActivityTest.rows(list).performItemClick(ViewAttachmentActivityTest.rows(list).getChildAt(0), 0, 0);
        ShowMediaActivity pager = Robolectric.buildActivity(ShowMediaActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        // The video view is taken as the second child of the current page, and the same reference
        // is checked again after the swipe.
        VideoView video = (VideoView) currentPage(pager).getChildAt(1);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertTrue(video.isPlaying());

        ((ViewPager) pager.findViewById(R.id.content)).setCurrentItem(1, true);
        ShadowLooper.idleMainLooper();
        // Paging to the picture at item 1 pauses the video that left the screen.
        assertFalse(video.isPlaying());
    }
}
