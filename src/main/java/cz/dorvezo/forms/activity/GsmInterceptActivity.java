/*
 * Manages the message played during GSM interception, offering to play the current message, record
 * a new one or go back to a bundled default. Each of three rows starts or stops an action through
 * Instance.Playback or Instance.Recording when clicked. While playback or recording runs, a
 * runnable re-posts itself every 200 ms to show the elapsed seconds. The chosen recording is kept
 * in GuiContext's gsmInterruptionMessage, and null there selects the bundled raw resource.
 * Starting either playback or recording stops the other, and onStop stops both.
 */
package cz.dorvezo.forms.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.util.DateTimeFormatter;
import cz.dorvezo.widget.SettingsItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class GsmInterceptActivity extends Activity {

    private SettingsItem mPlayMessageView;
    private SettingsItem mRecordMessageView;
    private SettingsItem mDefaultMessageView;

    private int mDuration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.gsm_intercept);

        mPlayMessageView = findViewById(R.id.play_message);
        mRecordMessageView = findViewById(R.id.record_message);
        mDefaultMessageView = findViewById(R.id.default_message);

        // Rows show only their titles until a timer writes elapsed time into them.
        mPlayMessageView.setValue("");
        mRecordMessageView.setValue("");
        mDefaultMessageView.setValue("");

        mRecordMessageView.setValueViewTextColor(Color.RED);

        mPlayMessageView.setOnClickListener(v -> handlePlayback());
        mRecordMessageView.setOnClickListener(v -> handleRecording());
        mDefaultMessageView.setOnClickListener(v -> setDefaultPlaybackMessage());
    }

    @Override
    protected void onStop() {
        super.onStop();
        //stop playing and recording when leaving the intercept screen
        if (Instance.Playback.isPlaying()) {
            Instance.Playback.stop();
        }
        if (Instance.Recording.isRecording()) {
            Instance.Recording.stop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Kept as a field so each tick re-posts the same Runnable instance.
     */
    Runnable mPlayerRunnable = this::updatePlaybackTimer;

    /**
     * Polls playback and shows the position in whole seconds. The loop ends only on a tick that
     * finds playback not running, because every other tick re-posts itself, even the one that has
     * just called stopPlayback().
     */
    public void updatePlaybackTimer() {

        if (!Instance.Playback.isPlaying()) {
            //playback has ended or been stopped from the outside
            stopPlayback();
            return;
        }

        int position = Instance.Playback.getPosition();

        // Integer division truncates, so a position of 61500 shows as 61 seconds.
        mPlayMessageView.setValue(DateTimeFormatter.formatDuration(this, position / 1000));

        // Positions and mDuration come from Instance.Playback in the same units, so this catches
        // the end of the message.
        if (position >= mDuration) {
            stopPlayback();
        }

        AndroidUtil.handler.postDelayed(mPlayerRunnable, 200);
    }

    Runnable mRecorderRunnable = this::updateRecordingTimer;

    public void updateRecordingTimer() {

        if (!Instance.Recording.isRecording()) {
            //recording has been stopped
            stopRecording();
            return;
        }

        int duration = Instance.Recording.getDuration();

        mRecordMessageView.setValue(DateTimeFormatter.formatDuration(this, duration / 1000));

        // Integer division, so any duration from 60000 to 60999 gives 60 and stops the recording,
        // up to about one 200 ms tick late.
        if (duration / 1000 >= 60) {
            //limit the length of the recording
            stopRecording();
        }

        AndroidUtil.handler.postDelayed(mRecorderRunnable, 200);
    }

    private void handlePlayback() {

        if (Instance.Playback.isPlaying()) {
            stopPlayback();
            return;
        }

        // Recording is stopped before playback so the two never run together.
        if (Instance.Recording.isRecording()) {
            stopRecording();
        }

        mPlayMessageView.setTitle(AndroidUtil.getResources().getString(R.string.stop_playback));

        if (Instance.Playback.start(getPlaybackStream())) {
            // getPlaybackStream() is called again here, opening a second stream just to read the
            // duration.
            Integer duration = Instance.Playback.getDuration(getPlaybackStream());
            // With no duration the playback is stopped; the timer tick then finds it not playing,
            // resets the row and does not re-post.
            if (duration == null) {
                stopPlayback();
                updatePlaybackTimer();
                return;
            }

            mDuration = duration;
            updatePlaybackTimer();
        }
    }

    private void handleRecording() {

        if (Instance.Recording.isRecording()) {
            stopRecording();
            return;
        }

        // Called even when nothing is playing, unlike the guarded stop in handlePlayback.
        stopPlayback();

        // Every recording uses the same path in the app's private "message" directory.
        File ofile = new File(getDir("message", MODE_PRIVATE), "GSMMessage.wav");

        if (Instance.Recording.start(ofile)) {
            mRecordMessageView.setTitle(AndroidUtil.getResources().getString(R.string.stop_recording));
            // The new file becomes the current message only after recording has started.
            GuiContext.instance().gsmInterruptionMessage.set(ofile);
            updateRecordingTimer();
        }
    }

    private void stopPlayback() {
        Instance.Playback.stop();
        mPlayMessageView.setTitle(AndroidUtil.getResources().getString(R.string.play_current_message));
        mPlayMessageView.setValue("");
    }

    private void stopRecording() {
        Instance.Recording.stop();
        mRecordMessageView.setTitle(AndroidUtil.getResources().getString(R.string.record_new));
        mRecordMessageView.setValue("");
    }

    private void setDefaultPlaybackMessage() {
        // Null makes getPlaybackStream() fall back to the bundled default message.
        GuiContext.instance().gsmInterruptionMessage.set(null);
    }

    private InputStream getPlaybackStream() {

        // A stored file that cannot be opened only prints a stack trace, and the default resource
        // is played instead.
        File ifile = GuiContext.instance().gsmInterruptionMessage.get();

        if (ifile != null) {
            try {
                return new FileInputStream(ifile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        // return the default GSM interruption message
        return AndroidUtil.getResources().openRawResource(R.raw.gsminterruption);
    }
}
