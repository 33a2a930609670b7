package cz.dorvezo.drawable;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

/**
 * A drawable painted in the colour its {@link ColorStateList} gives for the current state.
 * Subclasses paint in {@link #onDraw}, with the paint already set to that colour and to the
 * drawable's alpha.
 */
public abstract class BaseDrawable extends Drawable implements Animatable {
	private final ColorStateList mColorStateList;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mCurrentColor;
	private int mAlpha = 255;

	public BaseDrawable(ColorStateList colorStateList) {
		mColorStateList = colorStateList;
		mCurrentColor = colorStateList.getDefaultColor();
	}

	public abstract void onDraw(Canvas canvas, Paint paint);

	@Override
	public void draw(Canvas canvas) {
		mPaint.setColor(mCurrentColor);
		mPaint.setAlpha(adjustAlpha(Color.alpha(mCurrentColor)));
		onDraw(canvas, mPaint);
	}

	/**
	 * Scales an alpha (0-255) by the drawable's alpha; an opaque drawable keeps it unchanged.
	 */
	public int adjustAlpha(int alpha) {
		int scale = mAlpha + (mAlpha >> 7);
		return alpha * scale >> 8;
	}

	/**
	 * Always, so that subclasses hear of every state change, pressed or not.
	 */
	@Override
	public boolean isStateful() {
		return true;
	}

	@Override
	protected boolean onStateChange(int[] state) {
		int color = mColorStateList.getColorForState(state, mCurrentColor);
		if (color == mCurrentColor) {
			return false;
		}
		mCurrentColor = color;
		invalidateSelf();
		return true;
	}

	@Override
	public void setAlpha(int alpha) {
		mAlpha = alpha;
		invalidateSelf();
	}

	@Override
	public int getAlpha() {
		return mAlpha;
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		mPaint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
