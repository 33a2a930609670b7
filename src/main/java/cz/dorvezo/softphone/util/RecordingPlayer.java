/*
 * Application service that plays a recording file through the shared playback instance and reports
 * when it stops to one listener. start first stops any current playback, which tells the previous
 * listener the stop was requested, and then remembers the file and the new listener. stop notifies
 * the listener before stopping and then clears it. Seek, duration and position act only while
 * playback runs and otherwise return 0 or do nothing.
 */
package cz.dorvezo.softphone.util;

import android.net.Uri;

import cz.dorvezo.app.Application;
import cz.dorvezo.filestorage.MigrationAwareFileStorageManager;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.internal.ServiceManager;

import java.io.File;

public class RecordingPlayer extends ServiceManager.RuntimeService<Application.Service> implements Application.Service {

    public interface OnStop {
        void onStop(boolean requested);
    }

    private File mFile;
    private OnStop mOnStopListener;

    @Override
    public void onServiceStopped() {
        if (Application.isRunning()) {
            stopRecording();
        }
    }

    @Override
    public void onServiceCreated() {
    }

    /**
     * Refuses while a storage migration runs. mFile is set before playback starts, so it names the
     * last requested file even when start returns false.
     */
    public boolean start(File file, OnStop listener) {
        if (MigrationAwareFileStorageManager.getInstance().isMigrationInProgress()) {
            return false;
        }
        mFile = file;
        Uri uri = MigrationAwareFileStorageManager.getInstance().getUri(file);
        stop(true);
        if (uri != null && Instance.Playback.start(uri)) {
            mOnStopListener = listener;
            return true;
        }
        return false;
    }

    public void stop(boolean requested) {
        if (mOnStopListener != null) {
            mOnStopListener.onStop(requested);
        }
        Instance.Playback.stop();
        mOnStopListener = null;
    }

    public void seek(int position) {
        if (isPlaying()) {
            Instance.Playback.seek(position);
        }
    }

    public int getDuration() {
        return isPlaying() ? Instance.Playback.getDuration() : 0;
    }

    public int getPosition() {
        return isPlaying() ? Instance.Playback.getPosition() : 0;
    }

    public boolean isPlaying() {
        return Instance.Playback.isPlaying();
    }

    public void stopRecording() {
        if (isPlaying()) {
            stop(true);
        }
    }

    public boolean isPlaying(File file) {
        return file.equals(mFile) && isPlaying();
    }

    public File getFile() {
        return mFile;
    }
}
