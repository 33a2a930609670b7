/*
 * Opens a variant file from the theme directory on disk. The stored relative path is resolved
 * against ThemeUtil.getThemePath() on every open() or openFd() call. Any IOException is logged and
 * turned into a null result.
 */
package cz.dorvezo.theme.variant;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import cz.dorvezo.ali.Log;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.theme.ThemeUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Theme variant representation.
 */
public class ThemeVariant extends Variant
{
	private static final Log LOG = Theme.createLog(ThemeVariant.class);

	private final File mPath;

	public ThemeVariant(File path)
	{
		// The path stays relative here and is resolved only when the file is opened.
		mPath = path;
	}

	/**
	 * Tries to open this variant's theme file as {@link InputStream}.
	 *
	 * @return opened stream, if successful, otherwise {@code null}
	 */
	@Override
	public InputStream open()
	{
		try
		{
			// A missing file throws FileNotFoundException, which is an IOException and so ends in
			// the null return; the caller must close a returned stream.
			InputStream stream =
					new FileInputStream(new File(ThemeUtil.getThemePath(), mPath.getPath()));
			LOG.debug("Loaded “%s” from theme", mPath);
			return stream;
		}
		catch (IOException e)
		{
			LOG.error("Failed to load “%s” from theme: %s", mPath, e);
			return null;
		}
	}

	@Override
	public AssetFileDescriptor openFd()
	{
		// Try-with-resources closes this stream when the method returns, so its descriptor is
		// duplicated first. The duplicate stays open on its own and belongs to the returned
		// AssetFileDescriptor.
		try (FileInputStream theme = new FileInputStream(new File(ThemeUtil.getThemePath(), mPath.getPath())))
		{
			ParcelFileDescriptor descriptor = ParcelFileDescriptor.dup(theme.getFD());
			LOG.debug("Loaded “%s” from theme", mPath);
			// The descriptor covers the whole file: offset 0 and the length reported by
			// getStatSize().
			return new AssetFileDescriptor(descriptor, 0, descriptor.getStatSize());
		}
		catch (IOException e)
		{
			LOG.error("Failed to load “%s” from theme: %s", mPath, e);
			return null;
		}
	}

	@Override
	public String toString()
	{
		return String.format(Locale.ROOT, "theme:%s", mPath);
	}
}
