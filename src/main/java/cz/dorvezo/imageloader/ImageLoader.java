/*
 * Loads images for contacts, event streams, quick-dial entries and file previews. Custom loads
 * read a file on a shared two-thread pool, decode it with BitmapFactory and post the result
 * through a main-looper Handler, where listeners and views are touched. Reused views are guarded:
 * stream views through a weak map of view to stream, preview views through their tag, so a late
 * result for an older request is dropped. Plain requests and stream avatar paths go through a
 * Glide RequestManager created on first use.
 */
package cz.dorvezo.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Size;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cz.dorvezo.ali.Log;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.quickdial.QuickDialItem;
import cz.dorvezo.softphone.quickdial.QuickDialUtil;

/**
 * Loads avatars and previews off the main thread and hands them back on it. Plain requests
 * (asBitmap, load) go to Glide.
 */
public class ImageLoader {

    private static final Log LOG = new Log(ImageLoader.class);
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);

    /** Gets a loaded bitmap, or null when there is none. Called on the main thread. */
    public interface BitmapLoadListener {
        void onBitmapLoadFinished(@Nullable Bitmap bitmap);
    }

    /** Told whether a preview could be shown; tag is what was passed to loadPreview. */
    public interface PreviewLoadListener {
        void onPreviewLoaded(@Nullable Object tag, boolean success);
    }

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Weak keys let views be collected without removal; each view maps to the last stream given to
     * it, which the avatar callback compares against.
     */
    private final Map<ImageView, EventStream> mStreamViews = new WeakHashMap<>();
    private RequestManager mRequestManager;

    private ImageLoader(Context context) {
        mContext = context;
    }

    public static ImageLoader create(@NonNull Context context) {
        return new ImageLoader(context);
    }

    private RequestManager glide() {
        if (mRequestManager == null)
            mRequestManager = Glide.with(mContext);
        return mRequestManager;
    }

    public RequestBuilder<Bitmap> asBitmap() {
        return glide().asBitmap();
    }

    public RequestBuilder<Drawable> load(@Nullable String path) {
        return glide().load(path);
    }

    public RequestBuilder<Drawable> load(@Nullable File file) {
        return glide().load(file);
    }

    public void loadContactAvatar(@Nullable ContactId id, boolean large, BitmapLoadListener listener) {
        // A null id gives a null file, which loadFile turns into a null bitmap for the listener.
        loadFile(() -> id == null ? null : Instance.Contacts.getAvatarPath(id.source, id.id), listener);
    }

    public void loadContactAvatar(@Nullable Contact contact, boolean large, BitmapLoadListener listener) {
        loadFile(() -> contact == null ? null : (large && contact.getLargePhotoPath() != null
                ? contact.getLargePhotoPath() : contact.getPhotoPath()), listener);
    }

    /** The avatar of the party's contact, if the party is matched to one. */
    public void loadStreamPartyAvatar(@Nullable StreamParty party, boolean large, BitmapLoadListener listener) {
        loadContactAvatar(party == null ? null : party.contactId, large, listener);
    }

    public void loadNotificationAvatar(@Nullable StreamParty party, boolean large, BitmapLoadListener listener) {
        loadStreamPartyAvatar(party, large, listener);
    }

    /**
     * The photo of a quick-dial entry, else its downloaded portrait; both are file ids that the
     * context turns into paths.
     */
    public void loadQuickDialAvatar(@Nullable QuickDialItem item, boolean large, BitmapLoadListener listener) {
        loadFile(() -> {
            if (item == null)
                return null;
            File photo = QuickDialUtil.getPhotoFile(item);
            // The photo file wins when present; otherwise the GUI context turns the downloaded
            // portrait's id and extension into a path.
            return photo != null ? photo : SoftphoneGuiContext.instance().pathFromId(item.getDownloadedPortrait(), item.getDownloadedPortraitExt());
        }, listener);
    }

    /** The stream's avatar, else that of its first party, into the view. */
    public void loadEventStreamDrawables(@NonNull EventStream stream, @NonNull ImageView view) {
        // Recorded first, so a stream loaded later into the same view replaces this entry and
        // makes the pending callback below discard its bitmap.
        mStreamViews.put(view, stream);
        String avatar = stream.getAvatarPath();
        if (!TextUtils.isEmpty(avatar)) {
            // A stream's own avatar goes through Glide with a circle crop and never reaches the
            // party lookup.
            load(avatar).circleCrop().into(view);
            return;
        }
        StreamParty party = stream.getStreamPartyCount() > 0 ? stream.getStreamParty(0) : null;
        loadStreamPartyAvatar(party, false, bitmap -> {
            // Checked on the main thread when the bitmap arrives; if the view was rebound to
            // another stream meanwhile, the map holds that one and this result is ignored. A null
            // bitmap leaves the view as it was.
            if (bitmap != null && mStreamViews.get(view) == stream)
                view.setImageBitmap(bitmap);
        });
    }

    /** A scaled preview of an image or video file, with the placeholder until (and unless) it loads. */
    public void loadPreview(@Nullable File file, @Nullable Drawable placeholder, @NonNull ImageView view,
                            @NonNull Size size, @Nullable Object tag, @Nullable PreviewLoadListener listener) {
        // The file is stored as the view's tag before any work, so the posted result below can
        // tell whether the view still waits for this file.
        view.setTag(file);
        view.setImageDrawable(placeholder);
        if (file == null || !file.exists()) {
            if (listener != null)
                listener.onPreviewLoaded(tag, false);
            return;
        }
        EXECUTOR.execute(() -> {
            Bitmap bitmap = decode(file, size);
            mHandler.post(() -> {
                // Shown only when the bitmap decoded and the view's tag still equals this file;
                // the listener hears false otherwise, including when a reused view now waits for
                // another file.
                boolean shown = bitmap != null && file.equals(view.getTag());
                if (shown)
                    view.setImageBitmap(bitmap);
                if (listener != null)
                    listener.onPreviewLoaded(tag, shown);
            });
        });
    }

    private interface FileSource {
        @Nullable File get();
    }

    private void loadFile(FileSource source, BitmapLoadListener listener) {
        EXECUTOR.execute(() -> {
            Bitmap bitmap = null;
            try {
                File file = source.get();
                if (file != null && file.exists())
                    bitmap = BitmapFactory.decodeFile(file.getPath());
            } catch (RuntimeException e) {
                // Failures reading the path or decoding are logged, and the listener still gets a
                // null bitmap.
                LOG.warning("avatar load failed: " + e);
            }
            final Bitmap result = bitmap;
            mHandler.post(() -> listener.onBitmapLoadFinished(result));
        });
    }

    @Nullable
    private static Bitmap decode(File file, Size size) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles inSampleSize while halving once more would still cover the target. E.g. a
        // 4000x3000 image for 500x500: 2 gives 2000x1500, 4 gives 1000x750, 8 would give only 375
        // in height, so the sample stays 4 and decodes at 1000x750. A zero or negative target
        // skips the loop and decodes at full size.
        while (size.getWidth() > 0 && size.getHeight() > 0
                && bounds.outWidth / (options.inSampleSize * 2) >= size.getWidth()
                && bounds.outHeight / (options.inSampleSize * 2) >= size.getHeight()) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeFile(file.getPath(), options);
    }
}
