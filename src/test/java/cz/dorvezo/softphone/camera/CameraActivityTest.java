/*
 * Tests the camera screen on a simulated device with two cameras, registered before each test. The
 * preview surface is handed over by hand, because Robolectric draws no hardware layer. open()
 * builds the activity from an intent carrying the camera type and the preview flag, delivers the
 * surface and drains the looper, so the camera is open and configured before any tap. Tests reach
 * into the activity's camera holder by reflection to read the preview orientation, and reopen
 * camera 0 to read the flash mode. Results come back in the activity's result intent as a file
 * path plus a flag that tells video from photo.
 */
package cz.dorvezo.softphone.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import cz.dorvezo.gui.softphone.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    @Before
    public void device() {
        // Registered before each test so that any activity opened finds both cameras.
        cameras();
    }

    /** The device: a back camera and a front one, and the back camera's video profile. */
    public static void cameras() {
        // Camera 0 faces back with sensor orientation 90, camera 1 faces front with 270; the
        // preview-turn checks rest on these two values.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        // Registers for camera 0 a high-quality profile with H.264 video in an MPEG-4 container,
        // so a lookup for recording finds one.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                4000000, 30, 1280, 720, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
    }

    /** Opens the camera as its callers do, once the screen shows its preview surface. */
    static CameraActivity open(int cameraType, boolean showPreview) {
        return open(new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class)
                .putExtra(CameraActivity.EXTRA_CAMERA_TYPE, cameraType)
                .putExtra(CameraActivity.EXTRA_SHOW_RESULT_PREVIEW, showPreview));
    }

    public static CameraActivity open(Intent intent) {
        // setup() runs the activity through create, start and resume.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        // The display hands the preview its surface (Robolectric draws no hardware layer).
        CameraPreview preview = camera.findViewById(R.id.camera_preview);
        // Hands over a surface of portrait size 1080×1920, as the display would once the view is
        // attached.
        preview.onSurfaceTextureAvailable(new SurfaceTexture(false), 1080, 1920);
        ShadowLooper.idleMainLooper();
        return camera;
    }

    public static void tap(Activity activity, int id) {
        // Clicks the view with that id and drains the looper so the activity's reaction has run.
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aTapOnTheFrontCameraReturnsThePhotosFile() {
        CameraActivity camera = open(CameraActivity.CAMERA_TYPE_STILL, false);
        tap(camera, R.id.camera_switch);
        // One switch from the default back camera opens camera 1, the front one.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        tap(camera, R.id.btn_capture);

        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        Intent result = shadowOf(camera).getResultIntent();
        File photo = new File(Environment.getExternalStorageDirectory(), "camera.jpg");
        // The photo goes to camera.jpg under external storage, and EXTRA_FILE_TYPE false marks it
        // as a still, not a video.
        assertEquals(photo.getAbsolutePath(), result.getStringExtra(CameraActivity.EXTRA_FILE_PATH));
        assertFalse(result.getBooleanExtra(CameraActivity.EXTRA_FILE_TYPE, true));
        Bitmap picture = BitmapFactory.decodeFile(photo.getPath());
        // The saved file decodes as a 1280×960 image, so real image data was written.
        assertEquals(1280, picture.getWidth());
        assertEquals(960, picture.getHeight());
    }

    /** The turn that the open camera gives its preview. */
    private static int previewTurn(CameraActivity activity) {
        // Reads the activity's private mCamera holder and then the holder's own mCamera, the
        // framework Camera; renaming either field breaks this helper.
        Object camera = ReflectionHelpers.getField(activity, "mCamera");
        return shadowOf((Camera) ReflectionHelpers.getField(camera, "mCamera")).getDisplayOrientation();
    }

    @Test
    public void thePreviewIsTurnedByTheScreensRotationAndMirroredInFront() {
        CameraActivity camera = open(CameraActivity.CAMERA_TYPE_STILL, false);
        // The expected turns fit the usual rule: back sensor 90 minus screen 0 gives 90, and front
        // sensor 270 plus 0 gives 270, mirrored to 360 − 270 = 90.
        assertEquals(90, previewTurn(camera));
        tap(camera, R.id.camera_switch);
        assertEquals(90, previewTurn(camera));

        // With the screen turned 90 degrees, switching reopens a camera and recomputes the turn:
        // back 90 − 90 = 0, front (270 + 90) mod 360 = 0 mirrored to 0, so 0 is expected either
        // way.
        shadowOf(camera.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        tap(camera, R.id.camera_switch);
        assertEquals(0, previewTurn(camera));
    }

    /** The flash mode that the back camera was given. */
    private static String flashMode() {
        return Camera.open(0).getParameters().getFlashMode();
    }

    @Test
    public void theFlashButtonCyclesOffOnAuto() {
        CameraActivity camera = open(CameraActivity.CAMERA_TYPE_STILL, false);
        // The flash starts off, each tap moves it off → on → auto → off, and the button stays
        // visible.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());

        tap(camera, R.id.btn_flash);
        assertEquals(Camera.Parameters.FLASH_MODE_ON, flashMode());
        tap(camera, R.id.btn_flash);
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, flashMode());
        tap(camera, R.id.btn_flash);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.btn_flash).getVisibility());
    }

    @Test
    public void aLongPressRecordsAVideoOnlyInVideoMode() throws Exception {
        CameraActivity still = open(CameraActivity.CAMERA_TYPE_STILL, false);
        // In still mode a long press is not consumed: it returns false and the screen stays open.
        assertFalse(still.findViewById(R.id.btn_capture).performLongClick());
        assertFalse(still.isFinishing());

        CameraActivity video = open(CameraActivity.CAMERA_TYPE_VIDEO, false);
        View button = video.findViewById(R.id.btn_capture);
        assertTrue(button.performLongClick());
        assertEquals(View.VISIBLE, video.findViewById(R.id.recording_container).getVisibility());
        // Lifting the finger ends the recording the long press started, and the looper run lets
        // the activity deliver its result.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        ShadowLooper.idleMainLooper();

        assertEquals(Activity.RESULT_OK, shadowOf(video).getResultCode());
        Intent result = shadowOf(video).getResultIntent();
        assertTrue(result.getBooleanExtra(CameraActivity.EXTRA_FILE_TYPE, false));
        File clip = new File(result.getStringExtra(CameraActivity.EXTRA_FILE_PATH));
        // The clip lands in the app's folder under DCIM, and its name starts with VID_.
        assertEquals(new File(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM),
                "Groundwire"), clip.getParentFile());
        assertTrue(clip.getName().startsWith("VID_"));
        // An MP4 file starts with an ftyp box whose type sits in bytes 4 to 7, after the box size,
        // so this checks that a real video was written.
        assertEquals("ftyp", new String(Files.readAllBytes(clip.toPath()), 4, 4, StandardCharsets.US_ASCII));
    }
}
