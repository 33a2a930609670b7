/*
 * Supplies one shared theme for the app: a lazily created singleton, whose class is picked from
 * manifest meta-data, holds colors, dimensions, drawables, forms and a stylesheet that are all
 * built on the first getter call and cleared by reload(). The static helpers route through
 * instance() and turn a Resources.NotFoundException into a logged null. Named files are resolved
 * as variants, looked up first under the theme folder on disk and then in the APK assets, and
 * open/openFd return only the default variant. The JSON groups are read from assets in a fixed
 * path order, and colors from theme.xml are injected last. apply() styles a view and then fires
 * and clears the onDone callbacks.
 */
package cz.dorvezo.theme;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.ali.support.CloseableSet;
import cz.dorvezo.app.Application;
import cz.dorvezo.commons.ref.Lazy;
import cz.dorvezo.commons.util.CollectionUtil;
import cz.dorvezo.reflect.Inflater;
import cz.dorvezo.theme.variant.AssetVariant;
import cz.dorvezo.theme.variant.ThemeVariant;
import cz.dorvezo.theme.variant.Variant;
import cz.dorvezo.theme.variant.Variants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class Theme
{
	private static final Log LOG = new Log(Theme.class);
	/**
	 * Callbacks fired once by apply() and then cleared; being a HashSet, their call order is not
	 * defined and a callback added twice runs once.
	 */
	public static final Set<OnDone> onDone = new HashSet<OnDone>();
	
	public static final int MDPI = 160;
	public static final int HDPI = 240;
	public static final int XHDPI = 320;
	public static final int XXHDPI = 480;
	
	@Retention(RetentionPolicy.SOURCE)
	public @interface Dpi {}
	
	public static final String THEME_XML = "theme.xml";
	
	private static final String META_THEME = "cz.dorvezo.theme";
	
	/**
	 * Computed once and kept in mDpi until reload() sets it back to null.
	 */
	public static synchronized int getDpi()
	{
		Integer dpi = mDpi;
		if (dpi == null)
		{
			//noinspection ResourceType
			dpi = computeDpi();
			mDpi = dpi;
		}
		return dpi;
	}

	@JNI
	public static String getResolution()
	{
		switch (getDpi())
		{
			case MDPI:
				return "mdpi";
			case HDPI:
				return "hdpi";
			case XHDPI:
				return "xhdpi";
			case XXHDPI:
				return "xxhdpi";
			default:
				throw new IllegalStateException("Unsupported DPI: " + getDpi());
		}
	}
	
	public static Integer getColor(String key)
	{
		try
		{
			return Theme.instance().getColors().get(key);
		}
		catch (Resources.NotFoundException e)
		{
			LOG.error("Unable to get color: %s, %s", key, e);
			return null;
		}
	}
	
	/**
	 * Rounds the device density up to the next supported bucket: 120 gives MDPI, 213 gives HDPI
	 * (240), 400 gives XXHDPI, and anything above 480 stays at XXHDPI.
	 */
	private static int computeDpi()
	{
		int dpi = AndroidUtil.getResources().getConfiguration().densityDpi;
		if (dpi <= MDPI) return MDPI;
		if (dpi <= HDPI) return HDPI;
		if (dpi <= XHDPI) return XHDPI;
		return XXHDPI;
	}
	
	public static int getColorInt(String key)
	{
		// A missing or unloadable color becomes the value of Colors.Standard.NONE, so callers
		// always get an int.
		return CollectionUtil.coalesce(getColor(key), Integer.valueOf(Colors.Standard.NONE.value)).intValue();
	}

	public static Drawable getDrawable(String key)
	{
		try
		{
			return Theme.instance().getDrawables().get(key);
		}
		catch (Resources.NotFoundException e)
		{
			LOG.error("Unable to get drawable: %s, %s", key, e);
			return null;
		}
	}

	public static Drawable getDrawable(Json key)
	{
		try
		{
			return Theme.instance().getDrawables().get(key);
		}
		catch (Resources.NotFoundException e)
		{
			LOG.error("Unable to get drawable: %s, %s", key, e);
			return null;
		}
	}

	public static Json getForm(String key)
	{
		try
		{
			return Theme.instance().getForms().get(key);
		}
		catch (Resources.NotFoundException e)
		{
			LOG.error("Unable to get form: %s, %s", key, e);
			return null;
		}
	}

	public static String getString(Json key)
	{
		try
		{
			return Strings.get(key);
		}
		catch (Resources.NotFoundException e)
		{
			LOG.error("Unable to get string: %s, %s", key, e);
			return null;
		}
	}

	@Deprecated
	public static String getString(String key)
	{
		try
		{
			return Strings.get(key);
		}
		catch (Resources.NotFoundException e)
		{
			LOG.error("Unable to get string: %s, %s", key, e);
			return null;
		}
	}


	@Deprecated
	public static String getStringByKey(String key) {
		try {
			return Strings.getByKey(key);
		} catch (Resources.NotFoundException e) {
			LOG.error("Unable to get string: %s, %s", key, e);
			return null;
		}
	}

	/**
	 * Names are matched on the part before the first dot, so for the name "button",
	 * "button.hdpi.png" becomes one variant keyed by its file name, while a bare "button" entry is
	 * walked as a folder. If the disk lookup finds anything, the assets are not searched. An asset
	 * folder that does not exist gives null; other listing errors are logged and whatever was
	 * collected is kept.
	 */
	public Variants find(File folder, String name)
	{
		// Check the file system first.
		File themePath = ThemeUtil.getThemePath();
		if (themePath != null)
		{
			Variants variants = findInFilesystem(ThemeVariant::new, themePath, folder, name);
			if (variants != null)
				return variants;
		}
		
		Variants variants = new Variants();
		AssetManager manager = AndroidUtil.getResources().getAssets();
		try
		{
			for (String resource: manager.list(folder.getPath()))
			{
				String[] parts = resource.split("\\.", 2);
				if (parts[0].equals(name))
				{
					if (parts.length == 1)
					{
						addVariants(variants, manager, folder, new File(name));
					}
					else
					{
						File more = new File(resource);
						
						// An empty folder means the asset root; joining it with new File(folder,
						// resource) would produce a path starting with "/", which the asset
						// manager does not resolve.
						if (TextUtils.isEmpty(folder.getPath()))
						{
							variants.put(new AssetVariant(more), more);
						}
						else
						{
							variants.put(new AssetVariant(new File(folder, resource)), more);
						}
					}
				}
			}
		}
		catch (FileNotFoundException e)
		{
			return null;
		}
		catch (IOException e)
		{
			LOG.error("Failed listing \u201c%s\u201d in assets: %s", folder, e);
		}
		
		return variants.isEmpty() ? null : variants;
	}
	
	private void addVariants(Variants variants, AssetManager manager, File folder, File subfolder)
	{
		// Same root handling as in find: with an empty folder the subfolder is used as is, so that
		// no leading "/" appears.
		File path = TextUtils.isEmpty(folder.getPath()) ? subfolder : new File(folder, subfolder.getPath());
		try
		{
			for (String resource: manager.list(path.getPath()))
			{
				// An entry without a dot counts as a folder and is walked with the same root, so
				// the keys stay relative to the name folder, e.g. "button/hdpi/normal.png".
				if (resource.indexOf('.') == -1)
				{
					addVariants(variants, manager, folder, new File(subfolder, resource));
				}
				else
				{
					variants.put(new AssetVariant(new File(path, resource)),
						new File(subfolder, resource));
				}
			}
		}
		catch (IOException e)
		{
			LOG.error("Failed listing \u201c%s\u201d in assets: %s", path, e);
		}
	}
	
	@FunctionalInterface
	protected interface VariantConstructor {
		Variant construct(File path);
	}
	/**
	 * Variants get paths relative to baseFolder (folder plus file), and keys relative to folder.
	 * It returns null if the folder can't be listed or nothing matches, which lets find fall back
	 * to assets.
	 */
	protected Variants findInFilesystem(VariantConstructor variantCtor, File baseFolder, File folder, String name)
	{
		File folderFull = new File(baseFolder, folder.getPath());
		File[] files = folderFull.listFiles();
		if (files == null)
			return null;
		
		Variants variants = new Variants();
		for (File file : files)
		{
			String fileName = file.getName();
			String[] parts = fileName.split("\\.", 2);
			if (parts[0].equals(name))
			{
				if (parts.length == 1)
				{
					addVariantsInFilesystem(variants, variantCtor, folderFull, folder, new File(name));
				}
				else
				{
					variants.put(variantCtor.construct(new File(folder, fileName)),
							new File(fileName));
				}
			}
		}
		
		if (variants.isEmpty())
			return null;

		return variants;
	}
	
	/**
	 * Merges asset and disk names with everything from the first dot on removed, so
	 * "icon.hdpi.png" and "icon.png" both add "icon" once. An asset listing error is printed and
	 * the disk half still runs.
	 */
	public Set<String> getListOfFiles(File baseFolder, File folder)
	{
		Set<String> result = new HashSet<>();

		AssetManager assetManager = AndroidUtil.getResources().getAssets();
		try
		{
			String[] files = assetManager.list(folder.getPath());
			for (String file: files)
			{
				String fileName = file.split("\\.")[0];
				result.add(fileName);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		

		File folderFull = new File(baseFolder, folder.getPath());
		File[] files = folderFull.listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				String fileName = file.getName().split("\\.")[0];
				result.add(fileName);
			}
		}
		return result;
	}

	/**
	 * Same union as getListOfFiles, but with full file names, so "icon.png" and "icon.hdpi.png"
	 * stay as separate entries.
	 */
	public Set<String> getListOfFilesWithExt(File baseFolder, File folder)
	{
		Set<String> result = new HashSet<String>();

		AssetManager assetManager = AndroidUtil.getResources().getAssets();
		try
		{
			String[] files = assetManager.list(folder.getPath());
			Collections.addAll(result, files);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}


		File folderFull = new File(baseFolder, folder.getPath());
		File[] files = folderFull.listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				result.add(file.getName());
			}
		}
		return result;
	}
	private void addVariantsInFilesystem(Variants variants, VariantConstructor variantCtor, File baseFolder, File folder, File subfolder)
	{
		File fullSubfolder = new File(baseFolder, subfolder.getPath());
		File[] files = fullSubfolder.listFiles();

		if (files == null)
			return;

		for (File file : files)
		{
			// Ignore hidden files.
			if (file.getName().charAt(0) == '.')
				continue;

			File relativePath = new File(subfolder, file.getName());
			if (file.getName().indexOf('.') == -1)
			{ // recursively iterate through the folders
				addVariantsInFilesystem(variants, variantCtor, baseFolder, folder, relativePath);
			}
			else
			{
				variants.put(variantCtor.construct(new File(folder, relativePath.getPath())),
						relativePath);
			}
		}
	}
	
	public final InputStream open(String name, final String format)
	{
		return open(null, name, new String[] { format });
	}

	public final InputStream open(String name, final String[] formats)
	{
		return open(null, name, formats);
	}
	
	/**
	 * Opens the default variant of a file in the given format.
	 */
	public final InputStream open(File prefix, String name,
			final String format)
	{
		return open(prefix, name, new String[] { format });
	}
	
	/**
	 * Opens the default variant of a file in one of the given formats.
	 */
	public final InputStream open(File prefix, String name, final String[] formats)
	{
		Variant variant = getVariant(prefix, name, formats);
		return variant != null ? variant.open() : null;
	}
	
	/**
	 * Opens a descriptor for the default variant of a file in one of the given formats.
	 */
	public final AssetFileDescriptor openFd(File prefix, String name, final String[] formats)
	{
		Variant variant = getVariant(prefix, name, formats);
		return variant != null ? variant.openFd() : null;
	}
	
	private Variant getVariant(File prefix, String name, final String[] formats)
	{
		// Search the specified folder.
		if (prefix == null)
		{
			// An empty prefix makes find list the root of the theme folder and the asset root.
			prefix = new File("");
		}
		
		Variants variants = find(prefix, name);
		if (variants == null)
			return null;

		// Only the entry whose qualifier set is empty counts as the default. Its format must be
		// one of the requested formats, else the lookup fails instead of trying other entries.
		for (Map.Entry<Set<String>, Variant> entry : variants.entrySet())
		{
			// Try the default.
			if (entry.getKey().isEmpty())
			{
				Variant variant = entry.getValue();
				for(String format : formats)
				{
					// Check the format.
					if (variant.getFormat().equals(format))
					{
						// Success.
						return variant;
					}
				}
						
				LOG.error("Unsupported format \u201c%s\u201d: %s/%s",
					variant.getFormat(), prefix, name);
					
				return null;
			}
		}

		LOG.error("Multiple variants but none default: %s/%s", prefix, name);
		return null;
	}
	
	/**
	 * The manifest meta-data gives a class name relative to this package, so "Custom" resolves to
	 * "cz.dorvezo.theme.Custom". A missing or uninflatable class falls back to the base Theme.
	 */
	private static Theme create()
	{
		// For each application a different theme
		String themeName = Application.instance().getMetaData().getString(META_THEME);
		if (themeName == null)
		{
			LOG.fail("No \u201c%s\u201d meta-data in manifest, using theme class \u201c%s\u201d", META_THEME, Theme.class.getSimpleName());
			return new Theme();
		}
		
		Inflater<Theme> inflater =  new Inflater<Theme>();
		
		// The meta-data value is relative to this package, e.g. "Custom" gives
		// "cz.dorvezo.theme.Custom".
		String themeFullName = Theme.class.getPackage().getName() + "." + themeName;
		Theme theme =  inflater.inflate(AndroidUtil.getContext(), themeFullName);
		if (theme == null)
		{
			LOG.fail("Failed to inflate theme class \u201c%s\u201d, falling back to \u201c%s\u201d", themeName, Theme.class.getSimpleName());
			return new Theme();
		}
		LOG.debug("Loaded theme: %s", themeName);
		return theme;
	}
	
	/**
	 * Each getter checks only its own field, but load() refills all five, so the first call to any
	 * of them loads everything.
	 */
	public synchronized Colors getColors()
	{
		if (mColors == null)
			load();
		return mColors;
	}
	
	public synchronized Drawables getDrawables()
	{
		if (mDrawables == null)
			load();
		return mDrawables;
	}
	
	public synchronized Dimensions getDimensions()
	{
		if (mDimensions == null)
			load();
		return mDimensions;
	}
	
	public synchronized Forms getForms()
	{
		if (mForms == null)
			load();
		return mForms;
	}
	
	public synchronized Stylesheet getStylesheet()
	{
		if (mStylesheet == null)
			load();
		return mStylesheet;
	}
	
	protected synchronized void load()
	{
		LOG.info("Loading themes");
		// The shared set is closed after each constructor returns, so the JSON parsed for one
		// group is released before the next group is parsed.
		CloseableSet closeables = new CloseableSet();
		mColors = new Colors(loadDicts(closeables, "colors"));
		closeables.close();
		mDimensions = new Dimensions(loadDicts(closeables, "dimens"));
		closeables.close();
		mDrawables = new Drawables();
		mForms = new Forms();
		mStylesheet = new Stylesheet(loadArrays(closeables, "style"));
		closeables.close();
		
		// Runs after the JSON colors are built, so entries from theme.xml on disk are injected on
		// top of them. A missing file is only logged.
		try (Xml theme = Xml.load(new File(ThemeUtil.getThemePath(), THEME_XML)))
		{
			if (theme == null)
			{
				LOG.error("Failed to load \u201c%s\u201d", THEME_XML);
			}
			else
			{
				mColors.inject(readXmlColors(theme));
			}
		}
	}
	
	/**
	 * Only clears the cached data; the Theme instance itself is kept, and the next getter or
	 * apply() rebuilds from the current files.
	 */
	public synchronized void reload()
	{
		LOG.info("Invalidating themes");
		
		// Clear everything.
		mDpi = null;
		mColors = null;
		mDimensions = null;
		mDrawables = null;
		mForms = null;
		mStylesheet = null;
		AndroidUtil.stringsLoader.reset();
	}
	
	/**
	 * Each path is split at its first "/" only, so at every level an entry that still has a folder
	 * part comes before a plain file. For example, "colors/a/x.json" sorts before "colors/b.json",
	 * which sorts before "colors.json". Plain names at the same level compare alphabetically. Zero
	 * comes only for identical strings, so the TreeSet drops only exact duplicates.
	 */
	private static final Comparator<String> PATH_COMPARATOR = new Comparator<String>()
	{
		@Override
		public int compare(String a, String b)
		{
			String[] al = a.split("/", 2);
			String[] bl = b.split("/", 2);
			
			// Paths with more segments come first.
			if (al.length != bl.length)
				return bl.length-al.length;
			
			// Compare file--and folder names alphabetically to keep the order deterministic.
			int c = al[0].compareTo(bl[0]);
			if (c != 0) return c;
			
			if (al.length == 1)
				return 0;
			
			return compare(al[1], bl[1]);
		}
	};
	
	private List<Json.Array> loadArrays(CloseableSet closeables, String folder)
	{
		List<Json.Array> arrays = new LinkedList<Json.Array>();
		// The set and its comparator fix the load order: files in nested folders come first and
		// the top-level "<folder>.json" comes last.
		Set<String> files = new TreeSet<String>(PATH_COMPARATOR);
		
		// Added even if the asset doesn't exist; the FileNotFoundException below just skips it.
		files.add(folder+".json");
		gatherFiles(files, folder);
		
		for (String file: files)
		{
			try (InputStream in = AndroidUtil.getResources().getAssets().open(file))
			{
				Json json = closeables.add(Json.parse(in));
				if (json == null)
				{
					LOG.warning("Failed to parse \u201c%s\u201d", file);
				}
				else
				{
					if (json.isArray())
					{
						arrays.add(json.asArray());
					}
					else
					{
						// A top-level value that is not an array is wrapped in a one-element
						// array, so the Stylesheet always receives arrays.
						Json.Array array = closeables.add(new Json.Array());
						array.add(json);
						arrays.add(array);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// Missing files are skipped.
			}
			catch (IOException e)
			{
				LOG.warning("Failed to read \u201c%s\u201d: %s", file, e);
			}
		}
		
		return arrays;
	}

	
	private List<Json.Dict> loadDicts(CloseableSet closeables, String folder)
	{
		List<Json.Dict> dicts = new LinkedList<Json.Dict>();
		Set<String> files = new TreeSet<String>(PATH_COMPARATOR);
		
		files.add(folder+".json");
		gatherFiles(files, folder);
		
		for (String file: files)
		{
			try (InputStream in = AndroidUtil.getResources().getAssets().open(file))
			{
				Json.Dict dict = Json.Dict.parse(in);
				if (dict == null)
				{
					LOG.warning("Failed to parse \u201c%s\u201d", file);
				}
				else
				{
					dicts.add(closeables.add(dict));
				}
			}
			catch (FileNotFoundException e)
			{
				// Missing files are skipped.
			}
			catch (IOException e)
			{
				LOG.warning("Failed to read \u201c%s\u201d: %s", file, e);
			}
		}
		
		return dicts;
	}
	
	/**
	 * Walks the asset folder depth-first: names ending in ".json" are collected with their full
	 * path, and anything else is listed again as a subfolder.
	 */
	private void gatherFiles(Set<String> files, String folder)
	{
		try
		{
			for (String path: AndroidUtil.getResources().getAssets().list(folder))
			{
				path = folder + "/" + path;
				if (path.endsWith(".json"))
					files.add(path);
				else
					gatherFiles(files, path);
			}
		}
		catch (FileNotFoundException e)
		{
			// Skip non-existing folders.
		}
		catch (IOException e)
		{
			LOG.error("Failed to list assets in \u201c%s\u201d: %s", folder, e);
		}
	}

	/**
	 * Loads only when the stylesheet is missing, then runs each pending callback once; callbacks
	 * added afterwards wait for the next apply().
	 */
	public synchronized void apply(View view)
	{
		if (mStylesheet == null)
			load();
		mStylesheet.apply(view);

		for (OnDone cb : onDone)
		{
			cb.onThemeDone();
		}
		onDone.clear();
	}

	/**
	 * Reads <colors><color name="…" value="…"/></colors>; other child elements are ignored,
	 * incomplete entries are logged and skipped, and a missing <colors> element gives an empty
	 * dict.
	 */
	protected Json.Dict readXmlColors(Xml xml)
	{
		Json.Dict colors = new Json.Dict();

		Xml xcolors = xml.getChild("colors");
		if (xcolors == null)
			return colors;
		
		for (Xml xcolor: xcolors.getChildren())
		{
			if (!xcolor.getName().equals("color"))
				continue;
			
			String key = xcolor.getAttribute("name");
			String value = xcolor.getAttribute("value");
			if (key == null  ||  value == null)
			{
				LOG.error("Color without name or value");
				continue;
			}
			
			colors.put(key, value);
		}
		
		return colors;
	}

	public void logException(String text, Object... args)
	{
		LOG.error(text, args);
	}

	protected Colors mColors;
	protected Drawables mDrawables;
	protected Dimensions mDimensions;
	protected Forms mForms;
	protected Stylesheet mStylesheet;
	
	public interface OnDone
	{
		void onThemeDone();
	}
	
	/**
	 * Static, so the DPI bucket is shared by all Theme instances. It is null until getDpi() first
	 * runs.
	 */
	private static Integer mDpi = null;
	
	public static boolean DEBUG = false;
	/**
	 * Theme::create runs on the first instance() call, so the manifest and inflater are read only
	 * then.
	 */
	private static final Lazy<Theme> sInstance = Lazy.of(Theme::create);

	public static Theme instance()
	{
		return sInstance.get();
	}

	/**
	 * Returns a logger scoped to the given class, made from this class's LOG.
	 */
	public static Log createLog(Class<?> cls)
	{
		return LOG.scopedFor(cls);
	}

	
}
