// Device stand-in for android.hardware.Camera (the camera hardware): Robolectric's ShadowCamera keeps the
// cameras, their parameters and the preview state; this adds what only a device gives, the picture itself.
// takePicture sounds the shutter and then hands the JPEG callback a real JPEG of the picture size that the
// parameters name (a plain grey frame, made with Bitmap.compress), on the main looper as the device does.
package cz.dorvezo.stubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Map;

@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {
    @RealObject private Camera camera;

    /** The device's cameras and the parameters they keep between opens go with the device. */
    @Resetter
    public static void reset() {
        clearCameraInfo();
        Map<?, ?> parameters = ReflectionHelpers.getStaticField(ShadowCamera.class, "cameraParameters");
        parameters.clear();
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        Camera.Size size = getParameters().getPictureSize();
        Bitmap frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GRAY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        byte[] picture = out.toByteArray();
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            if (shutter != null)
                shutter.onShutter();
            if (raw != null)
                raw.onPictureTaken(null, camera);
            if (jpeg != null)
                jpeg.onPictureTaken(picture, camera);
        });
    }
}
