package cz.dorvezo.softphone.graphics.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.event.StreamParty;

/**
 * Round avatar: either a picture cropped to a circle, or the initials of a name on a color picked
 * from a key (URI, account id), so that the same key always gets the same color.
 */
public class AvatarDrawable extends Drawable
{
	/**
	 * Material 500 colors the default avatars are drawn on.
	 */
	private static final int[] COLORS = {
			0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF673AB7, 0xFF3F51B5, 0xFF2196F3,
			0xFF03A9F4, 0xFF00BCD4, 0xFF009688, 0xFF4CAF50, 0xFF8BC34A, 0xFFCDDC39,
			0xFFFFC107, 0xFFFF9800, 0xFFFF5722, 0xFF795548, 0xFF607D8B
	};

	private static final int DEFAULT_BITMAP_SIZE = 96;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Bitmap mBitmap;
	private final String mText;
	private final int mColor;

	private AvatarDrawable(Bitmap bitmap, String text, int color)
	{
		mBitmap = bitmap;
		mText = text;
		mColor = color;
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * Color at an index of the palette; any int is taken modulo the palette size.
	 */
	public static int pickColor(int index)
	{
		return COLORS[Math.floorMod(index, COLORS.length)];
	}

	/**
	 * Color for a key; null or empty keys get the first color.
	 */
	public static int pickColor(@Nullable String key)
	{
		return TextUtils.isEmpty(key) ? COLORS[0] : pickColor(key.hashCode());
	}

	/**
	 * Color of a party: its "colorIndex" attribute when it is a number, else its transport URI.
	 */
	public static int pickColor(@Nullable StreamParty party)
	{
		if (party == null)
			return COLORS[0];
		String colorIndex = party.getAttribute("colorIndex");
		if (!TextUtils.isEmpty(colorIndex))
		{
			try
			{
				return pickColor(Integer.parseInt(colorIndex));
			}
			catch (NumberFormatException ignored)
			{
				// falls back to the URI
			}
		}
		String uri = party.getCurrentTransportUri();
		return pickColor(uri != null ? uri : party.getCurrentOriginalTransportUri());
	}

	/**
	 * Initials of the name on the color picked by colorKey.
	 */
	public static AvatarDrawable getDefaultImage(@Nullable String name, @Nullable String colorKey)
	{
		return new AvatarDrawable(null, initials(name), pickColor(colorKey));
	}

	/**
	 * Initials of the name on the palette color at colorIndex (null: first color).
	 */
	public static AvatarDrawable getDefaultImage(@Nullable String name, @Nullable Integer colorIndex)
	{
		return new AvatarDrawable(null, initials(name), pickColor(colorIndex == null ? 0 : colorIndex));
	}

	/**
	 * Avatar of a group conversation: the first letter of the group name.
	 */
	public static AvatarDrawable getDefaultGroupImage(@Nullable String name, @Nullable String colorKey)
	{
		String text = TextUtils.isEmpty(name) || TextUtils.isEmpty(name.trim()) ? "" : name.trim().substring(0, 1).toUpperCase();
		return new AvatarDrawable(null, text, pickColor(colorKey));
	}

	public static AvatarDrawable getDrawableFromBitmap(@NonNull Bitmap bitmap)
	{
		return new AvatarDrawable(bitmap, null, Color.TRANSPARENT);
	}

	/**
	 * Default avatar of a name as a square bitmap of the given size, for notifications.
	 */
	public static Bitmap getDefaultNotificationBitmap(@Nullable String name, @Nullable String colorKey, int size)
	{
		return drawableToBitmap(getDefaultImage(name, colorKey), size, size);
	}

	public static Bitmap drawableToBitmap(@NonNull Drawable drawable)
	{
		return DrawableUtil.drawableToBitmap(drawable);
	}

	/**
	 * Renders the drawable into a new bitmap of the given size; sizes below 1 use 96 px.
	 */
	public static Bitmap drawableToBitmap(@NonNull Drawable drawable, int width, int height)
	{
		int w = width > 0 ? width : DEFAULT_BITMAP_SIZE;
		int h = height > 0 ? height : DEFAULT_BITMAP_SIZE;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Rect old = drawable.copyBounds();
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		drawable.setBounds(old);
		return bitmap;
	}

	/**
	 * Up to two letters: the first letters of the first and last words of the name. Names that
	 * start with no letter or digit (such as phone numbers "+420...") give "#".
	 */
	static String initials(@Nullable String name)
	{
		if (TextUtils.isEmpty(name) || TextUtils.isEmpty(name.trim()))
			return "#";
		String[] words = name.trim().split("\\s+");
		char first = words[0].charAt(0);
		if (!Character.isLetterOrDigit(first) || Character.isDigit(first))
			return "#";
		StringBuilder sb = new StringBuilder().append(Character.toUpperCase(first));
		if (words.length > 1 && Character.isLetter(words[words.length - 1].charAt(0)))
			sb.append(Character.toUpperCase(words[words.length - 1].charAt(0)));
		return sb.toString();
	}

	public int getColor()
	{
		return mColor;
	}

	@Nullable
	public String getText()
	{
		return mText;
	}

	@Override
	public void draw(@NonNull Canvas canvas)
	{
		Rect b = getBounds();
		float radius = Math.min(b.width(), b.height()) / 2f;
		if (mBitmap != null)
		{
			Bitmap circle = DrawableUtil.getCircleCropBitmap(mBitmap);
			canvas.drawBitmap(circle, null, b, mPaint);
			return;
		}
		mPaint.setColor(mColor);
		canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), radius, mPaint);
		if (!TextUtils.isEmpty(mText))
		{
			mTextPaint.setTextSize(radius * 0.8f);
			float y = b.exactCenterY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
			canvas.drawText(mText, b.exactCenterX(), y, mTextPaint);
		}
	}

	@Override
	public void setAlpha(int alpha)
	{
		mPaint.setAlpha(alpha);
		mTextPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(@Nullable ColorFilter colorFilter)
	{
		mPaint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity()
	{
		return PixelFormat.TRANSLUCENT;
	}
}
