package cz.dorvezo.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.List;

/**
 * A least-recently-used cache of drawables whose size is counted in 4 KiB pages of pixel memory:
 * a bitmap drawable counts its bitmap's bytes, any other drawable 4 bytes a pixel of its intrinsic
 * size; every drawable counts at least one page.
 *
 * @param <K> the key type
 */
public class DrawableCache<K> extends LruCache<K, Drawable> {
    private static final int PAGE = 4096;

    /**
     * @param maxPages the capacity in 4 KiB pages (at least 1)
     */
    public DrawableCache(int maxPages) {
        super(Math.max(1, maxPages));
    }

    @Override
    protected int sizeOf(K key, Drawable drawable) {
        long bytes;
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            bytes = ((BitmapDrawable) drawable).getBitmap().getAllocationByteCount();
        } else {
            bytes = 4L * Math.max(0, drawable.getIntrinsicWidth()) * Math.max(0, drawable.getIntrinsicHeight());
        }
        return (int) Math.max(1, Math.min(Integer.MAX_VALUE, (bytes + PAGE - 1) / PAGE));
    }

    /**
     * Empties the cache.
     *
     * @param recycle also recycle the bitmaps of the bitmap drawables removed; only when nothing
     *                shows them any more
     */
    public void clear(boolean recycle) {
        final List<Drawable> removed = recycle ? new ArrayList<>(snapshot().values()) : null;
        evictAll();
        if (removed != null) {
            for (Drawable drawable : removed) {
                if (drawable instanceof BitmapDrawable) {
                    final Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }
        }
    }
}
