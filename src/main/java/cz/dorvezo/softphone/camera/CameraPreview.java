/*
 * A TextureView that listens to its own surface texture. It passes texture arrival and destruction
 * to one optional listener, such as a camera that opens on arrival and closes on destruction. Size
 * changes and frame updates are ignored.
 */
package cz.dorvezo.softphone.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The camera preview surface; tells its listener when the texture comes and goes.
 */
public class CameraPreview extends TextureView implements TextureView.SurfaceTextureListener {

    public interface OnTextureStateListener {
        void onTextureAvailable(SurfaceTexture texture, int width, int height);

        void onTextureDestroyed();
    }

    /**
     * With no listener set, events are dropped. A listener set after the texture is already
     * available does not hear onTextureAvailable for it.
     */
    @Nullable private OnTextureStateListener mListener;

    public CameraPreview(Context context) {
        this(context, null);
    }

    public CameraPreview(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setOnTextureStateListener(@Nullable OnTextureStateListener listener) {
        mListener = listener;
    }

    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
        if (mListener != null)
            mListener.onTextureAvailable(surface, width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
        if (mListener != null)
            mListener.onTextureDestroyed();
        // Returning true lets the TextureView release the SurfaceTexture itself after the listener
        // has closed the camera.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
    }
}
