/*
 * Shared base for camera back ends. It tracks the device's coarse rotation through an orientation
 * sensor listener, holds the flash state, capture listener and target file, and plays capture
 * sounds. Subclasses carry out capture, camera switching and flash control through the abstract
 * methods, then report back through onCaptureComplete, onCaptureVideoStart and onCaptureError,
 * which forward to the listener if one is set. getOrientation combines the subclass's camera
 * orientation with the tracked rotation index to give a capture rotation in degrees.
 */
package cz.dorvezo.softphone.camera;

import android.content.Context;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaActionSound;
import android.view.OrientationEventListener;

import cz.dorvezo.ali.AndroidUtil;

import java.io.File;

public abstract class BaseCamera implements CameraPreview.OnTextureStateListener
{

	public interface OnCaptureListener
	{
		void onCaptureCompleted(File file, boolean videoRecorded);
		void onCaptureVideoStart();
		void onCaptureError(boolean messageShown);
	}

	public enum FlashState
	{
		NOT_SUPPORTED,
		AUTO,
		ON,
		OFF
	}

	public interface FlashStateListener
	{
		void onFlashStateChanged();
	}

	protected CameraPreview mCameraView;
	private OnCaptureListener mOnCaptureListener;
	protected FlashStateListener mFlashStateListener;
	private File mMediaFile;
	private MediaActionSound mMediaActionSound;
	protected FlashState mFlashState = FlashState.OFF;
	protected boolean mFlashSupported;
	protected boolean mIsRecording;
	public static final int ORIENTATION_0 = 0;
	public static final int ORIENTATION_90 = 90;
	public static final int ORIENTATION_180 = 180;
	public static final int ORIENTATION_270 = 270;
	public static final int ORIENTATION_360 = 360;
	// Default
	private int mCurrentRotation = 1;
	/**
	 * Buckets the sensor angle into the rotation index that getOrientation reads: below 45 or from
	 * 315 gives 1, 45 to 134 gives 2, 135 to 224 gives 3, and 225 to 314 gives 0.
	 * OrientationEventListener.ORIENTATION_UNKNOWN (-1), reported when the device lies flat, falls
	 * into the first branch and yields index 1.
	 */
	OrientationEventListener mOrientationEventListener = new OrientationEventListener(AndroidUtil.getContext(),
		SensorManager.SENSOR_DELAY_NORMAL)
	{
		@Override
		public void onOrientationChanged(int orientation)
		{
			if ((orientation < 45) || (orientation >= 315))
			{
				mCurrentRotation = 1;
			}
			else if ((orientation >= 45) && (orientation < 135))
			{
				mCurrentRotation = 2;
			}
			else if ((orientation >= 135) && (orientation < 225))
			{
				mCurrentRotation = 3;
			}
			else if ((orientation >= 225) && (orientation < 315))
			{
				mCurrentRotation = 0;
			}
		}
	};

	/**
	 * Registers this instance as the preview's texture state listener and starts orientation
	 * tracking at once, so the rotation index is updated from construction on.
	 */
	public BaseCamera(CameraPreview cameraPreview, FlashStateListener flashStateListener)
	{
		mCameraView = cameraPreview;
		mFlashStateListener = flashStateListener;
		mCameraView.setOnTextureStateListener(this);
		mOrientationEventListener.enable();
	}

	// abstract
	protected abstract void takePicture(File mediaFile);

	protected abstract void recordVideo(File mediaFile);

	protected abstract void switchCamera();

	protected abstract void setFlashState(FlashState state);

	protected abstract boolean isFacingFront();

	public abstract void closeCamera();

	protected abstract void reopenCamera();

	protected abstract int getCameraOrientation();

	// public
	public FlashState getFlashState()
	{
		return mFlashState;
	}

	public void setOnCaptureListener(OnCaptureListener mOnCaptureListener)
	{
		this.mOnCaptureListener = mOnCaptureListener;
	}

	public void setFlashStateListener(FlashStateListener flashStateListener)
	{
		this.mFlashStateListener = flashStateListener;
	}

	public File getMediaFile()
	{
		return mMediaFile;
	}

	public void setMediaFile(File mediaFile)
	{
		this.mMediaFile = mediaFile;
	}

	public int getCurrentRotation()
	{
		return mCurrentRotation;
	}

	// protected
	protected void playShutterSound()
	{
		playSound(MediaActionSound.SHUTTER_CLICK);
	}

	protected void playStartVideoRecordingSound()
	{
		playSound(MediaActionSound.START_VIDEO_RECORDING);
	}

	protected void playStopVideoRecordingSound()
	{
		playSound(MediaActionSound.STOP_VIDEO_RECORDING);
	}

	/**
	 * This can be used to play different video/image capture sounds
	 */
	private void playSound(int soundType)
	{
		final AudioManager audioManager =
			(AudioManager)AndroidUtil.getSystemService(Context.AUDIO_SERVICE);
		// Sounds play only in normal ringer mode; silent, vibrate and any other mode stay quiet.
		switch (audioManager.getRingerMode())
		{
			case AudioManager.RINGER_MODE_NORMAL:
				// The MediaActionSound is created on first use and reused for every later sound.
				if (mMediaActionSound == null)
					mMediaActionSound = new MediaActionSound();
				mMediaActionSound.play(soundType);
				break;

			case AudioManager.RINGER_MODE_SILENT:
			case AudioManager.RINGER_MODE_VIBRATE:
			default:
				break;
		}
	}

	/**
	 * Cycles OFF to ON to AUTO and back to OFF, and NOT_SUPPORTED also yields OFF. The value is
	 * only computed here, so the caller must pass it to setFlashState.
	 */
	protected FlashState getNextFlashState()
	{
		switch (mFlashState)
		{
			case ON:
				return FlashState.AUTO;
			case OFF:
				return FlashState.ON;
			case AUTO:
				return FlashState.OFF;
			case NOT_SUPPORTED:
			default:
				return FlashState.OFF;
		}
	}

	protected void onCaptureComplete(File file, boolean videoRecorded)
	{
		if (mOnCaptureListener != null)
			mOnCaptureListener.onCaptureCompleted(file, videoRecorded);
	}

	protected void onCaptureVideoStart()
	{
		if (mOnCaptureListener != null)
			mOnCaptureListener.onCaptureVideoStart();
	}

	/**
	 * Defaults to telling the listener that a message was already shown.
	 */
	protected void onCaptureError()
	{
		onCaptureError(true);
	}

	protected void onCaptureError(boolean isMessageShown)
	{
		if (mOnCaptureListener != null)
			mOnCaptureListener.onCaptureError(isMessageShown);
	}

	/**
	 * Adds the device rotation to the camera orientation. The quarter turn added depends on
	 * the facing. Example with a camera orientation of 90 and index 2: back gives 90+90=180, front
	 * gives 90+270=360%360=0. With index 0 and a back camera: 90+270=360%360=0.
	 */
	protected int getOrientation()
	{
		int orientation = getCameraOrientation();

		switch (mCurrentRotation)
		{
			// Index 1 adds a full turn, so modulo 360 the camera orientation comes back unchanged,
			// e.g. 270 gives 630 % 360 = 270.
			case 1:
				orientation += ORIENTATION_360;
				return orientation % ORIENTATION_360;
			case 2:
				orientation += (isFacingFront() ? ORIENTATION_270 : ORIENTATION_90);
				return orientation % ORIENTATION_360;
			case 3:
				orientation += ORIENTATION_180;
				return orientation % ORIENTATION_360;
			default:
				orientation += isFacingFront() ? ORIENTATION_90 : ORIENTATION_270;
				return orientation % ORIENTATION_360;
		}
	}
}
