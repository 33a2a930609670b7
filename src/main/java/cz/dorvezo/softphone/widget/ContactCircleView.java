/*
 * Draws the contact image, then on top of it a coloured ring for the busy-lamp state and a small
 * filled dot in the bottom-right corner for a smart contact. The setters only store state and call
 * invalidate, and onDraw reads that state on every pass. Ring and dot colours are looked up in the
 * theme at draw time, so a key that the theme leaves without a colour draws nothing.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import cz.dorvezo.libsoftphone.data.BusyLampField;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Units;

/**
 * Round contact avatar with a busy-lamp (BLF) ring and a mark for smart contacts.
 */
public class ContactCircleView extends AppCompatImageView {
    private static final int RING_WIDTH_DP = 2;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Starts as Unknown, for which statusColorKey gives no key, so no ring is drawn until a known
     * state is set.
     */
    private BusyLampField.State mStatus = BusyLampField.State.Unknown;
    private boolean mSmartContact;

    public ContactCircleView(Context context) {
        super(context);
    }

    public ContactCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIconDrawable(Drawable drawable) {
        setImageDrawable(drawable);
    }

    /**
     * Shows the bitmap cropped to a circle; null clears the image.
     */
    public void setBitmap(Bitmap bitmap) {
        setImageBitmap(bitmap == null ? null : DrawableUtil.getCircleCropBitmap(bitmap));
    }

    public void setStatus(BusyLampField.State status) {
        // Null is mapped to Unknown, so mStatus is never null and the switch in statusColorKey
        // always gets a value.
        mStatus = status == null ? BusyLampField.State.Unknown : status;
        invalidate();
    }

    public BusyLampField.State getStatus() {
        return mStatus;
    }

    public void setSmartContact(boolean smartContact) {
        mSmartContact = smartContact;
        invalidate();
    }

    /**
     * Theme color of the ring for a BLF state, or null when no ring is drawn.
     */
    static String statusColorKey(BusyLampField.State state) {
        switch (state) {
            case Idle:
                return "@busy_lamp_available";
            case Ringing:
                return "@busy_lamp_ringing";
            case Established:
                return "@busy_lamp_busy";
            case NotFound:
            case Error:
                return "@busy_lamp_error";
            default:
                return null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float stroke = Units.dp(RING_WIDTH_DP);
        String key = statusColorKey(mStatus);
        // Theme.getColor returns an Integer that may be null; the ring is then skipped, just as
        // for a null key.
        Integer ringColor = key == null ? null : Theme.getColor(key);
        if (ringColor != null) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(stroke);
            mPaint.setColor(ringColor);
            // Half the stroke is taken off the radius so the whole stroke stays inside the view:
            // for an 80 px high view and a 4 px stroke, the radius is 38 and the outer edge
            // reaches 40.
            canvas.drawCircle(cx, cy, Math.min(cx, cy) - stroke / 2, mPaint);
        }
        if (mSmartContact) {
            Integer smartColor = Theme.getColor("@contact_smart");
            if (smartColor != null) {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(smartColor);
                // The dot's radius is a quarter of the smaller half-size and its centre is set in
                // by that radius, so it touches the right and bottom edges: an 80 by 80 view gives
                // r = 10 and a centre at (70, 70).
                float r = Math.min(cx, cy) / 4;
                canvas.drawCircle(getWidth() - r, getHeight() - r, r, mPaint);
            }
        }
    }
}
