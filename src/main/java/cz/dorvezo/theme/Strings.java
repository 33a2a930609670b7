/*
 * Resolves text values from JSON or plain strings. A string starting with '@' is looked up as a
 * string resource under the rest of its name, and any other string is returned unchanged. A
 * dictionary is treated as translations keyed by locale: the default display locale is tried as
 * "language-COUNTRY", then as the language alone, then under the "" key.
 */
package cz.dorvezo.theme;

import android.text.TextUtils;

import cz.dorvezo.ali.Json;
import cz.dorvezo.reflect.Resourceflector;
import cz.dorvezo.util.LocaleUtil;

import java.util.Locale;

public class Strings
    {
    public static String get(Json holder)
        {
        if(holder == null)
            return null;

        String id = holder.asString();

        // A null from asString means the holder is not a string, so it is handled as a dictionary
        // or another JSON value.
        if(id == null)
            return parse(holder);
        else
            return get(id);
        }

    public static String get(String query)
        {
        if(TextUtils.isEmpty(query))
            return null;

        if(query.charAt(0) == '@')
            return getByKey(query.substring(1));

        return query;
        }
    
    public static String getByKey(String query)
        {
        if(query == null)
            return null;

        return Resourceflector.getString(query);
        }
    
    public static String parse(Json holder)
        {
        if(holder == null)
            return null;

        Json.Dict dict = holder.asDict();

        if(dict != null)
            return parse(dict);

        // A value that is neither a dictionary nor a string is converted with getString, and JSON
        // null gives null.
        return holder.isNull() ? null : holder.getString();
        }

    public static String parse(Json.Dict dict)
        {
        if(dict == null)
            return null;

        Locale locale = LocaleUtil.getDefaultDisplayLocale();
        Json holder;

        // Example: for a cs-CZ locale the keys tried are "cs-CZ", then "cs", then "". An explicit
        // null under a more specific key returns null immediately and stops the fallback.
        holder = dict.get(String.format(Locale.ROOT, "%s-%s", locale.getLanguage(), locale.getCountry()));
        if(holder != null)
            return holder.isNull() ? null : holder.getString();

        holder = dict.get(locale.getLanguage());
        if(holder != null)
            return holder.isNull() ? null : holder.getString();

        holder = dict.get("");
        if(holder != null && !holder.isNull())
            return holder.getString();

        return null;
        }
    }
