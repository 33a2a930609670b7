/*
 * Renders the local camera video through WebRTC's SurfaceViewRenderer, buildable from code or
 * layout XML; initScalerParams switches it to aspect-fit scaling with hardware scaling.
 */
package cz.dorvezo.libsoftphone.video;

import android.content.Context;
import android.util.AttributeSet;

import cz.dorvezo.ali.JNI;

import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

/**
 * UI element responsible for rendering local video.
 */
@JNI
public class OutgoingVideoCallView extends SurfaceViewRenderer {

    public OutgoingVideoCallView(Context context) {
        super(context);
    }

    public OutgoingVideoCallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Aspect-fit keeps the whole local frame visible and letterboxes it when the frame's and
     * view's aspect ratios differ.
     */
    public void initScalerParams() {
        setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        setEnableHardwareScaler(true);
    }
}
