/*
 * Draws the source through a clamped BitmapShader into a new square ARGB bitmap, painting only an
 * anti-aliased circle so the corners stay transparent.
 */
package cz.dorvezo.imageloader.transform;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * Crops a bitmap to the largest centred circle.
 */
public class Circular implements Transform<Bitmap> {

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        if (size <= 0)
            return source;
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        // Shifts the shader so the square's centre lines up with the source's: a 200x100 source
        // gives size 100 and a shift of -50, 0, and the circle of radius 50 sits at (50, 50).
        matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);
        return result;
    }
}
