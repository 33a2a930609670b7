package cz.dorvezo.imageloader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.imageloader.transform.Transform;

/**
 * Bitmap helpers of the image loader.
 */
public final class ImageUtil {

    private ImageUtil() {
    }

    /** Draws a drawable into a bitmap of its intrinsic size (1×1 when it has none). */
    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
            return ((BitmapDrawable) drawable).getBitmap();
        int w = Math.max(drawable.getIntrinsicWidth(), 1);
        int h = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    /** The drawable's bitmap passed through the transform; null for null. */
    @Nullable
    public static Drawable applyTransform(@Nullable Drawable drawable, Transform<Bitmap> transform) {
        if (drawable == null)
            return null;
        return new BitmapDrawable(AndroidUtil.getResources(), transform.transform(toBitmap(drawable)));
    }

    @Nullable
    public static Bitmap applyTransform(@Nullable Bitmap bitmap, Transform<Bitmap> transform) {
        return bitmap == null ? null : transform.transform(bitmap);
    }
}
