package cz.dorvezo.theme;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The theme installed on the device: a folder in the engine's data folder that {@link Theme}
 * searches before the assets, filled from a zip archive the engine downloads.
 */
public final class ThemeUtil
{
	private static final Log LOG = new Log(ThemeUtil.class);

	private static final String THEME_FOLDER = "cloudtheme";
	/** Where {@link #extract} unpacks an archive until {@link #apply} puts it in place. */
	private static final String STAGING_FOLDER = "cloudtheme.new";

	private ThemeUtil() {}

	/**
	 * Creates the folder when missing, so a theme can be installed into it.
	 *
	 * @return the theme folder, or null while the engine's data folder is not known (the library
	 *         is not loaded)
	 */
	public static File getThemePath()
	{
		File data = getDataPath();
		if (data == null)
			return null;

		File path = new File(data, THEME_FOLDER);
		if (!path.isDirectory() && !path.mkdirs())
			LOG.warning("Cannot create theme folder %s", path);
		return path;
	}

	/**
	 * Unpacks a theme archive (zip) to be used by the next {@link #apply()}. Entries that would
	 * land outside the folder are refused, and so is the whole archive.
	 *
	 * @return whether the archive was unpacked completely
	 */
	public static boolean extract(File archive)
	{
		File data = getDataPath();
		if (data == null)
		{
			LOG.error("No data folder to extract theme %s to", archive);
			return false;
		}

		File staging = new File(data, STAGING_FOLDER);
		delete(staging);
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archive)))
		{
			String root = staging.getCanonicalPath() + File.separator;
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
			{
				File target = new File(staging, entry.getName());
				if (!target.getCanonicalPath().startsWith(root))
					throw new IOException("Entry outside of the theme: " + entry.getName());

				if (entry.isDirectory())
				{
					mkdirs(target);
				}
				else
				{
					mkdirs(target.getParentFile());
					try (OutputStream out = new FileOutputStream(target))
					{
						copy(zip, out);
					}
				}
			}
			LOG.info("Extracted theme %s", archive);
			return true;
		}
		catch (IOException e)
		{
			LOG.error("Failed to extract theme %s: %s", archive, e);
			delete(staging);
			return false;
		}
	}

	/**
	 * Replaces the installed theme by the one last extracted, if any, and shows it.
	 */
	public static void apply()
	{
		File data = getDataPath();
		if (data != null)
		{
			File staging = new File(data, STAGING_FOLDER);
			if (staging.isDirectory())
			{
				File path = new File(data, THEME_FOLDER);
				delete(path);
				if (!staging.renameTo(path))
					LOG.error("Failed to install theme into %s", path);
			}
		}
		reloadAndRefresh();
	}

	/**
	 * Forgets every loaded theme file and text, and recreates the open screens.
	 */
	public static void reloadAndRefresh()
	{
		Theme.instance().reload();
		refresh();
	}

	/**
	 * Forgets the loaded texts only, and recreates the open screens.
	 */
	public static void translationsHotReload()
	{
		AndroidUtil.stringsLoader.reset();
		refresh();
	}

	private static void refresh()
	{
		AndroidUtil.handler.post(() -> Activity.forEach(android.app.Activity::recreate));
	}

	/**
	 * The native path is there only once the library is loaded.
	 */
	private static File getDataPath()
	{
		try
		{
			return Application.Path.data();
		}
		catch (UnsatisfiedLinkError e)
		{
			return null;
		}
	}

	private static void mkdirs(File folder) throws IOException
	{
		if (!folder.isDirectory() && !folder.mkdirs())
			throw new IOException("Cannot create " + folder);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
	}

	private static void delete(File file)
	{
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		if (file.exists() && !file.delete())
			LOG.warning("Cannot delete %s", file);
	}
}
