/*
 * Draws its bitmap with a circle centred on the view cleared to transparent, when the image came
 * from setImageBitmap; images from other setters are drawn normally.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class MaskView extends AppCompatImageView {
    private Bitmap mBitmap;
    private Canvas mBitmapCanvas;
    private Paint mTransparentPaint;

    public MaskView(Context context) {
        super(context);
    }

    public MaskView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaskView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        Drawable drawable = getDrawable();

        if (drawable == null)
            return;

        if (mBitmapCanvas == null) {
            super.onDraw(canvas);
            return;
        }

        // CLEAR mode erases the circle right inside the bitmap given to setImageBitmap, with view
        // width as the radius and view coordinates used in bitmap space; the bitmap is then drawn
        // unscaled at the origin.
        mBitmapCanvas.drawCircle(getWidth() / 2f, getHeight() / 2f, getWidth() / 2f, mTransparentPaint);
        canvas.drawBitmap(mBitmap, 0, 0, null);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        mBitmap = bm;

        update();
    }

    private void update() {
        // Canvas needs a mutable bitmap; a null bitmap drops the canvas, so onDraw falls back to
        // the normal drawing.
        mBitmapCanvas = mBitmap != null ? new Canvas(mBitmap) : null;
        mTransparentPaint = new Paint();
        mTransparentPaint.setColor(Color.TRANSPARENT);
        mTransparentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }
}
