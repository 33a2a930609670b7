package cz.dorvezo.softphone.graphics.drawable;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.softphone.quickdial.QuickDialItem;
import cz.dorvezo.softphone.quickdial.QuickDialUtil;
import cz.dorvezo.softphone.widget.FloatActionButton;
import cz.dorvezo.util.ViewUtil;

import java.io.File;

/**
 * Utility for manipulating drawables programatically,
 * e.g. creating ovals, round rects, bitmaps, ..
 */
@SuppressWarnings("deprecation")
public class DrawableUtil
{

	private final static Log LOG = new Log(DrawableUtil.class);

	/**
	 * Create rectangular gradient backgroun.
	 *
	 * @param color color.
	 * @param cornerRadius corner's radius.
	 *
	 * @return Drawable which contains image.
	 */
	public static Drawable getGradient(
		int color,
		int cornerRadius)
	{
		return getGradient(color, cornerRadius, GradientDrawable.RECTANGLE);
	}

	/**
	 * Create rectangular gradient backgroun.
	 *
	 * @param color color.
	 * @param cornerRadius corner's radius.
	 * @param w width.
	 * @param h height.
	 *
	 * @return Drawable which contains image.
	 */
	public static Drawable getGradient(
		int color,
		int cornerRadius,
		int w,
		int h)
	{
		return getGradient(color, cornerRadius, GradientDrawable.RECTANGLE, w, h);
	}

	/**
	 * Create gradient shape.
	 *
	 * @param color color.
	 * @param cornerRadius corner's radius.
	 * @param shape shape.
	 *
	 * @return Drawable which contains image.
	 */
	public static Drawable getGradient(
		int color,
		int cornerRadius,
		int shape)
	{
		GradientDrawable d = new GradientDrawable();
		d.setShape(shape);
		d.setColor(color);
		d.setCornerRadius(cornerRadius);
		return d;
	}

	/**
	 * Create gradient shape.
	 *
	 * @param color color.
	 * @param cornerRadius corner's radius.
	 * @param shape shape.
	 * @param w width.
	 * @param h height.
	 *
	 * @return Drawable which contains image.
	 */
	public static Drawable getGradient(
		int color,
		int cornerRadius,
		int shape,
		int w,
		int h)
	{
		// The cast holds because the three-argument overload always builds a GradientDrawable.
		GradientDrawable d = (GradientDrawable) getGradient(color, cornerRadius, shape);
		d.setSize(w, h);
		return d;
	}

	/**
	 * Layers a colored oval over the given drawable, inset by the given offsets.
	 *
	 * @return the oval alone if drawable is null, otherwise the layered drawable.
	 */
	public static Drawable getLayerDrawable(
		Drawable drawable,
		int color,
		int left,
		int top,
		int right,
		int bottom)
	{
		ShapeDrawable frontDrawable = new ShapeDrawable(new OvalShape());
		frontDrawable.getPaint().setColor(color);
		if (drawable == null)
			return frontDrawable;

		LayerDrawable d = new LayerDrawable(new Drawable[] { drawable, frontDrawable });
		// Layer 1 is the oval, inset inside the base drawable by the given offsets.
		d.setLayerInset(1, left, top, right, bottom);

		return d;
	}

	/**
	 * Create rectangular shape with round corners
	 *
	 * @return instance of ShapeDrawable
	 */
	public static Drawable getRoundRect(
		int color,
		int r)
	{
		float cornerRadius = (float) r;
		// Eight values give the x and y radius for each of the four corners.
		float[] outerRadius = new float[] { cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius,
			cornerRadius, cornerRadius, cornerRadius };
		ShapeDrawable out = new ShapeDrawable(new RoundRectShape(outerRadius, null, null));
		out.getPaint().setColor(color);
		return out;
	}

	/**
	 * Returns locally cached photo for a quick dial item associated with a phone number,
	 * if any
	 *
	 * @param number phone number to find the photo of.
	 *
	 * @return the photo file, or null if there is no such quick dial item.
	 */
	public static File getQuickDialPhoto(
		String number)
	{
		QuickDialItem item = QuickDialUtil.getQuickDialItem(number);
		if (item == null)
			return null;

		return QuickDialUtil.getPhotoFile(item);
	}

	/**
	 * Returns a contact's photo file.
	 * @param id ContactId of a contact
	 * @param large true for large image
	 * @return a photo file of contact, or null if there is no such file or no such contact.
	 */
	public static File getContactFile(
		ContactId id,
		boolean large)
	{
		File f = null;
		if (id == null)
			return f;

		Json.Dict contact = Instance.Contacts.get(id);
		if (contact == null)
			return f;

		Contact c = new Contact(contact);

		f = large ? c.getLargePhotoPath() : c.getPhotoPath();

		return f;
	}

	/**
	 * Sets alpha of the button's background, if it has one.
	 *
	 * @param button button to work with.
	 * @param alpha alpha mode.
	 */
	public static void setButtonAlpha(
		View button,
		int alpha)
	{
		if (button.getBackground() != null)
			button.getBackground().setAlpha(alpha);
	}

	/**
	 * Scale bitmap and extact only necessary part from bitmap.
	 *
	 * @param res the resources object containing the image data.
	 * @param resId the resource id of the image data.
	 *
	 * @return resized bitmap.
	 */
	public static Bitmap decodeBitmapFromResource(
		Resources res,
		int resId)
	{
		// First decode with inJustDecodeBounds=true to check dimensions
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass only fills outWidth and outHeight and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);

		int l = (int) res.getDimension(R.dimen.dimen_stream_icon);

		// Calculate inSampleSize from the larger of raw width and height
		options.inSampleSize = (options.outWidth > options.outHeight ? options.outWidth : options.outHeight) / l;

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	public static void decorateButton(
		FloatActionButton button,
		Drawable drawable,
		int color,
		boolean middle)
	{
		// The button is sized to the drawable's intrinsic size, so drawable must not be null.
		button.setLayoutDimensions(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		button.setIconDrawable(drawable);
		button.setButtonBackground(color, middle);
	}

	public static Bitmap getColorBitmap(
		int color,
		int qr_size)
	{
		Bitmap target;
		try
		{
			// Returns null on OutOfMemoryError instead of throwing. Callers must handle null.
			target = Bitmap.createBitmap(qr_size, qr_size, Bitmap.Config.ARGB_4444);
			target.eraseColor(color);
		}
		catch (OutOfMemoryError e)
		{
			return null;
		}
		return target;
	}

	public static Drawable getCollapsedItemDrawable()
	{
		return getItemDrawable(
			AndroidUtil.getColor(R.color.item_selected_bg_color),
			AndroidUtil.getColor(R.color.item_normal_bg_color_collapsed));
	}

	public static Drawable getItemDrawable()
	{
		return getItemDrawable(
			AndroidUtil.getColor(R.color.item_selected_bg_color),
			AndroidUtil.getColor(R.color.item_normal_bg_color));
	}

	public static Drawable getItemDrawable(
		int selectedColor,
		int color)
	{
		return getItemDrawable(selectedColor, color, 0);
	}

	public static Drawable getItemDrawable(
		int selectedColor,
		int color,
		int r)
	{
		return getRippleDrawable(selectedColor, color, r);
	}

	public static Drawable getRippleDrawable(
		int selectedColor,
		int color,
		int r)
	{
		// r > 0 gives rounded corners. Zero or a negative value gives a plain colour rectangle.
		Drawable drawable = r > 0 ? getRoundRect(color, r) : new ColorDrawable(color);
		return new RippleDrawable(ColorStateList.valueOf(selectedColor), drawable, null);
	}

	public static Drawable getStateListDrawable(
		int selectedColor,
		int color,
		int r)
	{
		Drawable selected =
			r > 0 ? getRoundRect(selectedColor, r) : new ColorDrawable(selectedColor);
		Drawable normal = r > 0 ? getRoundRect(color, r) : new ColorDrawable(color);
		return getStateListDrawable(selected, normal);
	}

	public static Drawable getStateListDrawable(
		Drawable selected,
		Drawable normal)
	{
		StateListDrawable states = new StateListDrawable();
		// StateListDrawable uses the first matching entry. The empty state set matches everything,
		// so it must stay last or the pressed state is never shown.
		states.addState(new int[] { android.R.attr.state_pressed }, selected);
		states.addState(new int[] {}, normal);
		return states;
	}

	/**
	 * Set a color of a drawable
	 * @param d drawable whose color we want to tint
	 * @param color color to tint with
	 */
	public static void setDrawableColor(Drawable d, int color)
	{
		if (d == null)
			return;

		// mutate() keeps the tint from spreading to other drawables loaded from the same resource.
		d.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
	}

	/**
	 * Create a horizontally mirrored drawable
	 * @param d drawable to mirror
	 * @return mirrored drawable, or null if d is null
	 */
	public static Drawable getMirroredDrawable(Drawable d)
	{
		if (d == null)
			return null;

		LayerDrawable mirrorDrawable = new LayerDrawable(new Drawable[] { d })
		{
			@Override
			public void draw(
				Canvas canvas)
			{
				canvas.save();
				// Flips x about the centre of the wrapped drawable's bounds. save() and restore()
				// keep the flip from affecting later drawing on the same canvas.
				canvas.scale(-1, 1, d.getBounds().width() / 2.0f,
					d.getBounds().height() / 2.0f);
				super.draw(canvas);
				canvas.restore();
			}
		};

		return mirrorDrawable;
	}

	/**
	 * Mirror the drawable if the layout is right-to-left
	 * @param drawable drawable to mirror
	 * @return mirrored drawable in RTL, otherwise the drawable itself
	 */
	public static Drawable getRtlMirroredDrawable(Drawable drawable)
	{
		if (ViewUtil.API.isRtl()) // RTL?
			return getMirroredDrawable(drawable);
		else
			return drawable;
	}

	/**
	 * Layer bitmaps to one if one of them must be bigger than other it will be centered.
	 *
	 * @param bitmap1 top bitmap.
	 * @param bitmap2 down bitmap.
	 *
	 * @return single layered bitmap.
	 */
	public static Bitmap layerBitmaps(
		Bitmap bitmap1,
		Bitmap bitmap2)
	{
		// The canvas is the larger of both widths by the sum of both heights. bitmap1 sits at the
		// top and bitmap2 under it, each centred horizontally. For example, 100x50 over 200x80
		// gives a 200x130 bitmap, with bitmap1 at x = 50 and bitmap2 at y = 50.
		int width = Math.max(bitmap1.getWidth(), bitmap2.getWidth());
		Bitmap _bitmap =
			Bitmap.createBitmap(width, bitmap1.getHeight()
				+ bitmap2.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(_bitmap);
		canvas.drawBitmap(bitmap1, (width - bitmap1.getWidth()) / 2.0f, 0, null);
		canvas.drawBitmap(bitmap2, (width - bitmap2.getWidth()) / 2.0f, (float) bitmap1.getHeight(), null);

		return _bitmap;
	}

	/**
	 * Merge bottom image with different other images one by one.
	 *
	 * @param bottomImage bottom image.
	 * @param overlayImage all images which should be layered above bottom image.
	 *
	 * @return single merged bitmap.
	 */
	public static Bitmap mergeOverlayImage(
		Bitmap bottomImage,
		Bitmap... overlayImage)
	{
		Bitmap _bitmap = Bitmap.createBitmap(bottomImage.getWidth(), bottomImage.getHeight(), bottomImage.getConfig());

		Canvas canvas = new Canvas(_bitmap);
		canvas.drawBitmap(bottomImage, 0, 0, null);

		for (Bitmap bitmap : overlayImage)
		{
			// Each overlay is centred on the bottom image, and later arguments are drawn over
			// earlier ones. With no overlays the result is a plain copy of bottomImage.
			canvas.drawBitmap(
				bitmap,
				(bottomImage.getWidth() - bitmap.getWidth()) / 2.0f,
				(bottomImage.getHeight() - bitmap.getHeight()) / 2.0f,
				null);
		}

		return _bitmap;
	}

	/**
	 * Returns default preview of image.
	 *
	 * @param qr qr bitmap.
	 * @param qrSize qr size.
	 */
	public static Bitmap getDefaultPreview(
		Bitmap qr,
		int qrSize)
	{
		// White square of qrSize with qr centred on it. If allocation fails, qr is returned
		// unchanged.
		Bitmap lowResPreview = getColorBitmap(Color.WHITE, qrSize);

		if (lowResPreview == null)
			return qr;

		return DrawableUtil.mergeOverlayImage(lowResPreview, qr);
	}

	/**
	 * Get rounded corner bitmap.
	 *
	 * @param source drawable to round.
	 * @param roundedCornerX x radius of the corners.
	 * @param roundedCornerY y radius of the corners.
	 */
	public static Bitmap getRoundedCornerBitmap(Drawable source, int roundedCornerX, int roundedCornerY)
	{
		return getRoundedCornerBitmap(drawableToBitmap(source), roundedCornerX, roundedCornerY);
	}

	/**
	 * Get rounded corner bitmap.
	 *
	 * @param source bitmap to round.
	 * @param roundedCornerX x radius of the corners.
	 * @param roundedCornerY y radius of the corners.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap source, int roundedCornerX, int roundedCornerY)
	{
		final Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());
		final RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);

		// The rounded rectangle is drawn first as a mask. SRC_IN then keeps source pixels only
		// where the mask is opaque, so only the mask's alpha matters, not its colour. The xfermode
		// must be set after the mask is drawn.
		canvas.drawRoundRect(rectF, roundedCornerX, roundedCornerY, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(source, rect, rect, paint);

		return output;
	}

	/**
	 * Get circle crop bitmap.
	 *
	 * @param source bitmap to crop.
	 */
	public static Bitmap getCircleCropBitmap(Bitmap source)
	{
		int width = source.getWidth();
		int height = source.getHeight();
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, width, height);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);

		float cx = width / 2.0f;
		float cy = height / 2.0f;
		// Integer halves are used for the radius. For example, 101x80 gives min(40, 50) = 40 with
		// the centre at (50.5, 40).
		float radius = Math.min(height / 2, width / 2);
		canvas.drawCircle(cx, cy, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		canvas.drawBitmap(source, rect, rect, paint);

		return output;
	}

	/**
	 * Get circle crop bitmap.
	 *
	 * @param source drawable to crop.
	 */
	public static Bitmap getCircleCropBitmap(Drawable source)
	{
		return getCircleCropBitmap(drawableToBitmap(source));
	}

	/**
	 * Convert drawbale to bitmap.
	 *
	 * @param drawable drawable to convert.
	 */
	public static Bitmap drawableToBitmap (Drawable drawable)
	{
		// A BitmapDrawable returns the bitmap it already holds, not a new one.
		if (drawable instanceof BitmapDrawable)
		{
			BitmapDrawable bitmapDrawable = ((BitmapDrawable) drawable);
			if (bitmapDrawable.getBitmap() != null)
			{
				return bitmapDrawable.getBitmap();
			}
		}

		Bitmap bitmap;
		if(drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0)
		{
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		}
		else
		{
			// Drawables without an intrinsic size, such as colour drawables, are rendered into a
			// single pixel.
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		}

		Canvas canvas = new Canvas(bitmap);
		// This overwrites the bounds of the drawable that was passed in.
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Create avatar drawable for party.
	 *
	 * @param party party where we use uri and display name to generate image.
	 * @param bitmap image to apply.
	 */
	public static Drawable applyAvatarFunctions (StreamParty party, Bitmap bitmap)
	{
		RemoteUser remoteUser = party.toRemoteUser();

		String name;
		// The name falls back from the display name to the transport URI, then to the "unknown"
		// string.
		if (!TextUtils.isEmpty(remoteUser.getDisplayName()))
		{
			name = remoteUser.getDisplayName();
		}
		else
		{
			name = remoteUser.getTransportUri();
		}
		if(TextUtils.isEmpty(name))
		{
			name = AndroidUtil.getResources().getString(R.string.unknown);
		}

		AvatarDrawable result;
		if (bitmap == null)
		{
			String colorIndex = party.getAttribute("colorIndex");
			if (!TextUtils.isEmpty(colorIndex))
			{
				// colorIndex must be a decimal integer. Any other text makes parseInt throw
				// NumberFormatException.
				result = AvatarDrawable.getDefaultImage(name, Integer.valueOf(Integer.parseInt(colorIndex)));
			}
			else
			{
				result = AvatarDrawable.getDefaultImage(name, remoteUser.getTransportUri());
			}
		}
		else
		{
			result = AvatarDrawable.getDrawableFromBitmap(bitmap);
		}
		return result;
	}


	/**
	 * Return avatar drawable for contact.
	 *
	 * @param contact which should be used as default.
	 * @return generated default avatar drawable.
	 */
	public static Drawable getDefaultAvatarForContact (Contact contact)
	{
		// firstPhone stays null for a contact without a phone number.
		String firstPhone = contact.getFirstPhone() != null ? contact.getFirstPhone().cUri : null;
		return AvatarDrawable.getDefaultImage(contact.getDisplayName(), firstPhone);
	}

	/**
	 * Return avatar drawable of quick dial.
	 *
	 * @param qdialItem item which we want to create default avatar for.
	 */
	public static AvatarDrawable getDefaultAvatarForQuickDial (QuickDialItem qdialItem)
	{
		String text = qdialItem.getDisplayName() != null ? qdialItem.getDisplayName() : AndroidUtil.getResources().getString(R.string.unknown_party);
		return AvatarDrawable.getDefaultImage(text, qdialItem.getUri());
	}

	/**
	 * Loads the app icon and forms an AdaptiveIcon in the form of a bitmap from it.
	 *
	 * @param context parent context to load application icon from
	 * @return An AdaptiveIcon bitmap version of the application icon
	 */
	public static Bitmap getAppActionIconBitmap (Context context) throws PackageManager.NameNotFoundException {

		PackageManager pm = context.getPackageManager();
		Drawable icon = pm.getApplicationIcon(AndroidUtil.getApplication().getPackageName());

		boolean isAdaptiveIcon = icon instanceof AdaptiveIconDrawable;
		int iconSize = getAppActionIconSize();

		Drawable[] layers;
		if (isAdaptiveIcon)
		{
			// The background layer is drawn first and the foreground on top of it.
			layers = new Drawable[2];
			layers[0] = ((AdaptiveIconDrawable) icon).getBackground();
			layers[1] = ((AdaptiveIconDrawable) icon).getForeground();
		}
		else // if not AdaptiveIcon just create layer drawable from copy of icon
		{
			layers = new Drawable[1];
			layers[0] = icon;
		}
		LayerDrawable layerDrawable = new LayerDrawable(layers);

		Bitmap adaptiveIconBitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
		// White shows through transparent parts of the icon.
		adaptiveIconBitmap.eraseColor(Color.WHITE); // add white background
		Canvas canvas = new Canvas(adaptiveIconBitmap);

		// Determine layer drawing bounds to display app icon in bitmap
		int saferOffset = (int) (iconSize * 0.15);
		int appBottomRightBound = (int) (iconSize * 0.85);
		if (!isAdaptiveIcon) // copy of icon
		{
			layerDrawable.setBounds(saferOffset, saferOffset, appBottomRightBound, appBottomRightBound);
		}
		else // adaptive bitmap
		{
			layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		}

		layerDrawable.draw(canvas);

		return adaptiveIconBitmap;
	}

	/**
	 * Returns the pixel size of the app action icon for the current system
	 *
	 * @return pixel size of the app action icon for this android system
	 */
	public static int getAppActionIconSize()
	{
		float density = AndroidUtil.getAndroidMetrics().getScreenDensity();

		int xxxhdpi = 128;
		int xxhdpi = 96;
		int xhdpi = 64;
		int hdpi = 48;
		int mdpi = 32;
		int ldpi = 24;

		// xxxhdpi
		if (density >= 4.0f) return xxxhdpi; // scale factor 4

		if (density >= 3.0f) // xxhdpi or xxxhdpi
			return (Math.abs(density - 3f) <= Math.abs(density - 4f)) ? xxhdpi : xxxhdpi; // scale factor 3 or 4

		if (density >= 2.0f) // xhdpi or xxhdpi
			return (Math.abs(density - 2f) <= Math.abs(density - 3f)) ? xhdpi : xxhdpi; // scale factor 2 or 3

		// hdpi or xhdpi
		if (density >= 1.5f)
			return (Math.abs(density - 1.5f) <= Math.abs(density - 2f)) ? hdpi : xhdpi;  // scale factor 1.5 or 2

		// mdpi or hdpi
		if (density >= 1.0f)
			return (Math.abs(density - 1f) <= Math.abs(density - 1.5f)) ? mdpi : hdpi;  // scale factor 1 or 1.5

		// ldpi or mdpi
		if (density >= 0.75f)
			return (Math.abs(density - 0.75f) <= Math.abs(density - 1f)) ? ldpi : mdpi;  // scale factor 0.75 or 1

		// guess ldpi
		return ldpi;
	}

	/**
	 * Returns the application icon from this application as an Icon instance.
	 *
	 * @param context parent context to load application icon from
	 * @return the application Icon drawable
	 */
	public static Icon getApplicationIcon(Context context)
	{
		try
		{
			// createWithAdaptiveBitmap needs API 26. Older systems, and a failed icon lookup, use
			// the mipmap resource.
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
					Icon.createWithAdaptiveBitmap(getAppActionIconBitmap(context)) :
					Icon.createWithResource(context, R.mipmap.icon);
		}
		catch (PackageManager.NameNotFoundException exception)
		{
			LOG.error("Failed to load adaptive icon bitmap.", exception);
			return Icon.createWithResource(context, R.mipmap.icon);
		}
	}

}
