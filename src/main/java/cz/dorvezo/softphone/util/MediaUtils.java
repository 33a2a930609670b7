/*
 * Static helpers for chat attachments: they decode downscaled previews, apply EXIF orientation,
 * paint placeholder icons, build share intents, generate file names and classify audio types.
 * Preview decoding runs in two passes. calculateScaleFactor reads only the image bounds to set a
 * sample size. getPreviewBitmap then decodes, rescales to a target side and hands the result to
 * getRotatedBitmap, which reads the orientation from a second stream and calls rotateBitmap and
 * rotate. Placeholders are drawn onto bitmaps sized from getOptions, with the file extension as
 * text and, for audio, a play icon. Every helper reads resources and storage through the
 * application context and the file storage manager singleton.
 */
package cz.dorvezo.softphone.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.exifinterface.media.ExifInterface;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.camera.CameraFileNameFormatter;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageUtil;
import cz.dorvezo.imageloader.transform.Transform;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.filestorage.FileUtil;
import cz.dorvezo.libsoftphone.internal.MediaType;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.message.AttachmentConstant;
import cz.dorvezo.util.LocaleUtil;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.Units;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

public class MediaUtils {
    public static final String IMAGE_EXTENSION = ".jpg";
    public static final String VIDEO_EXTENSION = ".mp4";
    public static final String MIME_TYPE_APPLICATION_OGG = "application/ogg";
    public static final String MIME_TYPE_AUDIO_OGG = "audio/ogg";
    /**
     * Binary divisor for size conversion; getSizeInMb divides by it twice, so 1048576 bytes gives
     * 1.0.
     */
    public static final double DIVIDER = 1024.0;
    public static final int NETWORK_PREVIEW_DIM = 5;
    private static final Log LOG = new Log(MediaUtils.class);

    /**
     * Pixel sizes converted from density-independent units once, when the class is first loaded.
     */
    public static final int SCALED_IMAGE_DIM = Units.dp(320.0F);
    public static final int LOCAL_PREVIEW_DIM = Units.dp(80.0F);
    public static final int THUMBNAIL_DIM = Units.dp(56.0F);
    /**
     * Resolved once at class initialization from the app's external cache directory;
     * deleteTempFiles clears the files directly inside it.
     */
    public static final String TEMP_PATH = AndroidUtil.getContext().getExternalCacheDir() + "/temp/";

    /**
     * Mirror axis that rotate applies after its rotation: VERTICAL negates x and HORIZONTAL
     * negates y, both about the bitmap centre.
     */
    public enum FlipDirection {
        NONE, VERTICAL, HORIZONTAL
    }

    public static String getMimeType(File file) {
        return FileUtil.getMimeType(file.getName());
    }

    public static String getMimeType(Uri uri) {
        return FileUtil.getMimeType(uri);
    }

    public static String getFileExtension(String mimeType) {
        return FileUtil.getFileExtension(mimeType);
    }

    public static String getFileExtension(Uri uri) {
        return FileUtil.getFileExtension(uri);
    }

    /**
     * Example: 5242880 bytes / 1024 = 5120 KB, then / 1024 = 5.0 MB; the result is not rounded.
     */
    public static double getSizeInMb(long sizeInBytes) {
        double sizeInKilobytes = sizeInBytes / DIVIDER;
        return sizeInKilobytes / DIVIDER;
    }

    /**
     * Maps an EXIF orientation code to an angle plus an optional mirror. Normal or unknown codes,
     * including 0 when the tag is absent, return the same bitmap instance without copying.
     */
    public static Bitmap rotateBitmap(Bitmap bm, int orientation) {
        int rotation = 0;
        FlipDirection direction = FlipDirection.NONE;

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation = 180;
                break;
            // Transposed and transversed codes combine a rotation with a y-axis mirror, which
            // rotate applies after the rotation.
            case ExifInterface.ORIENTATION_TRANSPOSE:
                rotation = 270;
                direction = FlipDirection.HORIZONTAL;
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                rotation = 90;
                direction = FlipDirection.HORIZONTAL;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation = 270;
                break;
            default:
                return bm;
        }
        return rotate(bm, rotation, direction);
    }

    /**
     * Returns null for a null bitmap. Otherwise it always creates a new filtered bitmap, even for
     * rotation 0 with no flip.
     */
    public static Bitmap rotate(Bitmap bm, int rotation, FlipDirection direction) {
        if (bm == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        // The pivot is the centre of the source bitmap. createBitmap shifts the transformed result
        // back to the origin, so a 90 or 270 degree rotation comes out with width and height
        // swapped.
        float px = bm.getWidth() / 2.0f, py = bm.getHeight() / 2.0f;
        if (direction == FlipDirection.VERTICAL) {
            matrix.postScale(-1, 1, px, py);
        } else if (direction == FlipDirection.HORIZONTAL) {
            matrix.postScale(1, -1, px, py);
        }
        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
    }

    /**
     * Decodes a preview whose shorter side equals maxDim, then corrects the EXIF orientation.
     * calculateScaleFactor fills the options first, so the decoder subsamples large images instead
     * of decoding them at full size. Returns null when the stream yields no image.
     */
    public static Bitmap getPreviewBitmap(Uri uri, BitmapFactory.Options options, int maxDim) {
        calculateScaleFactor(options, uri, maxDim);

        InputStream is = FileStorageManager.getInstance().getInputStream(uri);
        Bitmap preview = BitmapFactory.decodeStream(is, null, options);
        if (is != null) {
            try {
                is.close();
            } catch (Exception ignored) {
            }
        }
        if (preview == null) {
            return null;
        }

        // Scales so the shorter side becomes maxDim, keeping the aspect ratio with integer
        // division. Example with maxDim 80: 400x300 becomes 106x80 (400*80/300 = 106), 300x400
        // becomes 80x106, and a square 300x300 becomes 80x80.
        int width = preview.getWidth() < preview.getHeight() ? maxDim : preview.getWidth() * maxDim / preview.getHeight();
        int height = preview.getHeight() > preview.getWidth() ? preview.getHeight() * maxDim / preview.getWidth() : maxDim;

        preview = Bitmap.createScaledBitmap(preview, width, height, true);
        // Orientation is applied after scaling, so a rotated portrait photo still ends with its
        // shorter side at maxDim.
        preview = getRotatedBitmap(uri, preview);
        return preview;
    }

    /**
     * outWidth and outHeight only carry the requested square size here, and getDocumentPlaceholder
     * reads them back. Example: a thumb dimension of 48 px with scale 2 gives 96.
     */
    public static BitmapFactory.Options getOptions(int scale) {
        int size = AndroidUtil.getDimension(R.dimen.attachment_thumb_size) * scale;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outHeight = size;
        options.outWidth = size;
        return options;
    }


    public static BitmapDrawable getDocumentPlaceholder(Uri uri, Paint paint, Rect bounds, int scale) {
        return getDocumentPlaceholder(uri, paint, bounds, scale, 0);
    }

    /**
     * Paints the file's upper-cased extension in white over a tinted file icon. The caller's paint
     * and bounds are changed: style, colour and text size are set, and bounds receives the
     * measured text. A positive offset pushes the text down by that many pixels and draws a play
     * icon centred on top.
     */
    public static BitmapDrawable getDocumentPlaceholder(Uri uri, Paint paint, Rect bounds, int scale, int offset) {
        BitmapFactory.Options options = getOptions(scale);
        int placeholderSize = options.outWidth;

        Bitmap imageBitmap;
        Drawable placeholder = AndroidUtil.getDrawable(R.drawable.attachment_file);
        DrawableUtil.setDrawableColor(placeholder, AndroidUtil.getColor(R.color.insert_file_color));
        imageBitmap = AvatarDrawable.drawableToBitmap(placeholder, placeholderSize, options.outHeight);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        int fontSize = AndroidUtil.getDimension(R.dimen.ext_size) * scale;
        String extension = getFileExtension(uri);
        // Strips every dot, so an extension reported as ".pdf" is drawn as PDF.
        if (extension.contains(".")) {
            extension = extension.replace(".", "");
        }
        extension = Utils.toUpperCase(extension);
        // Shrinks the font when the label would exceed 62.5% of the icon width. Bounds is measured
        // at that final size, so the horizontal centring matches what is drawn.
        paint.setTextSize(getTextSize(paint, extension, placeholderSize, fontSize));
        paint.getTextBounds(extension, 0, extension.length(), bounds);

        Canvas canvas = new Canvas(imageBitmap);
        // The baseline is at offset + (height + fontSize) / 2: for a 96 px icon, font 24 and
        // offset 0, the text sits at y = 60. fontSize is the unshrunk size, so a shrunk label
        // keeps the same baseline.
        canvas.drawText(extension,
                (imageBitmap.getWidth() - bounds.width()) / 2f,
                offset + (imageBitmap.getHeight() + fontSize) / 2f,
                paint);

        if (offset > 0) {
            Paint drawPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            Bitmap playIcon = AvatarDrawable.drawableToBitmap(AndroidUtil.getDrawable(R.drawable.ic_play_circle_fill_48px));
            canvas.drawBitmap(playIcon
                    , (imageBitmap.getWidth() - playIcon.getWidth()) / 2f
                    , (imageBitmap.getHeight() - playIcon.getHeight()) / 2f
                    , drawPaint);
        }
        return new BitmapDrawable(AndroidUtil.getContext().getResources(), imageBitmap);
    }

    /**
     * Picks a placeholder: missing content first, then a camera or video icon for images and
     * videos, otherwise the document icon labelled with the extension. Returns null when a
     * document's content has no URI; the transform is applied only to a non-null result.
     */
    public static Drawable getAttachmentPlaceholder(final EventAttachment eventAttachment, Transform<Bitmap> transform, int scale) {
        Drawable result = null;

        if (!eventAttachment.isContentValid()) {
            result = getMissingContentPlaceHolder();
        } else if (eventAttachment.isImage() || eventAttachment.isVideo()) {
            result = getMediaPlaceHolder(eventAttachment.isImage());
        } else {
            Uri uri = FileStorageManager.getInstance().getUri(eventAttachment.getContent());
            if (uri != null) {
                // Supported audio gets a top offset, so the extension moves down and
                // getDocumentPlaceholder adds the play icon; other files get 0 and no icon.
                int offset = isSupportedAudioFile(eventAttachment.getContentType()) ?
                        AndroidUtil.getDimension(R.dimen.audio_btn_top_margin) : 0;
                result = getDocumentPlaceholder(uri, new Paint(), new Rect(), scale, offset);
            }
        }
        return transform == null || result == null ? result : ImageUtil.applyTransform(result, transform);
    }

    /* Returns bitmap placeholder icon for images and videos which have not been downloaded yet */
    public static Drawable getMediaPlaceHolder(boolean isImage) {
        Drawable drawable = AndroidUtil.getDrawable(isImage ? R.drawable.attachment_camera : R.drawable.ic_videocam_24dp);
        DrawableCompat.setTint(drawable, Color.LTGRAY);
        Bitmap mediaBitmap = AvatarDrawable.drawableToBitmap(drawable);
        return new BitmapDrawable(AndroidUtil.getContext().getResources(), DrawableUtil.getDefaultPreview(mediaBitmap, AttachmentConstant.THUMB_SIZE));
    }

    /* Returns an icon for content which is no longer available */
    public static Drawable getMissingContentPlaceHolder() {
        Drawable drawable = AndroidUtil.getDrawable(R.drawable.ic_image_not_supported);
        DrawableCompat.setTint(drawable, Color.LTGRAY);
        Bitmap mediaBitmap = AvatarDrawable.drawableToBitmap(drawable);
        return new BitmapDrawable(AndroidUtil.getContext().getResources(), DrawableUtil.getDefaultPreview(mediaBitmap, AttachmentConstant.THUMB_SIZE));
    }


    /**
     * Returns textSize unchanged when the text fits within 62.5% of width; otherwise it scales the
     * size down in proportion and truncates. Example: width 96 gives a limit of 60, so text
     * measuring 80 px at size 24 becomes (int)(24 * 60 / 80) = 18. The paint is left set to the
     * original textSize.
     */
    public static int getTextSize(Paint paint, String text, int width, int textSize) {
        Rect rect = new Rect();
        paint.setTextSize(textSize);
        paint.getTextBounds(text, 0, text.length(), rect);
        double maxWidth = width * 0.625;
        if (rect.width() > maxWidth) {
            textSize = (int) (textSize * maxWidth / rect.width());
        }
        return textSize;
    }

    /**
     * Builds a chooser for sending the file. The inner send intent carries the storage URI and
     * MIME type. Read access is also granted explicitly to each package whose activity can handle
     * that intent, because the chooser wraps it.
     */
    public static Intent getShareMediaIntent(File file) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(getMimeType(file));

        FileStorageManager fm = FileStorageManager.getInstance();
        Uri shareUri = fm.getUri(file);
        shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Context context = AndroidUtil.getContext();
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> permissionList =
                packageManager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : permissionList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, shareUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, shareIntent);
        String shareWith = context.getString(R.string.share_with);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, shareWith);
        return chooserIntent;
    }

    /**
     * Opens a second stream to read the EXIF orientation; when the tag is missing, the default 0
     * leaves the bitmap unchanged. On an IOException the input bitmap is returned unrotated.
     */
    public static Bitmap getRotatedBitmap(Uri uri, Bitmap bitmap) {
        try (InputStream is = FileStorageManager.getInstance().getInputStream(uri)) {
            ExifInterface exif = new ExifInterface(is);
            return MediaUtils.rotateBitmap(bitmap, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static Bitmap getBitmap(Uri uri) {
        // Full-size preview whose shorter side matches the screen width.
        return getPreviewBitmap(uri, new BitmapFactory.Options(), AndroidUtil.getScreenWidth());
    }

    /**
     * First reads only the dimensions, then sets inSampleSize to the smaller of the two
     * whole-number ratios. Example: 4000x3000 with requiredDim 320 gives 12 and 9, so 9. An image
     * smaller than requiredDim gives 0, which the decoder treats as 1. Returns early when the URI
     * or the stream is null.
     */
    public static void calculateScaleFactor(BitmapFactory.Options options, Uri uri, int requiredDim) {
        if (uri == null) {
            return;
        }
        options.inJustDecodeBounds = true;

        InputStream is = FileStorageManager.getInstance().getInputStream(uri);
        if (is == null) {
            return;
        }

        BitmapFactory.decodeStream(is, null, options);
        try {
            is.close();
        } catch (Exception ignored) {
        }
        int widthScale = options.outWidth / requiredDim;
        int heightScale = options.outHeight / requiredDim;
        // Bounds-only mode must be switched off again, or the following decodeStream in
        // getPreviewBitmap would return no pixels.
        options.inJustDecodeBounds = false;
        options.inSampleSize = Math.min(widthScale, heightScale);
        options.inPurgeable = true;
    }

    /* Function generates filename for different mediaTypes */
    public static String generateFileName(Uri uri, MediaType mediaType) {
        return generateFileName(mediaType, getFileExtension(uri));
    }

    public static String generateFileName(MediaType mediaType) {
        return generateFileName(mediaType, "");
    }


    /**
     * A non-empty extension gets a leading dot if it lacks one, e.g. "png" becomes ".png". Images
     * and videos fall back to .jpg and .mp4 when no extension is given; other types keep an empty
     * extension.
     */
    public static String generateFileName(MediaType mediaType, String extension) {
        if (!TextUtils.isEmpty(extension) && !extension.startsWith(".")) {
            extension = "." + extension;
        }
        Instant now = Instant.now();
        switch (mediaType) {
            case IMAGE:
                return CameraFileNameFormatter.getCapturedImageName(now) + (TextUtils.isEmpty(extension) ? IMAGE_EXTENSION : extension);
            case VIDEO:
                return CameraFileNameFormatter.getCapturedVideoName(now) + (TextUtils.isEmpty(extension) ? VIDEO_EXTENSION : extension);
            default:
                StringBuilder sb = new StringBuilder();
                // Other media types are prefixed with the upper-cased first letter of each
                // space-separated word of the application name, e.g. "My Phone" gives "MP_"
                // followed by the formatted time.
                for (String s : AndroidUtil.getApplicationName().split(" ")) {
                    sb.append(s.toUpperCase(LocaleUtil.getDefaultFormatLocale()).charAt(0));
                }
                sb.append("_")
                        .append(CameraFileNameFormatter.formatTemporal(now))
                        .append(extension);
                return sb.toString();
        }
    }

    /**
     * Adds a dot unless one is present: "png" and ".png" both give a random UUID followed by .png.
     */
    public static String generateRandomFileName(String extension) {
        return UUID.randomUUID() + (extension.startsWith(".") ? extension : "." + extension);
    }

    /**
     * Runs after the storage permission request and does nothing unless every requested permission
     * is granted and the file has a URI. The copy is named by the media type derived from its MIME
     * type. A toast shows the new name only when the save returns a URI.
     */
    public static void downloadMediaFile(final File file) {
        Permission permission = Permission.fromStrings(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permission.request(fr -> {
            if (!fr.allGranted()) {
                return;
            }
            Uri uri = FileStorageManager.getInstance().getUri(file);
            if (uri == null) {
                return;
            }
            String mimeType = getMimeType(uri);

            MediaType mediaType = MediaType.fromMimeType(mimeType);
            String filename = generateFileName(uri, mediaType);
            Uri result = FileStorageManager.getInstance().save(uri, filename, 4, 0);

            if (result != null) {
                ToastUtil.longToast(AndroidUtil.getResources().getString(R.string.file_downloaded_successfully, filename));
            }
        });
    }

    public static void deleteTempFiles() {
        deleteFilesAtPath(new File(TEMP_PATH));
    }

    /**
     * Deletes only the direct children of path and ignores each delete result, so subdirectories
     * that still hold files stay in place. A missing path, or one that cannot be listed, is left
     * alone.
     */
    public static void deleteFilesAtPath(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            if (files == null) {
                return;
            }
            for (File file : files)
                file.delete();
        }
    }

    public static boolean isDownloaded(EventAttachment eventAttachment) {
        // True only for the DOWNLOADED status; any other status gives false.
        return eventAttachment.getStatus() == EventAttachment.Status.DOWNLOADED;
    }

    /* OGG containers are always accepted; other audio types only in the listed formats */
    public static boolean isSupportedAudioFile(String mimeType) {
        if (MIME_TYPE_APPLICATION_OGG.equals(mimeType))
            return true;

        if (TextUtils.isEmpty(mimeType) || !mimeType.startsWith("audio/"))
            return false;

        // These are substring matches, so "audio/x-wav" and "audio/mp3" pass while "audio/mpeg"
        // does not.
        if (mimeType.contains("wav") || mimeType.contains("caf")
                || mimeType.contains("opus") || mimeType.contains("ogg") || mimeType.contains("mp3"))
            return true;

        return false;
    }
}
