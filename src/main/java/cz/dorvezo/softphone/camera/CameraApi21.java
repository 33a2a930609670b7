package cz.dorvezo.softphone.camera;

/**
 * The camera used from API 21 on. It takes the same android.hardware.Camera path as
 * {@link CameraApi17}; there is no separate camera2 implementation.
 */
public class CameraApi21 extends CameraApi17 {

    public CameraApi21(CameraPreview cameraPreview, boolean front, FlashStateListener flashStateListener) {
        super(cameraPreview, front, flashStateListener);
    }
}
