/*
 * Opens the camera once the preview texture exists and no camera is open. CameraPreview's texture
 * events drive opening and closing. The flash state from BaseCamera is reconciled with the
 * hardware on each open. Pictures are written from the JPEG callback's bytes. recordVideo
 * alternately starts and stops a MediaRecorder, which gets the camera unlocked and hands it back
 * locked on release. closeCamera first stops a running recording without reporting it.
 */
package cz.dorvezo.softphone.camera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import cz.dorvezo.ali.Log;

/**
 * Camera through the android.hardware.Camera API: preview on the CameraPreview texture, still
 * pictures as JPEG and video through MediaRecorder (a second recordVideo call stops it).
 */
@SuppressWarnings("deprecation")
public class CameraApi17 extends BaseCamera {

    private static final Log LOG = new Log(CameraApi17.class);

    /**
     * Null whenever no camera is open. The open and close paths and applyFlash test it.
     */
    private Camera mCamera;
    /**
     * The id chosen by the last open, which getCameraOrientation and the recording profile use.
     * Before the first open it is 0.
     */
    private int mCameraId;
    private boolean mFront;
    private SurfaceTexture mTexture;
    private MediaRecorder mRecorder;
    private File mVideoFile;

    public CameraApi17(CameraPreview cameraPreview, boolean front, FlashStateListener flashStateListener) {
        super(cameraPreview, flashStateListener);
        mFront = front;
    }

    @Override
    public void onTextureAvailable(SurfaceTexture texture, int width, int height) {
        mTexture = texture;
        openCamera();
    }

    @Override
    public void onTextureDestroyed() {
        closeCamera();
        mTexture = null;
    }

    private void openCamera() {
        // Waits for a texture, and does nothing while a camera is already open.
        if (mTexture == null || mCamera != null)
            return;
        mCameraId = findCamera(mFront);
        try {
            mCamera = Camera.open(mCameraId);
            mCamera.setPreviewTexture(mTexture);
            Camera.Parameters parameters = mCamera.getParameters();
            List<String> flashModes = parameters.getSupportedFlashModes();
            // Flash counts as supported only when FLASH_MODE_ON is offered.
            mFlashSupported = flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_ON);
            // NOT_SUPPORTED left by a camera without flash becomes OFF on a camera with flash. Any
            // other chosen state is kept.
            if (!mFlashSupported)
                mFlashState = FlashState.NOT_SUPPORTED;
            else if (mFlashState == FlashState.NOT_SUPPORTED)
                mFlashState = FlashState.OFF;
            applyFlash();
            // Turned back by the screen's rotation; a front preview is mirrored, so it turns the
            // other way.
            int rotation = 90 * mCameraView.getDisplay().getRotation();
            int orientation = getCameraOrientation();
            mCamera.setDisplayOrientation(mFront ? (720 - orientation - rotation) % 360
                    : (orientation - rotation + 360) % 360);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            LOG.error("cannot open camera " + mCameraId + ": " + e);
            closeCamera();
            onCaptureError(false);
        }
        // The listener hears the flash state after every attempt that gets past the first check,
        // whether the open succeeded or failed.
        if (mFlashStateListener != null)
            mFlashStateListener.onFlashStateChanged();
    }

    /**
     * Returns the first camera facing the requested way, or camera 0 when none does.
     */
    private static int findCamera(boolean front) {
        int facing = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing)
                return i;
        }
        return 0;
    }

    private void applyFlash() {
        if (mCamera == null || !mFlashSupported)
            return;
        Camera.Parameters parameters = mCamera.getParameters();
        // Every state other than ON and AUTO maps to off.
        switch (mFlashState) {
            case ON: parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON); break;
            case AUTO: parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO); break;
            default: parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF); break;
        }
        mCamera.setParameters(parameters);
    }

    @Override
    protected void takePicture(File mediaFile) {
        if (mCamera == null || mediaFile == null) {
            onCaptureError();
            return;
        }
        setMediaFile(mediaFile);
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setRotation(getOrientation());
        mCamera.setParameters(parameters);
        // Shutter callback, no raw callback, then the JPEG callback. try-with-resources closes the
        // file even when the write fails.
        mCamera.takePicture(this::playShutterSound, null, (data, camera) -> {
            try (FileOutputStream out = new FileOutputStream(mediaFile)) {
                out.write(data);
                onCaptureComplete(mediaFile, false);
            } catch (IOException e) {
                LOG.error("cannot write " + mediaFile + ": " + e);
                onCaptureError();
            }
        });
    }

    @Override
    protected void recordVideo(File mediaFile) {
        // While recording, a call stops the recording and reports the earlier file. The new
        // mediaFile is ignored.
        if (mIsRecording) {
            stopRecording(true);
            return;
        }
        if (mCamera == null || mediaFile == null) {
            onCaptureError();
            return;
        }
        setMediaFile(mediaFile);
        mVideoFile = mediaFile;
        try {
            // MediaRecorder can use the camera only while it is unlocked. releaseRecorder locks it
            // again.
            mCamera.unlock();
            mRecorder = new MediaRecorder();
            mRecorder.setCamera(mCamera);
            mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            // The steps follow the order MediaRecorder requires: camera, sources, profile, output
            // and hint, then prepare and start. mIsRecording is set only after start succeeds.
            mRecorder.setProfile(CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_HIGH));
            mRecorder.setOutputFile(mediaFile.getPath());
            mRecorder.setOrientationHint(getOrientation());
            mRecorder.prepare();
            mRecorder.start();
            mIsRecording = true;
            playStartVideoRecordingSound();
            onCaptureVideoStart();
        } catch (IOException | RuntimeException e) {
            LOG.error("cannot record video: " + e);
            // Also relocks the camera, so a failed start leaves the preview camera usable.
            releaseRecorder();
            onCaptureError();
        }
    }

    private void stopRecording(boolean report) {
        boolean recorded = true;
        try {
            // stop throws when no valid data was recorded, for example right after start. The file
            // is then reported as an error.
            mRecorder.stop();
        } catch (RuntimeException e) {
            recorded = false;
        }
        releaseRecorder();
        mIsRecording = false;
        playStopVideoRecordingSound();
        // closeCamera passes false, so stopping during a close reports neither a finished file nor
        // an error.
        if (report) {
            if (recorded)
                onCaptureComplete(mVideoFile, true);
            else
                onCaptureError();
        }
    }

    private void releaseRecorder() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
        if (mCamera != null) {
            try {
                // A failure to relock is ignored, so releasing the recorder does not throw.
                mCamera.lock();
            } catch (RuntimeException ignored) {
            }
        }
    }

    @Override
    protected void switchCamera() {
        // Closing first also stops any recording. The other camera opens only if a texture is
        // present.
        closeCamera();
        mFront = !mFront;
        openCamera();
    }

    @Override
    protected void setFlashState(FlashState state) {
        // The caller shows the new state itself (CameraActivity sets this before its flash button
        // can show anything); the listener hears only what opening a camera finds out.
        mFlashState = mFlashSupported || mCamera == null ? state : FlashState.NOT_SUPPORTED;
        applyFlash();
    }

    @Override
    protected boolean isFacingFront() {
        return mFront;
    }

    @Override
    public void closeCamera() {
        // The recording is stopped first because the recorder holds the unlocked camera.
        // releaseRecorder locks it back before the camera is released.
        if (mIsRecording)
            stopRecording(false);
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    protected void reopenCamera() {
        closeCamera();
        openCamera();
    }

    @Override
    protected int getCameraOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Reads the info for mCameraId, which is the last camera chosen.
        Camera.getCameraInfo(mCameraId, info);
        return info.orientation;
    }
}
