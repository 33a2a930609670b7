/*
 * Tests how RingtoneHandler lists and looks up tones. Files written into CUSTOM_PATH join the
 * ringtone list next to a "Silent" entry, with titles stripped of their extension and sorted
 * without regard to case. The silent text tone is still found by getCurrentTextTone, a system
 * default pointing at a missing file gives way to RingtoneManager's default alias, and an unknown
 * tone type throws. setUp starts the application and calls reload before each test.
 */
package cz.dorvezo.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;

import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.data.RingtoneItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class RingtoneHandlerTest {

    @Before
    public void setUp() {
        Application.start();
        ShadowLooper.idleMainLooper();
        RingtoneHandler.reload();
    }

    private static void addCustomRingtone(String name) throws IOException {
        File folder = RingtoneHandler.CUSTOM_PATH;
        // Either the folder already exists or mkdirs creates it; otherwise the test stops here.
        assertTrue(folder.isDirectory() || folder.mkdirs());
        try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
            // Only the file's name and presence matter for these checks, so one byte is enough.
            out.write(new byte[]{0});
        }
    }

    @Test
    public void ringtonesAreSilentAndTheCustomFilesSortedByTitle() throws IOException {
        // The folder is fixed once a process, so tones that earlier tests added are still there.
        File[] earlier = RingtoneHandler.CUSTOM_PATH.listFiles();
        // listFiles gives null when the folder is missing; the empty array then skips the loop.
        for (File tone : earlier == null ? new File[0] : earlier)
            tone.delete();
        addCustomRingtone("Zebra.mp3");
        addCustomRingtone("alpha.wav");

        List<RingtoneItem> ringtones = RingtoneHandler.getInstance().getRingtones(RingtoneHandler.TYPE_RINGTONE);

        // Sorting ignores case: "alpha", "Silent", "Zebra" rather than capitals first; "alpha.wav"
        // and "Zebra.mp3" lose their extensions in the titles.
        assertEquals(List.of("alpha", "Silent", "Zebra"),
                ringtones.stream().map(RingtoneItem::getTitle).collect(Collectors.toList()));
        // A custom tone's id keeps its extension; the silent one is "silent".
        assertEquals("alpha", RingtoneHandler.getInstance().queryRingtone(RingtoneHandler.TYPE_RINGTONE, "alpha.wav").getTitle());
        assertEquals("silent", RingtoneHandler.getInstance().getSilentTone().getResource());
    }

    @Test
    public void silentTextToneIsFoundThoughOnlyRingtonesListIt() {
        // Makes the silent tone the current notification tone.
        GuiContext.instance().notificationTone.set("silent");

        RingtoneItem tone = RingtoneHandler.getInstance().getCurrentTextTone(null);

        assertEquals("silent", tone.getResource());
        // Found by its id "silent", it still has the title shown in the ringtone list.
        assertEquals("Silent", tone.getTitle());
    }

    @Test
    public void aDefaultToneWhoseFileIsGoneGivesWayToTheSystemAlias() {
        Context context = RuntimeEnvironment.getApplication();
        Uri gone = Uri.fromFile(new File(context.getFilesDir(), "gone.mp3"));
        // Sets the system default ringtone to a file that is never created.
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, gone);

        // The default tone then carries RingtoneManager's alias URI for the ringtone type, not the
        // missing file.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                RingtoneHandler.getInstance().getDefaultTone().getResource());
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownToneTypeIsRefused() {
        // 3 is not a tone type the handler accepts, so getRingtones throws
        // IllegalArgumentException.
        RingtoneHandler.getInstance().getRingtones(3);
    }
}
