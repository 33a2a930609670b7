/*
 * A frame holding an ImageView and a VideoView; each bind shows one and hides the other according
 * to the uri's mime type. Images go through the ImageLoader if one was set before binding, and
 * otherwise through setImageURI. Each page records the pager position it was bound to. updateView
 * marks the page busy, and setViewAvailable(true) releases it and pauses any playing video. The
 * pager can then find free pages through isViewAvailable and getPosition.
 */
package cz.dorvezo.softphone.message;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.annotation.Nullable;

import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.filestorage.FileUtil;
import cz.dorvezo.libsoftphone.internal.MediaType;

/**
 * One page of the media pager: an image, or a video with playback controls. The pager reuses
 * pages; a page is available for reuse once it has left the pager.
 */
public class MediaView extends FrameLayout {

    private final ImageView mImageView;
    private final VideoView mVideoView;
    @Nullable private ImageLoader mImageLoader;
    /**
     * Stays -1 until the first updateView, meaning no position is bound yet.
     */
    private int mPosition = -1;
    /**
     * False after construction and after each bind; only setViewAvailable(true) makes the page
     * reusable.
     */
    private boolean mViewAvailable;

    public MediaView(Context context) {
        this(context, null);
    }

    public MediaView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mVideoView = new VideoView(context);
        // The video is centred with wrap_content height, while the image fills the frame and
        // scales itself with FIT_CENTER.
        addView(mVideoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setImageLoader(ImageLoader imageLoader) {
        mImageLoader = imageLoader;
    }

    /**
     * Binds the page to a media uri at a pager position; a video starts at once when autoRun is set.
     */
    public void updateView(Uri uri, boolean autoRun, int position) {
        mPosition = position;
        mViewAvailable = false;
        // The kind of media is decided from the mime type of the uri. Anything that does not map
        // to VIDEO is treated as an image.
        boolean video = MediaType.fromMimeType(FileUtil.getMimeType(uri)) == MediaType.VIDEO;
        if (video) {
            mImageView.setVisibility(GONE);
            mVideoView.setVisibility(VISIBLE);
            // A new MediaController is created and anchored to the video on every video bind.
            MediaController controller = new MediaController(getContext());
            controller.setAnchorView(mVideoView);
            mVideoView.setMediaController(controller);
            mVideoView.setVideoURI(uri);
            if (autoRun)
                mVideoView.start();
        } else {
            // A reused page that switches to an image first stops the video it was playing, so no
            // sound keeps coming from the hidden view.
            mVideoView.stopPlayback();
            mVideoView.setVisibility(GONE);
            mImageView.setVisibility(VISIBLE);
            // The loader is used only if it was set before this call; otherwise the view decodes
            // the uri itself.
            if (mImageLoader != null)
                mImageLoader.load(uri.toString()).into(mImageView);
            else
                mImageView.setImageURI(uri);
        }
    }

    public int getPosition() {
        return mPosition;
    }

    public boolean isViewAvailable() {
        return mViewAvailable;
    }

    public void setViewAvailable(boolean available) {
        mViewAvailable = available;
        // Releasing a page pauses playback; marking it busy again does not resume anything.
        if (available)
            pausePlayer();
    }

    public void pausePlayer() {
        if (mVideoView.isPlaying())
            mVideoView.pause();
    }
}
