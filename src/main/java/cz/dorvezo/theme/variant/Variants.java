package cz.dorvezo.theme.variant;

import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.theme.Dimensions;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.LocaleUtil;
import cz.dorvezo.util.ViewUtil;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Collection of {@linkplain Variant variants}.
 * <p>
 * Variants are keyed by a {@linkplain HashSet set} of extra specifiers.
 */
public class Variants extends HashMap<Set<String>, Variant>
{
	private static final Log LOG = Theme.createLog(Variants.class);

	private static final String DEFAULT = "default";

	/**
	 * Marks fields holding one of the LANGUAGE_* values.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface Language
	{
	}

	/**
	 * Matches "en" or "en-US": group 1 is the language, group 3 the optional country.
	 */
	private static final Pattern PARSER_LANGUAGE =
			Pattern.compile("^([a-z]{2,3})(-([A-Z]{2,3}))?$");
	private static final Pattern PARSER_DIRECTION =
			Pattern.compile("^ld(ltr|rtl)$");
	/**
	 * For example "sw600dp" yields "600dp" for Dimensions.parse.
	 */
	private static final Pattern PARSER_SCREEN_WIDTH =
			Pattern.compile("^sw([0-9]+[a-z]{2})$");
	/**
	 * Accepts only mdpi, hdpi, xhdpi and xxhdpi.
	 */
	private static final Pattern PARSER_DPI =
			Pattern.compile("^(m|x{0,2}h)dpi$");

	/**
	 * Ordered so a larger value is more specific; Weight.compareTo subtracts them.
	 */
	private static final int LANGUAGE_NONE = 0x0;
	private static final int LANGUAGE_SIMPLE = 0x1;
	private static final int LANGUAGE_COUNTRY = 0x2;

	/**
	 * Weight of currently held entries.
	 */
	private Weight mWeight = null;

	/**
	 * Puts a value into this {@linkplain HashMap map} of {@linkplain Variants variants} under a key
	 * constructed from given value's extra specifiers, provided that its display qualifiers match
	 * the current display {@linkplain android.content.res.Configuration configuration}.
	 * <p>
	 * If given variant matches current requirements with lower weight than any variant held in this
	 * instance, then given {@code Variant} will not be stored.
	 * <p>
	 * If given variant matches current requirements with higher weight than any variant held in
	 * this instance, then all variants in this instance are removed and given {@code Variant} will
	 * be saved.
	 * <p>
	 * Provided value, if successfully stored, will replace any previous value stored under same
	 * key.
	 *
	 * @param value     variant to store
	 * @param extraKeys collection of extra specifiers
	 * @return {@code true} if the value was successfully stored, otherwise {@code false}
	 */
	public boolean put(Variant value, final Set<String> extraKeys)
	{
		// A recognised qualifier that doesn't fit the current configuration rejects the whole
		// variant. One that fits only raises its weight and never enters the key.
		Weight valueWeight = new Weight();

		Set<String> extras = new HashSet<>();
		for (final String key : extraKeys)
		{
			// Ignore our default variant identifier
			if (DEFAULT.equals(key))
			{
				continue;
			}

			// Check match against language and optional country
			Matcher matcher = PARSER_LANGUAGE.matcher(key);
			if (matcher.matches())
			{
				// Each qualifier kind may appear once; a repeat rejects the variant.
				if (valueWeight.language > LANGUAGE_NONE)
				{
					LOG.warning("Variant has multiple languages: %s", value);
					return false;
				}
				Locale defaultDisplayLocale = LocaleUtil.getDefaultDisplayLocale();
				// Compared case-sensitively, so only lowercase language codes can match.
				if (!matcher.group(1).equals(defaultDisplayLocale.getLanguage()))
				{
					if (Theme.DEBUG)
					{
						LOG.debug("Variant did not match language %s: %s", defaultDisplayLocale.getLanguage(), value);
					}
					return false;
				}
				else if (matcher.group(3) == null)
				{
					valueWeight.language = LANGUAGE_SIMPLE;
					continue;
				}
				if (!matcher.group(3).equals(defaultDisplayLocale.getCountry()))
				{
					if (Theme.DEBUG)
					{
						LOG.debug("Variant did not match country %s: %s", defaultDisplayLocale.getCountry(), value);
					}
					return false;
				}
				valueWeight.language = LANGUAGE_COUNTRY;
				continue;
			}

			// Check match against screen layout direction
			matcher = PARSER_DIRECTION.matcher(key);
			if (matcher.matches())
			{
				if (valueWeight.direction)
				{
					LOG.warning("Variant has multiple directions: %s", value);
					return false;
				}
				if (ViewUtil.API.isRtl() != matcher.group(1).equals("rtl"))
				{
					if (Theme.DEBUG)
					{
						LOG.debug("Variant did not match layout direction %s: %s", ViewUtil.API.isRtl() ? "RTL" : "LTR", value);
					}
					return false;
				}
				valueWeight.direction = true;
				continue;
			}

			// Check match against screen width
			matcher = PARSER_SCREEN_WIDTH.matcher(key);
			if (matcher.matches())
			{
				// Zero means unset, so a zero width adds no weight and isn't caught as a repeat.
				if (valueWeight.screenWidth > 0)
				{
					LOG.warning("Variant has multiple screen widths: %s", value);
					return false;
				}
				Integer dimension = Dimensions.parse(matcher.group(1));
				if (dimension == null)
				{
					LOG.warning("Wrong screen width “%s”: %s", key, value);
					return false;
				}
				else if (dimension > AndroidUtil.getScreenWidth())
				{
					if (Theme.DEBUG)
					{
						LOG.debug("Variant did not match screen width (%d): %s", AndroidUtil.getScreenWidth(), value);
					}
					return false;
				}
				valueWeight.screenWidth = dimension;
				continue;
			}

			// Check match against density
			matcher = PARSER_DPI.matcher(key);
			if (matcher.matches())
			{
				if (valueWeight.dpi != null)
				{
					LOG.warning("Variant has multiple DPI: %s", value);
					return false;
				}
				int dpi;
				// The pattern can only yield these four groups.
				switch (matcher.group(1))
				{
					case "xxh":
						dpi = 480;
						break;
					case "xh":
						dpi = 320;
						break;
					case "h":
						dpi = 240;
						break;
					case "m":
						dpi = 160;
						break;
					default:
						LOG.warning("Wrong DPI “%s”: %s", key, value);
						return false;
				}
				// Only densities at or above the device's are kept. On a 320 device, xhdpi and
				// xxhdpi pass and hdpi is rejected.
				if (dpi < Theme.getDpi())
				{
					if (Theme.DEBUG)
					{
						LOG.debug("Variant did not match DPI (%d): %s", Theme.getDpi(), value);
					}
					return false;
				}
				valueWeight.dpi = dpi;
				continue;
			}

			// Save extra specifier
			if (!extras.add(key))
				LOG.warning("Duplicated extra “%s”: %s", key, value);
		}

		// With nothing stored yet, the first accepted value always wins.
		int compare = mWeight == null ? 1 : valueWeight.compareTo(mWeight);
		if (compare < 0)
		{
			if (Theme.DEBUG)
			{
				LOG.debug("Worse: %s", value);
			}
		}
		else if (compare > 0)
		{
			if (Theme.DEBUG)
			{
				LOG.debug(mWeight == null ? "First: [%s] %s" : "Better: [%s] %s", TextUtils.join(":", extras), value);
			}
			// A better weight drops everything held, so all entries share the single best weight.
			mWeight = valueWeight;
			// Override previous entries
			clear();
			// This is HashMap.put(key, value), not the put(Variant, Set) overload.
			put(extras, value);
			return true;
		}
		else
		{
			// Equal weight adds the value beside the others, replacing only an entry with the same
			// extras.
			if (Theme.DEBUG)
			{
				// Both branches store the value; the debug branch only adds logging.
				if (put(extras, value) != null)
					LOG.warning("Duplicated: %s", value);
				else
					LOG.debug("Extra: [%s] %s", TextUtils.join(":", extras), value);
			}
			else
			{
				if (put(extras, value) != null)
					LOG.warning("Duplicated: %s", value);
			}
			return true;
		}
		return false;
	}

	/**
	 * Constructs a collection of extra specifiers based on provided file's location.
	 *
	 * @param value  variant to store
	 * @param source file
	 * @return {@code true} if the value was successfully stored, otherwise {@code false}
	 * @throws IllegalStateException if provided file has unspecified type
	 * @see #put(Variant, Set)
	 */
	public boolean put(Variant value, final File source)
	{
		// For example "res/en/ldrtl/icon.png" gives keys {en, ldrtl, icon} and format "png".
		// "icon.9.png" gives format "9.png".
		HashSet<String> keys = new HashSet<>();

		String parent = source.getParent();
		String childrenParts[] = source.getName().split("\\.", 2);

		// Without a parent directory the key set stays empty, and the base name is not added.
		if (parent != null)
		{
			// The first path component is skipped
			ListIterator<String> iterator = Arrays.asList(parent.split("/")).listIterator(1);
			while (iterator.hasNext())
			{
				keys.add(iterator.next());
			}
			keys.add(childrenParts[0]);
		}
		// A name without a dot has no format and is rejected here.
		if (childrenParts.length < 2) throw new IllegalStateException("Invalid variant file: " + source);

		// Set even if the put below then rejects the variant.
		value.mFormat = childrenParts[1];

		return put(value, keys);
	}

	/**
	 * Defines importance of a {@link Variant}.
	 */
	private static class Weight implements Comparable<Weight>
	{
		/**
		 * Screen density.
		 * <dl >
		 * <dt>{@code Non-null}</dt>
		 * <dd>Specific screen density</dd>
		 * <dt>{@code null}</dt>
		 * <dd>Density is not considered</dd>
		 * </dl>
		 */
		public Integer dpi = null;

		/**
		 * Controls orientation.
		 * <dl>
		 * <dt>{@code true}</dt>
		 * <dd>Orientation matches {@link android.content.res.Configuration#orientation}</dd>
		 * <dt>{@code false}</dt>
		 * <dd>Orientation is neutral</dd>
		 * </dl>
		 */
		public boolean orientation = false;

		/**
		 * Controls screen width.
		 * <dl>
		 * <dt>Positive value</dt>
		 * <dd>Width in density-independent pixels</dd>
		 * <dt>{@code 0}</dt>
		 * <dd>Width is not considered</dd>
		 * </dl>
		 */
		public int screenWidth = 0;

		/**
		 * Controls layout direction.
		 * <dl>
		 * <dt>{@code true}</dt>
		 * <dd>Layout direction matches {@link android.view.View#getLayoutDirection()}</dd>
		 * <dt>{@code false}</dt>
		 * <dd>Layout direction is neutral</dd>
		 * </dl>
		 */
		public boolean direction = false;

		/**
		 * Controls language.
		 * <dl>
		 * <dt>{@link #LANGUAGE_COUNTRY}</dt>
		 * <dd>Language and country match the default display locale</dd>
		 * <dt>{@link #LANGUAGE_SIMPLE}</dt>
		 * <dd>Language matches the default display locale</dd>
		 * <dt>{@link #LANGUAGE_NONE}</dt>
		 * <dd>Language is not considered</dd>
		 * </dl>
		 */
		@Language
		public int language = LANGUAGE_NONE;

		/**
		 * Compares weight of this and another instance.
		 * <p>
		 * Individual dimensions are considered in this order, until one has determined weight
		 * difference of instances:
		 * <ol>
		 * <li>Screen density</li>
		 * <li>Screen orientation</li>
		 * <li>Screen width</li>
		 * <li>Layout direction</li>
		 * <li>Language and country</li>
		 * </ol>
		 *
		 * @param other weight to compare with
		 * @return positive value if this weight is higher, negative if lower, otherwise {@code 0}
		 */
		@Override
		public int compareTo(Weight other)
		{
			// Compare weight of specific DPI
			if (this.dpi == null && other.dpi != null) return -1;
			else if (this.dpi != null)
			{
				// Any specific density outweighs no density.
				if (other.dpi == null) return 1;
				else if (!this.dpi.equals(other.dpi))
				{
					// The lower density ranks higher. As put only keeps densities at or above the
					// device's, this picks the closest one: on a 240 device hdpi beats xhdpi.
					return other.dpi > this.dpi ? 1 : -1;
				}
			}

			// Compare weight of orientation
			if (this.orientation != other.orientation)
			{
				// put never sets orientation, so here it is always equal.
				return this.orientation ? 1 : -1;
			}

			// Compare weight of width
			else if (this.screenWidth != other.screenWidth)
			{
				// The wider minimum width ranks higher.
				return this.screenWidth - other.screenWidth;
			}

			// Compare weight of layout direction
			else if (this.direction != other.direction)
			{
				return this.direction ? 1 : -1;
			}

			// Compare weight of language
			else if (this.language != other.language)
			{
				// LANGUAGE_COUNTRY beats LANGUAGE_SIMPLE, which beats LANGUAGE_NONE.
				return this.language - other.language;
			}
			return 0;
		}
	}
}
