package cz.dorvezo.softphone.quickdial;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import cz.dorvezo.ali.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crop step of the avatar photo: cuts the largest centred square out of the image in the intent
 * data, scales it to at most {@link #MAX_SIZE} px and returns the path of the PNG written to the
 * cache in the extra {@link #EXTRA_OUTPUT_FILE_PATH}. An unreadable image gives RESULT_CANCELED.
 */
public class CropImageActivity extends AppCompatActivity {
    private static final Log LOG = new Log(CropImageActivity.class);

    public static final String EXTRA_OUTPUT_FILE_PATH = "_output_file_path";
    public static final String EXTRA_CLASS = "extra_class";
    static final int MAX_SIZE = 512;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Uri source = getIntent().getData();
        File output = source == null ? null : crop(source);
        if (output != null) {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_OUTPUT_FILE_PATH, output.getAbsolutePath()));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Nullable
    private File crop(Uri source) {
        final Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            bitmap = in == null ? null : BitmapFactory.decodeStream(in);
        } catch (IOException | SecurityException e) {
            LOG.warning("Cannot read " + source + ": " + e);
            return null;
        }
        if (bitmap == null)
            return null;

        final Bitmap square = centerSquare(bitmap, MAX_SIZE);
        final File file = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            square.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            LOG.warning("Cannot write " + file + ": " + e);
            return null;
        }
        return file;
    }

    /**
     * The largest centred square of the bitmap, scaled down to maxSize when larger.
     */
    static Bitmap centerSquare(Bitmap bitmap, int maxSize) {
        final int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        final int x = (bitmap.getWidth() - side) / 2;
        final int y = (bitmap.getHeight() - side) / 2;
        Bitmap square = Bitmap.createBitmap(bitmap, x, y, side, side);
        if (side > maxSize)
            square = Bitmap.createScaledBitmap(square, maxSize, maxSize, true);
        return square;
    }
}
