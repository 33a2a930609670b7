/*
 * Builds a color filter that tints an image: the red, green and blue of each pixel are summed and
 * scaled by the tint's channels, and alpha is scaled by the tint's alpha.
 */
package cz.dorvezo.theme;

import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;

public class TintColorFilter extends ColorMatrixColorFilter
{
	public TintColorFilter(int tintColor)
	{
		super(getMatrix(tintColor));
	}
	
	public TintColorFilter(Integer tintColor)
	{
		super(tintColor == null ? EQUALITY_MATRIX : getMatrix(tintColor));
	}
	
	static final float[] EQUALITY_MATRIX = new float[] {
		0, 0, 0, 1, 0,
		0, 0, 0, 1, 0,
		0, 0, 0, 1, 0,
		0, 0, 0, 1, 0,
	};
	
	/**
	 * Example: a pure red tint (255,0,0) on a white pixel gives R = 255/765·765 = 255, G = B = 0.
	 */
	public static float[] getMatrix(int color)
	{
		float r = (float) Color.red(color) / 765f; // 255 * 3 = 765, so the summed channels stay in [0, 1]
		float g = (float) Color.green(color) / 765f;
		float b = (float) Color.blue(color) / 765f;
		float a = (float) Color.alpha(color) / 255f;

		return new float[] {
			r, r, r, 0, 0,
			g, g, g, 0, 0,
			b, b, b, 0, 0,
			0, 0, 0, a, 0
		};
	}
}
