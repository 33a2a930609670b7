/*
 * Loads form definitions as parsed JSON from the theme's "forms" path and caches each one by name
 * until the application flushes caches. get returns the cached Json, or opens the "json" file
 * through Theme.open, parses it and stores it. An empty name, a missing file or a parse failure
 * returns null and caches nothing, so those names are looked up again on every call.
 */
package cz.dorvezo.theme;

import android.text.TextUtils;

import cz.dorvezo.ali.Json;
import cz.dorvezo.app.Application;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class Forms implements cz.dorvezo.app.Application.OnFlushCache
    {
    private static final File PATH = new File("forms");
    private static final String[] FORMATS = new String[] { "json" };
    
    private final Map<String, Json> mForms = new HashMap<>();
    
    Forms()
        {
        cz.dorvezo.app.Application.onFlushCache.add(this);
        }
    
    public Json get(String name)
        {
        if(TextUtils.isEmpty(name))
            return null;

        Json form = mForms.get(name);
        if(form != null)
            return form;

        Theme theme = Theme.instance();
        InputStream in = theme.open(PATH, name, FORMATS);

        if(in == null)
            return null;
        
        form = Json.parse(in);
        if(form == null)
            return null;
        
        mForms.put(name, form);
        
        return form;
        }
    
    @Override
    public void onFlushCache()
        {
        // Each cached Json is closed before the map is cleared.
        for(Json json: mForms.values())
            json.close();

        mForms.clear();
        }
    }
