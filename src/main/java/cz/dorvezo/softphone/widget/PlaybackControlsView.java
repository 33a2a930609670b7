/*
 * Shows a play/pause button, a seek bar, elapsed and remaining time and an overflow menu for one
 * recording file, and drives the shared RecordingPlayer service. A tap on play starts the player
 * for mRecording and seeks to the saved position. It then runs a self-rescheduling runnable on
 * AndroidUtil.handler that advances the slider by 200 ms per tick and stores the position in the
 * static map keyed by file. The player reports back through onStop, which resets the button and,
 * unless progress is kept, clears the saved position. Play taps are ignored until setRecording has
 * marked the file downloaded, and the menu icon needs setOnMenuListener called first.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.commons.util.CollectionUtil;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.filestorage.MigrationAwareFileStorageManager;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.util.MediaUtils;
import cz.dorvezo.softphone.util.RecordingPlayer;
import cz.dorvezo.util.DateTimeFormatter;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.ViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaybackControlsView extends RelativeLayout implements RecordingPlayer.OnStop {
    /**
     * Tick interval of the slider runnable. Each tick also adds this many milliseconds to
     * mCurrentProgress, so the shown position is counted from ticks rather than read back from the
     * player.
     */
    public static final int DELAY_IN_MILLIS = 200;
    private static final Log LOG = new Log(PlaybackControlsView.class);
    /**
     * Last known position in milliseconds per recording file. Being static, it is shared by every
     * instance of this view. Entries are written on each tick, removed when playback stops without
     * keeping progress, and pruned of deleted files in setRecording.
     */
    public static final Map<File, Integer> mMap = new HashMap<>();

    private final Context mContext;
    private final ImageView mPlayButton;
    private final TextView mPlayBackTime;
    private final TextView mPlayBackgDuration;
    private final ImageView mMoreIcon;
    private final SeekBar mPlayerSeekBar;
    private final RecordingPlayer mRecordingPlayer;

    private File mRecording;
    /**
     * Position in milliseconds, kept equal to the seek bar progress by onProgressChanged.
     */
    private int mCurrentProgress;
    /**
     * True only between a successful start and onStopPlayer; it also gates touches on the seek
     * bar.
     */
    private boolean mStartPlaying;
    /**
     * Duration in milliseconds, 0 when unknown or not downloaded; it is the seek bar maximum.
     */
    private int mDuration;
    private int mSeekbarColor;
    /**
     * While false, the play button's click handler returns at once.
     */
    private boolean mDownloaded;

    private OnMenuListener mOnMenuListener;

    public PlaybackControlsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.playback_controls, this);

        mPlayerSeekBar = findViewById(R.id.seek_playback);
        mPlayButton = findViewById(R.id.button_play_recording);
        mPlayBackTime = findViewById(R.id.playback_time);
        mPlayBackgDuration = findViewById(R.id.playback_duration);
        mMoreIcon = findViewById(R.id.ic_more);
        // The player is a shared service, so isPlaying() checks that it is playing this view's
        // file, not just anything.
        mRecordingPlayer = Application.getService(RecordingPlayer.class);
        mPlayBackgDuration.setText(DateTimeFormatter.formatDuration(context, 0));
        mPlayBackTime.setText(DateTimeFormatter.formatDuration(context, 0));

        mPlayButton.setOnClickListener(v -> {
            if (!mDownloaded) {
                return;
            }

            if (!isPlaying()) {
                if (mRecording == null || !mRecording.exists()) {
                    ToastUtil.longToast(R.string.history_recording_play_failed);
                    return;
                }
                // Playback is refused while Instance.Recording reports an active recording.
                if (Instance.Recording.isRecording()) {
                    ToastUtil.longToast(R.string.history_recording_cannot_play);
                    return;
                }


                try {
                    // When start returns false, mStartPlaying stays false and the finally block
                    // below shows the failure toast and resets the controls.
                    if (mRecordingPlayer.start(mRecording, this)) {
                        mStartPlaying = true;
                        // Resumes from mCurrentProgress, which setPlayerProgress or a previous
                        // session may have left non-zero.
                        mRecordingPlayer.seek(mCurrentProgress);
                        mPlayButton.setImageResource(R.drawable.ic_pause_circle_fill_48px);
                        setPlayButtonColor();
                        // Duration is read again with downloaded forced to true, since the file
                        // was just checked to exist.
                        mDuration = getRecordingDuration(mRecording, true);
                        mPlayerSeekBar.setMax(mDuration);
                        mPlayBackgDuration.setVisibility(VISIBLE);
                        mPlayBackTime.setVisibility(VISIBLE);
                        mPlayBackgDuration.setText(DateTimeFormatter.formatDuration(context, mDuration / 1000));
                        // This first call advances the slider by one tick and schedules the next
                        // one.
                        updatePlayerSlider();
                    }
                } catch (Exception e) {
                    LOG.error("Playback failed: %s", e);
                } finally {
                    // Runs after both a false return and an exception. The toast text depends on
                    // whether a storage migration is in progress.
                    if (!mStartPlaying) {
                        ToastUtil.longToast(MigrationAwareFileStorageManager.getInstance().isMigrationInProgress()
                                ? R.string.history_recording_cannot_play_migration
                                : R.string.history_recording_play_failed);
                        // Resets with progress cleared, so a failed start does not leave a stale
                        // saved position.
                        onStopPlayer(false);
                    }
                }
            } else {
                // A tap while this file is playing stops the player with true; disabling, deleting
                // and reaching the end all pass false.
                mRecordingPlayer.stop(true);
            }
        });

        // Returning true consumes the touch, so the bar cannot be dragged until playback has
        // started.
        mPlayerSeekBar.setOnTouchListener((v, event) -> !mStartPlaying);

        mPlayerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every change is stored, including the tick's own setProgress calls, so
                // mCurrentProgress always matches the bar.
                mCurrentProgress = progress;
                // Only user drags seek the player; ticks call setProgress themselves and must not
                // seek the player to their own estimate.
                if (mRecordingPlayer.isPlaying() && fromUser) {
                    mRecordingPlayer.seek(mCurrentProgress);
                }
                // Tick-driven changes update this text inside updatePlayerSlider instead.
                if (fromUser) {
                    mPlayBackTime.setText(DateTimeFormatter.formatDuration(context, mCurrentProgress / 1000));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        mMoreIcon.setOnClickListener(this::showMoreOptions);

        // Styled attributes are read only after the children exist, because init changes
        // mMoreIcon.
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.PlaybackControlsView);
        boolean hideMoreIcon = ta.getBoolean(R.styleable.PlaybackControlsView_hideMoreIcon, false);
        mMoreIcon.setVisibility(hideMoreIcon ? GONE : VISIBLE);
        ta.recycle();

        // Copies the view's initial enabled state onto the children.
        enableControls(isEnabled());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabling the view stops playback of this file and discards its position.
        if (!enabled && isPlaying()) {
            mRecordingPlayer.stop(false);
        }
        enableControls(enabled);
    }

    private void enableControls(boolean enabled) {
        mPlayButton.setClickable(enabled);
        mPlayButton.setEnabled(enabled);
        mMoreIcon.setClickable(enabled);
        mMoreIcon.setEnabled(enabled);
        mPlayerSeekBar.setEnabled(enabled);
    }

    private boolean isPlaying() {
        // The null checks let this run before setRecording; the file argument limits the answer to
        // this view's recording.
        return mRecording != null && mRecordingPlayer != null && mRecordingPlayer.isPlaying(mRecording);
    }

    public void setPlayerProgress() {
        // Restores the saved position for the current file, or 0 if it has none. A stored 4200
        // moves the bar to 4200 and passes 4 seconds to formatDuration.
        mCurrentProgress = mMap.containsKey(mRecording) ? mMap.get(mRecording) : 0;
        mPlayerSeekBar.setProgress(mCurrentProgress);
        mPlayBackTime.setText(DateTimeFormatter.formatDuration(mContext, mCurrentProgress / 1000));
    }

    private void showMoreOptions(View view) {
        final PopupMenu popup = new PopupMenu(getContext(), view);
        new cz.dorvezo.theme.MenuInflaterWrapper(getContext(), popup.getMenuInflater())
                .inflate(R.menu.recording_menu, popup.getMenu());
        MenuItem menuItem = popup.getMenu().findItem(R.id.protect_recording);
        if (menuItem != null) {
            // A protected recording offers to re-enable auto-delete instead, and loses its delete
            // item below.
            menuItem.setTitle(mOnMenuListener.isRecordingProtected() ? R.string.enable_auto_delete : R.string.prevent_auto_delete);
        }
        if (mOnMenuListener.isRecordingProtected()) {
            popup.getMenu().removeItem(R.id.delete_recording);
        }
        ViewUtil.API.applyFontToMenu(popup.getMenu(), true);
        popup.show();
        popup.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.delete_recording) {
                AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                        .setTitle(R.string.delete_recording)
                        .setMessage(R.string.history_recording_delete_message)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(R.string.delete, (dialog, which) -> {
                            // Stops the player before deleting whenever it is playing any file,
                            // not only this one.
                            if (mRecordingPlayer.isPlaying()) {
                                mRecordingPlayer.stop(false);
                            }
                            mOnMenuListener.onDeleteRecording();
                        }).create();
                ViewUtil.setDialogShowListener(alertDialog);
                alertDialog.show();

            } else if (item.getItemId() == R.id.share_recording) {
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                Uri uri = MigrationAwareFileStorageManager.getInstance().getUri(mRecording);
                intent.setType(MediaUtils.getMimeType(mRecording));
                intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Pre-fills the recipient with the last email address kept in GuiContext.
                intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{GuiContext.instance().lastEmailAddress.get()});

                // Read access to the URI is granted to each activity that can handle the send
                // intent, so whichever one is picked in the chooser can open the file.
                final List<ResolveInfo> resInfoList = AndroidUtil.getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    AndroidUtil.getContext().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                getContext().startActivity(Intent.createChooser(intent, getContext().getString(R.string.share_via)));
            } else if (item.getItemId() == R.id.protect_recording) {
                mOnMenuListener.onProtectionChange();
            }
            // Returning true marks every click as handled.
            return true;
        });
    }

    /**
     * The color is stored so that setPlayButtonColor can tint again after the play/pause icon is
     * swapped.
     */
    public void setControlsColor(int seekbarColor) {
        mSeekbarColor = seekbarColor;
        mMoreIcon.setImageResource(R.drawable.ic_more_black_24dp);
        // The icon is chosen from the current playing state before tinting, so a recolor
        // mid-playback keeps the pause icon.
        mPlayButton.setImageResource(isPlaying() ? R.drawable.ic_pause_circle_fill_48px : R.drawable.ic_play_circle_fill_48px);
        DrawableUtil.setDrawableColor(mMoreIcon.getDrawable(), seekbarColor);
        DrawableUtil.setDrawableColor(mPlayButton.getDrawable(), seekbarColor);
        DrawableUtil.setDrawableColor(mPlayerSeekBar.getProgressDrawable(), seekbarColor);
        DrawableUtil.setDrawableColor(mPlayerSeekBar.getThumb(), seekbarColor);
    }

    private void setPlayButtonColor() {
        // setImageResource installs a new drawable, so the stored color is applied again after
        // each swap.
        DrawableUtil.setDrawableColor(mPlayButton.getDrawable(), mSeekbarColor);
    }

    public void onStopPlayer(boolean retainProgress) {
        // Removes any pending tick, so the slider stops advancing.
        AndroidUtil.handler.removeCallbacks(mPlayerRunnable);
        mPlayButton.setImageResource(R.drawable.ic_play_circle_fill_48px);
        mStartPlaying = false;
        // When progress is not kept, the saved entry and the bar are cleared and the full duration
        // is shown again as remaining.
        if (!retainProgress) {
            mMap.remove(mRecording);
            mCurrentProgress = 0;
            mPlayerSeekBar.setProgress(0);
            mPlayBackTime.setText(DateTimeFormatter.formatDuration(mContext,0));
            mPlayBackgDuration.setText(DateTimeFormatter.formatDuration(mContext, mDuration / 1000));
        }
        // Cleared after its last use above; the next start reads the duration again.
        mDuration = 0;
        setPlayButtonColor();
    }

    /**
     * Held in a field so that postDelayed and removeCallbacks get the same Runnable instance.
     */
    Runnable mPlayerRunnable = this::updatePlayerSlider;

    /**
     * Each tick moves the position 200 ms and shows remaining time. For example, with duration
     * 1000 and position 800, the tick sets 1000, shows 0 remaining and, since 1000 >= 1000, stops
     * with progress cleared.
     */
    public void updatePlayerSlider() {
        mCurrentProgress += DELAY_IN_MILLIS;
        mMap.put(mRecording, mCurrentProgress);
        mPlayerSeekBar.setProgress(mCurrentProgress);
        mPlayBackTime.setText(DateTimeFormatter.formatDuration(mContext, mCurrentProgress / 1000));
        mPlayBackgDuration.setText(DateTimeFormatter.formatDuration(mContext, (mDuration - mCurrentProgress) / 1000));
        // Another tick is scheduled only while the shared player reports that it is playing.
        if (mRecordingPlayer.isPlaying()) {
            AndroidUtil.handler.postDelayed(mPlayerRunnable, DELAY_IN_MILLIS);
        }
        if (mCurrentProgress >= mDuration) {
            mRecordingPlayer.stop(false);
        }
    }

    @Override
    public void onStop(boolean retainProgress) {
        // The player's stop callback goes straight to onStopPlayer with its retain flag.
        onStopPlayer(retainProgress);
    }

    public void setOnMenuListener(OnMenuListener listener) {
        mOnMenuListener = listener;
    }

    public void setRecording(File recording) {
        setRecording(recording, true);
    }

    public void setRecording(File recording, boolean downloaded) {
        // Changing the file does not stop the player. Progress restarts at 0 until
        // setPlayerProgress loads any saved value.
        mRecording = recording;
        mDownloaded = downloaded;
        // mDuration is set from the return value, which is 0 unless the file has a URI and is
        // marked downloaded.
        mDuration = getRecordingDuration(mRecording, mDownloaded);
        MediaUtils.deleteTempFiles();
        mPlayerSeekBar.setMax(mDuration);
        mCurrentProgress = 0;
        mPlayBackgDuration.setText(DateTimeFormatter.formatDuration(mContext, mDuration / 1000));
        // Drops saved positions for files that no longer exist, so the static map does not keep
        // them.
        removeOrphanRecordings();
    }

    /**
     * Returns 0 without asking the player when the file has no URI or is not downloaded. Otherwise
     * the player's duration is used, with null treated as 0, and the result is also stored in
     * mDuration.
     */
    private int getRecordingDuration(File file, boolean downloaded) {
        Uri uri = MigrationAwareFileStorageManager.getInstance().getUri(file);
        if (uri == null || !downloaded) {
            return 0;
        }
        Integer duration = Instance.Playback.getDuration(uri);
        mDuration = CollectionUtil.coalesce(duration, 0);
        return mDuration;
    }

    public void setTextColor(int color) {
        mPlayBackTime.setTextColor(color);
        mPlayBackgDuration.setTextColor(color);
    }

    public void setViewColor(int color) {
        setTextColor(color);
        setControlsColor(color);
    }

    private void removeOrphanRecordings() {
        ArrayList<File> orphanList = new ArrayList<>();
        // Collects first and removes afterwards, because removing keys while iterating the key set
        // would throw ConcurrentModificationException.
        for (File file : mMap.keySet()) {
            if (!file.exists()) {
                orphanList.add(file);
            }
        }
        if (!orphanList.isEmpty()) {
            mMap.keySet().removeAll(orphanList);
        }
    }


    /**
     * Callbacks for the overflow menu. isRecordingProtected decides the protect title and whether
     * delete is offered.
     */
    public interface OnMenuListener {
        void onDeleteRecording();

        boolean isRecordingProtected();

        void onProtectionChange();
    }
}
