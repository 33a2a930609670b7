package cz.dorvezo.ali;

import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Screen size and density of the device.
 * <p>
 * The screen size is the whole display, system bars included; the metrics sizes are those of the
 * resources' display metrics, which leave out the bars.
 */
public final class AndroidMetrics {
    private final WindowManager mWindowManager;
    private final Resources mResources;

    public AndroidMetrics(WindowManager windowManager, Resources resources) {
        mWindowManager = windowManager;
        mResources = resources;
    }

    /**
     * @return the height of the whole screen in pixels
     */
    public int getScreenHeight() {
        return getScreenSize().y;
    }

    /**
     * @return the width of the whole screen in pixels
     */
    public int getScreenWidth() {
        return getScreenSize().x;
    }

    private Point getScreenSize() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Rect bounds = mWindowManager.getMaximumWindowMetrics().getBounds();
            return new Point(bounds.width(), bounds.height());
        }
        Point size = new Point();
        mWindowManager.getDefaultDisplay().getRealSize(size);
        return size;
    }

    public DisplayMetrics getDisplayMetrics() {
        return mResources.getDisplayMetrics();
    }

    /**
     * @return pixels per density-independent pixel (1.0 on a 160 dpi screen)
     */
    public float getScreenDensity() {
        return getDisplayMetrics().density;
    }

    /**
     * @return pixels per scaled pixel, that is the density times the user's font scale
     */
    @SuppressWarnings("deprecation")
    public float getScaledDensity() {
        return getDisplayMetrics().scaledDensity;
    }

    public int getMetricsWidthPixels() {
        return getDisplayMetrics().widthPixels;
    }

    public int getMetricsHeightPixels() {
        return getDisplayMetrics().heightPixels;
    }
}
