package cz.dorvezo.libsoftphone.video;

import cz.dorvezo.ali.JNI;

/**
 * Class representing a size of video frame
 */
public class VideoSize {

    @JNI
    private int mWidth = 0;
    @JNI
    private int mHeight = 0;

    /** Initializes this object to zeroes. */
    @JNI
    public VideoSize() {
    }

    public VideoSize(int width, int height) {
        this.mWidth = width;
        this.mHeight = height;
    }

    public VideoSize(VideoSize videoSize ) {
        this.mWidth = videoSize.mWidth;
        this.mHeight = videoSize.mHeight;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public void set(int width, int height) {
        this.mWidth = width;
        this.mHeight = height;
    }

    /**
     * The shorter side, whatever the orientation: 1280x720 and 720x1280 both give 720.
     */
    public int getActualWidth() {
        return Math.min(mWidth, mHeight);
    }

    /**
     * The longer side, whatever the orientation: 1280 for either 1280x720 or 720x1280.
     */
    public int getActualHeight() {
        return Math.max(mWidth, mHeight);
    }

    /** Compares videoSize taking into account the orientation */
    @Override
    @JNI
    public boolean equals(Object o) {
        if (this == o){
            return true;
        }
        if (o == null || getClass() != o.getClass()){
            return false;
        }

        VideoSize videoSize = (VideoSize) o;

        if (getActualWidth() != videoSize.getActualWidth()){
            return false;
        }

        // Rotated sizes are equal, e.g. 320x240 equals 240x320.
        return getActualHeight() == videoSize.getActualHeight();
    }

    /** Hashes videoSize taking into account the orientation, consistent with {@link #equals} */
    @Override
    @JNI
    public int hashCode() {
        // Uses the sorted sides so rotated sizes hash alike: 240x320 and 320x240 both give
        // 31*240+320 = 7760.
        return 31 * getActualWidth() + getActualHeight();
    }

    /** Set the videoSize to Actual sizes if orientation in actual sense is flipped.
     * e.g) 320x240 will be 240x320
     *      720x1280 will remain 720x1280
     */
    public void fixToActual() {
        int width = mWidth;
        int height = mHeight;
        // Only landscape is swapped; square and portrait sizes stay as they are.
        if (width > height) {
            mHeight = width;
            mWidth = height;
        }
    }
}
