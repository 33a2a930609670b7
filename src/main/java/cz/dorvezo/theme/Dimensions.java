/*
 * Converts dimension strings into whole pixel counts and keeps named dimensions read from JSON
 * dictionaries. The constructor parses every string value up front and stores only those that
 * parse, so stored entries are already pixels. get resolves "@name" against that map and then
 * against Android resources, while any other string is parsed directly. Parsing accepts a
 * non-negative decimal number with an optional two-letter unit from UNITS, defaults to dp, and
 * scales the number with the current display metrics.
 */
package cz.dorvezo.theme;

import android.text.TextUtils;
import android.util.TypedValue;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.reflect.Resourceflector;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class responsible for maintaining and parsing dimensions. 
 * Supported formats are those listed by UNITS field.
 */
public class Dimensions
    {
    private static final Log LOG = Theme.createLog(Dimensions.class);

    /**
     * Group 1 is the number, group 2 its optional fraction and group 3 the unit. Signs, exponents,
     * spaces and uppercase units such as "12PX" do not match.
     */
    private final static Pattern PARSER = Pattern.compile("^([0-9]+(\\.[0-9]+)?)([a-z]{2})?$");
    private final static Map<String, Integer> UNITS;

    static
        {
        Map<String, Integer> initializer = new HashMap<>();
        initializer.put("dp", TypedValue.COMPLEX_UNIT_DIP);
        initializer.put("in", TypedValue.COMPLEX_UNIT_IN);
        initializer.put("mm", TypedValue.COMPLEX_UNIT_MM);
        initializer.put("pt", TypedValue.COMPLEX_UNIT_PT);
        initializer.put("px", TypedValue.COMPLEX_UNIT_PX);
        initializer.put("sp", TypedValue.COMPLEX_UNIT_SP);
        UNITS = Collections.unmodifiableMap(initializer);
        }
    
    private final Map<String, Integer> mDimensions = new HashMap<>();
    
    /**
     * Sources are read in order, so a later dictionary overwrites an earlier one's value for the
     * same key.
     */
    Dimensions(List<Json.Dict> sources)
        {
        for(Json.Dict source: sources)
            {
            if(source != null)
                {
                for(Map.Entry<String,Json> entry: source.entrySet())
                    {
                    String holder = entry.getValue().asString();

                    if(holder == null)
                        LOG.error("String expected for dimensions value of “%s”", entry.getKey());
                    else
                        {
                        Integer value = parse(holder);
                        if (value == null)
                            LOG.error("Invalid dimension “%s”: %s", entry.getKey(), holder);
                        else
                            mDimensions.put(entry.getKey(), value);
                        }
                    }
                }
            }
        }
    
    public Integer get(String str)
        {
        if(TextUtils.isEmpty(str))
            return null;
        if(str.charAt(0) == '@')
            {
            final String key = str.substring(1);
            Integer result = mDimensions.get(key);

            if(result != null)
                return result;

            // Unlike Colors.get, a resource lookup here is not cached, and its result, possibly
            // null, is returned as is.
            return Resourceflector.getDimension(key);
            }
        else
            {
            return parse(str);
            }
        }

    public static Integer parse(String str)
        {
        return parse(str, LOG);
        }

    public static Integer parse(String str, Log log)
        {
        if(TextUtils.isEmpty(str))
            return null;
        if(str.charAt(0) == '@')
            return null;

        Matcher matcher = PARSER.matcher(str);

        if(!matcher.matches())
            return null;

        String digits = Objects.requireNonNull(matcher.group(1));
        float dimension = Float.parseFloat(digits);

        final String unit = matcher.group(3);
        final int unitId;

        if(unit == null)
            {
            unitId = TypedValue.COMPLEX_UNIT_DIP;
            }
        else
            {
            Integer lookup = UNITS.get(unit);
            // A well-formed but unknown unit such as "em" makes the whole value invalid.
            if (lookup == null)
                return null;

            unitId = lookup;
            }

        // Example: "1.5dp" on a screen with density 2.0 gives 3.0 px, and "10" without a unit is
        // treated as 10dp. Math.round rounds halves up, so 2.5 becomes 3.
        dimension = TypedValue.applyDimension(unitId, dimension, AndroidUtil.getAndroidMetrics().getDisplayMetrics());

        return Math.round(dimension);
        }
    }
