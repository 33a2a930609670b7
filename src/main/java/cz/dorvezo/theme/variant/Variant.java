package cz.dorvezo.theme.variant;

import android.content.res.AssetFileDescriptor;

import java.io.InputStream;

/**
 * One file of a theme resource, in the theme folder or in the assets.
 */
public abstract class Variant
{
	/**
	 * Everything after the first dot of the file name, for example "png", "9.png" or "json". Set
	 * by {@link Variants#put(Variant, java.io.File)}.
	 */
	String mFormat;

	/**
	 * @return a new stream the caller closes, or null if the file cannot be opened
	 */
	public abstract InputStream open();

	/**
	 * @return a descriptor the caller closes, or null if the file cannot be opened so
	 */
	public abstract AssetFileDescriptor openFd();

	public String getFormat()
	{
		return mFormat;
	}
}
