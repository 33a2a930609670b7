/*
 * Robolectric tests of the music-on-hold screen, reached from preferences. The switch turns the
 * feature on, and an audio file chosen through the system picker is copied into the app's
 * files/media folder, with that copy's path stored. A file refused by its name or by its content
 * leaves no copy. Switching off deletes the copy, turns the setting off and makes the picker row
 * unclickable. file() writes a fake file with chosen first bytes into the cache folder. pick()
 * taps the picker row and answers the picker with that file's uri.
 */
package cz.dorvezo.forms.activity;

import static cz.dorvezo.forms.activity.AccountActivityTest.start;
import static cz.dorvezo.forms.activity.PreferencesActivityTest.open;
import static cz.dorvezo.forms.activity.PreferencesActivityTest.tap;
import static cz.dorvezo.forms.activity.PreferencesActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MusicOnHoldActivityTest {

    static MusicOnHoldActivity openFromPreferences() {
        PreferencesActivity preferences = open("preferences").get();
        tap(preferences, "Music on hold");
        return start(MusicOnHoldActivity.class, shadowOf(preferences).getNextStartedActivity());
    }

    /** A file outside the app with these first bytes, as the system picker hands it back. */
    static Uri file(String name, String content) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // ISO-8859-1 turns each character into exactly one byte, so the string becomes the file's
        // first bytes, including the NUL characters of the WAV header used below.
        Files.write(file.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
        return Uri.fromFile(file);
    }

    /** Taps the picker row and answers the audio picker it opens with the uri. */
    static void pick(Activity activity, Uri uri) {
        tap(activity, "Select music on hold file");
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Action and MIME type are joined into one string so a failing assert shows both.
        assertEquals(Intent.ACTION_GET_CONTENT + " audio/*", request.getAction() + " " + request.getType());
        // Hands back RESULT_OK with the uri as data, as the picker would; the idle then runs
        // main-looper work queued by the result.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        ShadowLooper.idleMainLooper();
    }

    static File copy(String name) {
        // The expected copy location: the files folder, then "media/", then the picked file's
        // name.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "media/" + name);
    }

    @Test
    public void switchOnPickAudioRefuseOtherFilesAndSwitchOffDeletesTheCopy() throws IOException {
        MusicOnHoldActivity activity = openFromPreferences();
        activity.findViewById(R.id.switch_bar).performClick();
        pick(activity, file("Song.mp3", "ID3 tune"));
        text(activity, "Song.mp3");
        assertTrue(copy("Song.mp3").isFile());
        assertEquals(copy("Song.mp3").getAbsolutePath(), GuiContext.instance().musicOnHold.get());

        // This content starts with ID3, like the accepted mp3, yet the .txt name is refused. The
        // earlier choice stays shown and no copy is made.
        pick(activity, file("notes.txt", "ID3 text"));
        assertEquals("File type not supported.", ShadowToast.getTextOfLatestToast());
        text(activity, "Song.mp3");
        assertFalse(copy("notes.txt").exists());

        // A second click on the switch bar turns the feature off.
        activity.findViewById(R.id.switch_bar).performClick();
        assertFalse(copy("Song.mp3").exists());
        assertFalse(GuiContext.instance().musicOnHoldEnabled.get());
        text(activity, "Audio file played to the other party while the call is on hold");
        assertFalse(((android.view.View) text(activity, "Select music on hold file").getParent()).isClickable());
    }

    @Test
    public void audioNameWithOtherContentIsRefusedAndItsCopyDeleted() throws IOException {
        MusicOnHoldActivity activity = openFromPreferences();
        activity.findViewById(R.id.switch_bar).performClick();
        // The .mp3 name passes, but plain-text content gives the "corrupted" toast, no copy is
        // left and the stored path is the empty string.
        pick(activity, file("fake.mp3", "plain text"));
        assertEquals("The file is corrupted.", ShadowToast.getTextOfLatestToast());
        assertFalse(copy("fake.mp3").exists());
        assertEquals("", GuiContext.instance().musicOnHold.get());
    }

    @Test
    public void aNewPickDeletesThePreviousCopy() throws IOException {
        MusicOnHoldActivity activity = openFromPreferences();
        activity.findViewById(R.id.switch_bar).performClick();
        // The first file starts with RIFF, four NUL bytes and WAVE, the second with OggS. After
        // the second pick, only the second copy remains.
        pick(activity, file("first.wav", "RIFF\0\0\0\0WAVE"));
        pick(activity, file("second.ogg", "OggS"));
        text(activity, "second.ogg");
        assertFalse(copy("first.wav").exists());
        assertTrue(copy("second.ogg").isFile());
    }
}
