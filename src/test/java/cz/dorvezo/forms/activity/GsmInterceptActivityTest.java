/*
 * Robolectric tests of the GSM interruption message screen, reached from preferences. They cover
 * recording a message, playing it back, going back to the default message, the sixty-second
 * recording cap, keeping playback and recording apart, and stopping a recording when the screen is
 * left. Time passes only as the main looper is idled, so shown timers and recorded durations
 * follow the simulated seconds. value() reads the timer beside a row, found through that row's
 * title.
 */
package cz.dorvezo.forms.activity;

import static cz.dorvezo.forms.activity.PreferencesActivityTest.open;
import static cz.dorvezo.forms.activity.PreferencesActivityTest.tap;
import static cz.dorvezo.forms.activity.PreferencesActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GsmInterceptActivityTest {

    static ActivityController<GsmInterceptActivity> openFromPreferences() {
        PreferencesActivity preferences = open("preferences").get();
        tap(preferences, "GSM interruption message");
        // setup() runs create, start and resume, so the screen is ready for taps. Returning the
        // controller lets a test drive later lifecycle steps, as leavingTheScreenStopsTheRecording
        // does.
        return Robolectric.buildActivity(GsmInterceptActivity.class, shadowOf(preferences).getNextStartedActivity()).setup();
    }

    /** The timer shown under the row's title. */
    static String value(Activity activity, String title) {
        // Steps from the title text to its parent and looks up value_view there, so the title and
        // its timer must share one parent view.
        return ((TextView) ((View) text(activity, title).getParent()).findViewById(R.id.value_view)).getText().toString();
    }

    static void idle(int seconds) {
        // Moves the main looper clock forward by the given seconds and runs every task due in that
        // span.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    @Test
    public void recordPlayAndBackToTheDefaultMessage() throws IOException {
        GsmInterceptActivity activity = openFromPreferences().get();
        tap(activity, "Record new message");
        // Two idled seconds give "00:02" on the stop row, and after stopping, the saved file is
        // 2000 ms long.
        idle(2);
        assertEquals("00:02", value(activity, "Stop recording"));
        tap(activity, "Stop recording");
        File message = GuiContext.instance().gsmInterruptionMessage.get();
        assertEquals("GSMMessage.wav", message.getName());
        // The duration is read from the saved file itself, not from the recorder's state.
        assertEquals(Integer.valueOf(2000), Instance.Playback.getDuration(new FileInputStream(message)));

        tap(activity, "Play current message");
        assertEquals(2000, Instance.Playback.getDuration());
        idle(1);
        assertEquals("00:01", value(activity, "Stop playback"));
        // One second in plus two more passes the end of the 2000 ms message, so playback has ended
        // and the play row shows an empty timer.
        idle(2);
        assertFalse(Instance.Playback.isPlaying());
        assertEquals("", value(activity, "Play current message"));

        tap(activity, "Use default message");
        // Using the default clears the stored file, so the next play uses the bundled message.
        assertNull(GuiContext.instance().gsmInterruptionMessage.get());
        tap(activity, "Play current message");
        // raw/gsminterruption is 3 s long.
        assertEquals(3000, Instance.Playback.getDuration());
    }

    @Test
    public void recordingStopsItselfAtSixtySeconds() {
        GsmInterceptActivity activity = openFromPreferences().get();
        tap(activity, "Record new message");
        // Sixty-one idled seconds pass the cap; recording has stopped with exactly 60000 ms, and
        // the row is back to its "Record new message" title.
        idle(61);
        assertFalse(Instance.Recording.isRecording());
        assertEquals(60000, Instance.Recording.getDuration());
        text(activity, "Record new message");
    }

    @Test
    public void playbackAndRecordingNeverRunTogether() {
        GsmInterceptActivity activity = openFromPreferences().get();
        tap(activity, "Record new message");
        idle(1);
        // Playing mid-recording ends the recording, and recording again ends the playback.
        tap(activity, "Play current message");
        assertFalse(Instance.Recording.isRecording());
        assertTrue(Instance.Playback.isPlaying());
        tap(activity, "Record new message");
        assertFalse(Instance.Playback.isPlaying());
        assertTrue(Instance.Recording.isRecording());
    }

    @Test
    public void leavingTheScreenStopsTheRecording() {
        ActivityController<GsmInterceptActivity> controller = openFromPreferences();
        tap(controller.get(), "Record new message");
        // Pause then stop, as leaving the screen would, must end the recording.
        controller.pause().stop();
        assertFalse(Instance.Recording.isRecording());
    }
}
