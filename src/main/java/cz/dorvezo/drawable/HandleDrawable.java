package cz.dorvezo.drawable;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import cz.dorvezo.util.Units;

/**
 * The round handle of a slider: a filled circle as large as the bounds allow.
 */
public class HandleDrawable extends BaseDrawable {
	/**
	 * The default diameter, 12 dp, in pixels.
	 */
	public static final int DEFAULT_SIZE_IN_DP = Units.dp(12f);

	public HandleDrawable(ColorStateList colorStateList) {
		super(colorStateList);
	}

	@Override
	public void onDraw(Canvas canvas, Paint paint) {
		Rect bounds = getBounds();
		canvas.drawCircle(bounds.centerX(), bounds.centerY(), Math.min(bounds.width(), bounds.height()) / 2f, paint);
	}

	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}

	@Override
	public boolean isRunning() {
		return false;
	}
}
