/*
 * Opens a theme resource packaged in the app's assets, located by a path kept as a string. open()
 * yields a stream and openFd() yields a descriptor; when the asset manager throws, either one logs
 * the error and returns null.
 */
package cz.dorvezo.theme.variant;

import android.content.res.AssetFileDescriptor;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.theme.Theme;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Asset variant representation.
 */
public class AssetVariant extends Variant
{
	private static final Log LOG = Theme.createLog(AssetVariant.class);

	private final String mPath;

	public AssetVariant(File path)
	{
		// Only the path string is kept, since AssetManager resolves it relative to the assets root
		// and never reads the given File from disk.
		mPath = path.getPath();
	}

	/**
	 * Tries to open this variant's asset as {@link InputStream}.
	 *
	 * @return opened stream, if successful, otherwise {@code null}
	 */
	@Override
	public InputStream open()
	{
		try
		{
			// The caller owns the returned stream and must close it.
			InputStream stream = AndroidUtil.getResources().getAssets().open(mPath);
			LOG.debug("Loaded “%s” from assets", mPath);
			return stream;
		}
		catch (IOException e)
		{
			LOG.error("Failed to load asset “%s”: %s", mPath, e);
			return null;
		}
	}

	@Override
	public AssetFileDescriptor openFd()
	{
		try
		{
			// AssetManager.openFd works only for assets stored uncompressed in the package; for a
			// compressed asset it throws, and this method returns null through the catch below.
			AssetFileDescriptor descriptor = AndroidUtil.getResources().getAssets().openFd(mPath);
			LOG.debug("Loaded “%s” from assets", mPath);
			return descriptor;
		}
		catch (IOException e)
		{
			LOG.error("Failed to load asset “%s”: %s", mPath, e);
			return null;
		}
	}

	@Override
	public String toString()
	{
		return String.format(Locale.ROOT, "asset:%s", mPath);
	}
}
