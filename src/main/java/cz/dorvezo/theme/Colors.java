/*
 * Keeps named colors read from JSON dictionaries and resolves color strings to ARGB integers.
 * Sources are injected in order, so a later dictionary overwrites an earlier one's key. Each
 * stored value is either an already parsed Integer or an unresolved '@' reference string that get
 * follows on demand. When get is given an '@' name with no stored entry, it falls back to Android
 * resources and caches the answer, using NONE when nothing is found. Strings without '@' go to the
 * static parse, which accepts #RGB, #RRGGBB, #RRGGBBAA and the names in Standard.
 */
package cz.dorvezo.theme;

import android.graphics.Color;
import android.text.TextUtils;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.reflect.Resourceflector;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Class responsible for maintaining and parsing colors.
 */
public class Colors
    {
    private static final Log LOG = cz.dorvezo.theme.Theme.createLog(Colors.class);

    private final Map<String, Object> mColors = new HashMap<>();

    Colors(List<Json.Dict> sources)
        {
        for(Json.Dict source: sources)
            if(source != null)
                inject(source);
        }

    /**
     * A non-string value or an unparseable color is logged and skipped, which leaves any entry an
     * earlier source gave that key untouched.
     */
    void inject(Json.Dict dict)
        {
        for(Map.Entry<String, Json> entry: dict.entrySet())
            {
            String value = entry.getValue().asString();
            if(value == null)
                LOG.error("String expected for color value of “%s”", entry.getKey());
            else
                {
                Object lazy = getLazy(value);
                if(lazy == null)
                    LOG.error("Invalid color value of “%s”: %s", entry.getKey(), value);
                else
                    mColors.put(entry.getKey(), lazy);
                }
            }
        }

    /**
     * References are stored unresolved, so they may name a key defined in a later source. For
     * other strings, parse returns null on bad input, and inject logs that null.
     */
    private Object getLazy(final String value)
        {
        if(TextUtils.isEmpty(value))
            return null;
        if(value.charAt(0) == '@') // reference
            return value;
        else
            return parse(value);
        }

    public Integer get(String key)
        {
        if(TextUtils.isEmpty(key))
            return null;

        if(key.charAt(0) == '@') // reference
            {
            String name = key.substring(1);

            Object result = mColors.get(name);
            if(result != null)
                {
                if(result instanceof Integer)
                    {
                    return (Integer)result;
                    }
                else if(result instanceof String)
                    {
                    // A stored reference is resolved by calling get again with the referenced
                    // "@name".
                    return get((String)result);
                    }
                else
                    {
                    throw new IllegalArgumentException("Unexpected color object: " + result.getClass());
                    }
                }

            // The resource result is cached as an Integer, so later lookups skip resources. A miss
            // is cached as NONE, which makes get return 0 rather than null for unknown names.
            Integer colorFromResources = Resourceflector.getColor(name);
            Integer color = colorFromResources != null ? colorFromResources : Standard.NONE.value;
            mColors.put(name, color);

            return color;
            }
        else // native value
            {
            return parse(key);
            }
        }

    public static Integer parse(String value)
        {
        return parse(value, LOG);
        }

    public static Integer parse(String value, Log log)
        {
        if(TextUtils.isEmpty(value))
            return null;
        if(value.charAt(0) == '@')
            return null;

        try {
            if(value.charAt(0) == '#')
                {
                // The length includes the '#'. Example for four characters: "#f80" multiplies each
                // digit by 17 (15→255, 8→136, 0→0), giving rgb(255,136,0).
                switch(value.length())
                    {
                    case 4:
                        return Color.rgb(
                            17 * Integer.parseInt(value.substring(1, 2), 16),
                            17 * Integer.parseInt(value.substring(2, 3), 16),
                            17 * Integer.parseInt(value.substring(3, 4), 16));

                    case 7:
                        return Color.rgb(
                            Integer.parseInt(value.substring(1, 3), 16),
                            Integer.parseInt(value.substring(3, 5), 16),
                            Integer.parseInt(value.substring(5, 7), 16));

                    // Alpha comes from the last two digits, so "#11223380" gives argb(0x80, 0x11,
                    // 0x22, 0x33).
                    case 9:
                        return Color.argb(
                            Integer.parseInt(value.substring(7, 9), 16),
                            Integer.parseInt(value.substring(1, 3), 16),
                            Integer.parseInt(value.substring(3, 5), 16),
                            Integer.parseInt(value.substring(5, 7), 16));

                    default:
                        return null;
                    }
                }
            else // standard color
                {
                // Names are matched case-insensitively by uppercasing with the root locale. An
                // unknown name makes valueOf throw IllegalArgumentException, and bad hex throws
                // NumberFormatException, a subclass of it, so both reach the catch below.
                return Standard.valueOf(value.toUpperCase(Locale.ROOT)).value;
                }
            }
        catch(IllegalArgumentException e) // invalid hex digits or unknown color name
            {
            log.error("Invalid color value: %s", value);
            return null;
            }
        }

    /**
     * The sixteen named colors as opaque ARGB values, plus NONE, which is 0 and fully transparent.
     */
    public enum Standard
        {
        NONE(0x0),
        WHITE(0xFFFFFFFF),
        SILVER(0xFFC0C0C0),
        GRAY(0xFF808080),
        BLACK(0xFF000000),
        RED(0xFFFF0000),
        MAROON(0xFF800000),
        YELLOW(0xFFFFFF00),
        OLIVE(0xFF808000),
        LIME(0xFF00FF00),
        GREEN(0xFF008000),
        AQUA(0xFF00FFFF),
        TEAL(0xFF008080),
        BLUE(0xFF0000FF),
        NAVY(0xFF000080),
        FUCHSIA(0xFFFF00FF),
        PURPLE(0xFF800080);

        public final int value;

        Standard(int value) {this.value = value;}
        }
    }
