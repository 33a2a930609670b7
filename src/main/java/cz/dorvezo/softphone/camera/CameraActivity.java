/*
 * Full-screen capture screen that wires the capture, flash and switch buttons to a BaseCamera
 * chosen by platform level, and turns the camera's callbacks into UI updates and an activity
 * result. A tap takes a picture; when the intent asks for the video camera type, a long press
 * starts recording and lifting the finger stops it. A finished capture is either shown in
 * ShowMediaActivity for acceptance or returned at once as a file path and type. The camera index
 * and flash state survive recreation through the saved instance state, and the camera is closed on
 * pause and reopened on resume.
 */
package cz.dorvezo.softphone.camera;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.app.SoftphoneActivity;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.message.ShowMediaActivity;

import java.io.File;
import java.util.Date;

public class CameraActivity extends SoftphoneActivity implements View.OnTouchListener,
	BaseCamera.OnCaptureListener, BaseCamera.FlashStateListener
{
	//================================================================================
	// Class constants declarations
	//================================================================================
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
	public static final int REQUEST_CODE_PREVIEW = 100;
	public static final String EXTRA_RETAKE = "retake";
	private static final String EXTRA_CAMERA = "camera";
	private static final String EXTRA_FLASH = "flash";
	private static final int FLIPPING_DURATION = 200;
	public static final String EXTRA_FILE_PATH = "_file_path";
	public static final String EXTRA_FILE_TYPE = "_file_type";
	public static final String EXTRA_RESULT_PREVIEW_TITLE = "preview_result_title";
	public static final String EXTRA_SHOW_RESULT_PREVIEW = "show_preview";
	public static final String EXTRA_CAMERA_TYPE = "_camera_type";
	public static final int CAMERA_TYPE_STILL = 3;
	public static final int CAMERA_TYPE_VIDEO = 4;

	/**
	 * Used for every capture when the camera type is not video, so each such capture targets the
	 * same path.
	 */
	private static final String IMAGE_FILE_NAME_DEFAULT = "camera.jpg";

	//================================================================================
	// Capture state
	//================================================================================
	enum CaptureState
	{
		Image,
		Video,
		None
	}

	//================================================================================
	// Class variables declarations
	//================================================================================
	private BaseCamera mCamera;
	private CameraPreview mCameraPreview;
	private View mCaptureButton;
	private ImageView mCaptureView;
	private ImageSwitcher mFlashView;
	private ImageView mSwitchCameraView;
	private View mOverlayView;
	/**
	 * Set while a capture is in flight, so repeated taps or long presses are ignored until
	 * onCaptureCompleted or onCaptureError clears it.
	 */
	private boolean mIsCapturing;
	/**
	 * Active camera index, 0 for rear and 1 for front. It selects the icon in
	 * mCameraSwitchDrawables, is passed to the camera as "front" when above 0, and picks which
	 * flip pair runs.
	 */
	private int mCurrentIndex;
	private Chronometer mRecordingTime;
	private ImageView mRecordIconView;
	private View mRecordingContainer;
	private String mPreviewResultTitle;

	private Drawable mNormalDrawable;
	private Drawable mPressedDrawable;

	/**
	 * Records which capture the current press started, so that onTouch stops a recording on
	 * release and then resets the state to None.
	 */
	private CaptureState mCaptureState = CaptureState.None;
	// By default it's rear camera
	private Drawable[] mCameraSwitchDrawables = {AndroidUtil.getDrawable(R.drawable
		.ic_camera_rear_48dp), AndroidUtil.getDrawable(R.drawable.ic_camera_front_48dp)};

	/**
	 * Two-stage flip of the switch icon: stages 0 then 1 when moving from rear to front, and
	 * stages 2 then 3 when moving back. The listener chains the second stage.
	 */
	private Animator[] mFlipping = {
		AnimatorInflater.loadAnimator(AndroidUtil.getContext(), R.animator.flip1),
		AnimatorInflater.loadAnimator(AndroidUtil.getContext(), R.animator.flip2),
		AnimatorInflater.loadAnimator(AndroidUtil.getContext(), R.animator.flip3),
		AnimatorInflater.loadAnimator(AndroidUtil.getContext(), R.animator.flip4)
	};

	private Animator.AnimatorListener mAnimatorListener = new Animator.AnimatorListener()
	{
		@Override
		public void onAnimationStart(Animator animation) {}

		@Override
		public void onAnimationEnd(Animator animation)
		{
			// Only a first stage ending does work: it toggles the index, starts the matching
			// second stage and shows the new icon, so the image changes mid-flip. Example: index
			// 0, flip 0 ends, the index becomes 1, and flip 1 starts with the front icon.
			if (animation == mFlipping[0] || animation == mFlipping[2])
			{
				mCurrentIndex = mCurrentIndex == 0 ? 1 : 0;
				mFlipping[mCurrentIndex == 1 ? 1 : 3].start();
				mSwitchCameraView.setImageDrawable(mCameraSwitchDrawables[mCurrentIndex]);
				mSwitchCameraView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onAnimationCancel(Animator animation) {}

		@Override
		public void onAnimationRepeat(Animator animation) {}
	};

	private boolean mShouldShowResultPreview;
	private boolean mPaused;

	//================================================================================
	// Overrided methods
	//================================================================================
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The title must be removed before setContentView, because Android rejects window feature
		// requests after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.camera_screen);
		mShouldShowResultPreview =
			getIntent().getBooleanExtra(EXTRA_SHOW_RESULT_PREVIEW, true);
		mPreviewResultTitle = getIntent().getStringExtra(EXTRA_RESULT_PREVIEW_TITLE);
		mCaptureButton = findViewById(R.id.btn_capture);
		mCaptureView = (ImageView)findViewById(R.id.capture_view);
		mSwitchCameraView = (ImageView)findViewById(R.id.camera_switch);
		mFlashView = (ImageSwitcher)findViewById(R.id.btn_flash);
		mRecordIconView = (ImageView)findViewById(R.id.recording_icon);
		mRecordingContainer = findViewById(R.id.recording_container);
		mRecordingTime = (Chronometer)findViewById(R.id.recording_time);
		mCameraPreview = (CameraPreview)findViewById(R.id.camera_preview);
		mOverlayView = findViewById(R.id.camera_overlay);
		Drawable recordingDrawable = AndroidUtil.getDrawable(R.drawable
			.ic_cam_click).mutate();
		DrawableCompat.setTint(recordingDrawable, AndroidUtil.getColor(R.color
			.capture_pressed_color));
		mRecordIconView.setImageDrawable(
			recordingDrawable);
		// Restores the index saved by onSaveInstanceState, with 0 (rear) on a fresh start.
		mCurrentIndex = savedInstanceState == null ? 0 : savedInstanceState.getInt
			(EXTRA_CAMERA, 0);
		mSwitchCameraView.setImageDrawable(mCameraSwitchDrawables[mCurrentIndex]);
		// Lollipop and later use CameraApi21 and older releases use CameraApi17. Both get the
		// preview, whether to open the front camera, and this activity.
		mCamera = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
			new CameraApi21(mCameraPreview, mCurrentIndex > 0, this) :
			new CameraApi17(mCameraPreview, mCurrentIndex > 0, this);
		// After registration, the flash state is reapplied: a saved state arrives as an enum
		// ordinal, matching what onSaveInstanceState writes, and otherwise the camera's own
		// current state is set again.
		mCamera.setOnCaptureListener(this);
		// If we didn't saved any flash state use default from mCamera
		mCamera.setFlashState(savedInstanceState == null ?
			mCamera.getFlashState() :
			BaseCamera.FlashState.values()[savedInstanceState.getInt
				(EXTRA_FLASH, mCamera.getFlashState().ordinal())]);
		// The switcher builds its views through getImageView and animates between them whenever
		// setFlashView changes the icon.
		mFlashView.setFactory(this::getImageView);
		mFlashView.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.in));
		mFlashView.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.out));
		mFlashView.setOnClickListener(view -> handleNextFlash());

		// The normal and pressed icons are separate mutated copies, so tinting the pressed one
		// leaves the normal copy untinted.
		mNormalDrawable = AndroidUtil.getDrawable(R.drawable
			.ic_cam_click).mutate();

		mPressedDrawable = AndroidUtil.getDrawable(R.drawable
			.ic_cam_click).mutate();
		DrawableCompat.setTint(mPressedDrawable, AndroidUtil.getColor(R.color
			.capture_pressed_color));

		mCaptureView.setImageDrawable(DrawableUtil.getStateListDrawable(mPressedDrawable,
			mNormalDrawable));

		mCaptureButton.setBackground(AndroidUtil.getDrawable(R.drawable.ic_cam_click_bg));
		mCaptureButton.setOnClickListener(view -> captureImage());

		// The long press is wired only for the video camera type, so a still-only screen never
		// starts recording.
		if (getIntent().getIntExtra(EXTRA_CAMERA_TYPE, CAMERA_TYPE_STILL) ==
			CAMERA_TYPE_VIDEO)
		{
			mCaptureButton.setOnLongClickListener(view -> captureVideo());
		}

		// The touch listener drives the pressed look and stops recording on release. It returns
		// false, so the click and long-click handlers still run.
		mCaptureButton.setOnTouchListener(this);
		for (Animator flip : mFlipping)
		{
			flip.setTarget(mSwitchCameraView);
			flip.setDuration(FLIPPING_DURATION);
			flip.addListener(mAnimatorListener);
		}

		mSwitchCameraView.setOnClickListener(view -> onSwitchCameraClicked());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (mCamera != null)
		{
			outState.putInt(EXTRA_CAMERA, mCurrentIndex);
			outState.putInt(EXTRA_FLASH, mCamera.getFlashState().ordinal());
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		switch (event.getAction())
		{
			// Pressing hides the flash and switch buttons; onCaptureError shows them again.
			case MotionEvent.ACTION_DOWN:
				animateView(v, R.anim.zoom_out);
				mFlashView.setVisibility(View.GONE);
				mSwitchCameraView.setVisibility(View.GONE);
				mCaptureView.setImageDrawable(mPressedDrawable);
				break;

			case MotionEvent.ACTION_UP:
				animateView(v, R.anim.zoom_in);
				mCaptureView.setImageDrawable(mNormalDrawable);
				// If recording stop
				if (mCaptureState == CaptureState.Video)
				{
					// The state is checked before it is reset to None, so only a press that
					// started a video sends the null-file call to recordVideo.
					mCamera.recordVideo(null);
				}
				mCaptureState = CaptureState.None;
				break;
		}
		return false;
	}

	@Override
	public void onCaptureCompleted(File file, boolean videoRecorded)
	{
		// For a video, the timer and banner started in onCaptureVideoStart are stopped and hidden.
		if (videoRecorded)
		{
			mRecordingTime.stop();
			mRecordingContainer.setVisibility(View.GONE);
		}
		mIsCapturing = false;
		// When the preview is enabled (the default if the extra is absent), the file goes to
		// ShowMediaActivity. Otherwise the path and type become the result and the screen closes.
		if (mShouldShowResultPreview)
		{
			showCaptureResultPreview(file, videoRecorded);
		}
		else
		{
			Intent captureResult =
				createResultIntent(file.getAbsolutePath(), videoRecorded);
			setResult(Activity.RESULT_OK, captureResult);
			finish();
		}
	}

	@Override
	public void onCaptureError(boolean isMessageShown)
	{
		mCaptureState = CaptureState.None;
		mIsCapturing = false;
		mCaptureButton.setOnTouchListener(this);
		mRecordingTime.stop();
		AndroidUtil.handler.post(() ->
		{
			mFlashView.setVisibility(View.VISIBLE);
			mSwitchCameraView.setVisibility(View.VISIBLE);
			mRecordingContainer.setVisibility(View.GONE);
		});
		// When a message was shown the screen closes; otherwise it stays open for another attempt.
		if (isMessageShown)
		{
			finish();
		}
	}

	@Override
	public void onCaptureVideoStart()
	{
		mRecordingContainer.setVisibility(View.VISIBLE);
		// The base is the current elapsed real time, so the chronometer counts from zero.
		mRecordingTime.setBase(SystemClock.elapsedRealtime());
		mRecordingTime.start();
	}

	//================================================================================
	// Class methods declaration
	//================================================================================
	private ImageView getImageView()
	{
		ImageView imageView = new ImageView(getBaseContext());
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setLayoutParams(new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT));
		return imageView;
	}

	private void captureImage()
	{
		if (mIsCapturing)
		{
			return;
		}
		mIsCapturing = true;
		mCaptureState = CaptureState.Image;
		mCamera.takePicture(getOutputMediaFile(MEDIA_TYPE_IMAGE));
	}

	private boolean captureVideo()
	{
		// Returns true even when the press is ignored, which marks the long press as consumed.
		if (mIsCapturing)
		{
			return true;
		}
		mIsCapturing = true;
		mCaptureState = CaptureState.Video;
		mCamera.recordVideo(getOutputMediaFile(MEDIA_TYPE_VIDEO));
		return true;
	}

	private void animateView(View v, int animation)
	{
		Animation a = AnimationUtils.loadAnimation(CameraActivity.this, animation);
		v.bringToFront();
		// Fill-after keeps the final scale until the next animation replaces it, so the zoomed-out
		// look lasts while the finger is down.
		a.setFillAfter(true);
		v.startAnimation(a);
	}

	private void handleNextFlash()
	{
		BaseCamera.FlashState nextState = mCamera.getNextFlashState();
		// Show the next image that user will click to change the state
		setFlashView(nextState);
		// Set the new flash state
		mCamera.setFlashState(nextState);
	}

	private void setFlashView(BaseCamera.FlashState state)
	{
		// NOT_SUPPORTED hides the flash button entirely. Any other state shows it with the
		// matching icon, with OFF as the fallback.
		if (state == BaseCamera.FlashState.NOT_SUPPORTED)
		{
			mFlashView.setVisibility(View.GONE);
		}
		else
		{
			mFlashView.setVisibility(View.VISIBLE);
			switch (state)
			{
				case ON:
					mFlashView.setImageDrawable(AndroidUtil.getDrawable(
						R.drawable.ic_flash_on));
					break;
				case AUTO:
					mFlashView.setImageDrawable(AndroidUtil.getDrawable(
						R.drawable.ic_flash_auto));
					break;
				case NOT_SUPPORTED:
				case OFF:
				default:
					mFlashView.setImageDrawable(AndroidUtil.getDrawable(
						R.drawable.ic_flash_off));
					break;
			}
		}
	}

	// Called when user clicks on switch camera button
	private void onSwitchCameraClicked()
	{
		// The overlay covers the preview during the switch. The flip that starts depends on the
		// index: index 0 runs flip 0, and index 1 runs flip 2.
		mOverlayView.setVisibility(View.VISIBLE);
		mFlipping[mCurrentIndex == 0 ? 0 : 2].start();
		mCamera.switchCamera();
		// Hide the dummy overlay after 800ms
		AndroidUtil.handler.postDelayed(() ->
		{
			mOverlayView.setVisibility(View.GONE);
		}, 800);
	}

	private File getOutputMediaFile(int type)
	{
		// Only the video camera type gets a dated, type-specific name in an app-named folder under
		// DCIM. The still type always uses IMAGE_FILE_NAME_DEFAULT in the external storage root,
		// whatever type is requested.
		if (getIntent().getIntExtra(EXTRA_CAMERA_TYPE, CAMERA_TYPE_STILL) ==
			CAMERA_TYPE_VIDEO)
		{
			File mediaStorageDir = new File(new File(Environment
				.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM), getString(R
				.string.app_name));

			CharSequence formattedDate =
				DateFormat.format(AndroidUtil.getString(R.string
						.media_file_name_formate),
					new Date());

			mediaStorageDir.mkdirs();

			if (type == MEDIA_TYPE_IMAGE)
			{
				return new File(mediaStorageDir, getString(R.string.captured_image_name,
					formattedDate));
			}
			else if (type == MEDIA_TYPE_VIDEO)
			{
				return new File(mediaStorageDir, getString(R.string.captured_video_name,
					formattedDate));
			}
			else
			{
				return null;
			}
		}
		else
		{
			return new File(Environment.getExternalStorageDirectory(),
				IMAGE_FILE_NAME_DEFAULT);
		}
	}

	@Override
	public void onFlashStateChanged()
	{
		setFlashView(mCamera.getFlashState());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			// RESULT_OK passes the preview's data through as this screen's result. Any other
			// result reopens the camera only if the data carries EXTRA_RETAKE as true and a camera
			// exists; otherwise the screen closes.
			case REQUEST_CODE_PREVIEW:
				// In case user accepts media we should pass this
				if (resultCode == Activity.RESULT_OK)
				{
					setResult(RESULT_OK, data);
					finish();
				}
				else
				{
					// Clearing mPaused keeps onResume from reopening the camera a second time
					// after a retake.
					mPaused = false;
					mSwitchCameraView.setVisibility(View.VISIBLE);
					// We need to reopen it, if user wants to retake
					boolean canRetake = data != null && data.getBooleanExtra(EXTRA_RETAKE,
						false);
					if (canRetake && mCamera != null)
					{
						mCamera.reopenCamera();
					}
					else
					{
						finish();
					}
				}
				break;
		}
	}

	/**
	 * The file path goes under EXTRA_FILE_PATH, and a boolean that is true for video goes under
	 * EXTRA_FILE_TYPE.
	 */
	public static Intent createResultIntent(String path, boolean isVideo)
	{
		Intent result = new Intent();
		result.putExtra(EXTRA_FILE_PATH, path);
		result.putExtra(EXTRA_FILE_TYPE, isVideo);
		return result;
	}

	public void showCaptureResultPreview(File previewFile, boolean videoRecorded)
	{
		Intent intent = new Intent(this, ShowMediaActivity.class);
		intent.setData(Uri.fromFile(previewFile));
		// The preview opens in view mode 1, with media type 1 for a video and 2 for an image. Its
		// answer returns to onActivityResult under REQUEST_CODE_PREVIEW.
		intent.putExtra("extra_view_mode", 1);
		intent.putExtra("media_type", videoRecorded ? 1 : 2);
		intent.putExtra("extra_title", mPreviewResultTitle);
		startActivityForResult(intent, REQUEST_CODE_PREVIEW);
	}

	@Override
	protected void onResume()
	{
		// Reopening needs both a prior pause and a ready preview surface. On the first resume
		// mPaused is false, so nothing is reopened here.
		super.onResume();
		// If this activity gets paused ensure that we reopen camera if it already was open
		if (mPaused && mCameraPreview.isAvailable())
			mCamera.reopenCamera();
		mPaused = false;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The flag is set before closing so that the next onResume knows to reopen.
		mPaused = true;
		// We need to close camera on pause
		if (mCamera != null)
			mCamera.closeCamera();
	}
}
