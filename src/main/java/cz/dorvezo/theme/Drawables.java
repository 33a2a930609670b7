/*
 * Resolves drawable names to Drawable instances and keeps them in a memory-bounded cache that is
 * emptied when the application flushes caches. For "@name", get checks the cache first. On a miss
 * it builds the drawable from theme variants under the "drawable" path, falls back to Android
 * resources, and adds a same-named theme color as a layer beneath it. Names without '@' are
 * treated as color literals. Variants become a StateListDrawable keyed by their extras (pressed,
 * activated, disabled), and each variant is loaded as PNG, nine-patch or JSON.
 */
package cz.dorvezo.theme;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.reflect.Resourceflector;
import cz.dorvezo.theme.drawable.JsonDrawable;
import cz.dorvezo.theme.variant.Variant;
import cz.dorvezo.theme.variant.Variants;
import cz.dorvezo.util.DrawableCache;
import cz.dorvezo.util.LongSparseArray;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class Drawables implements cz.dorvezo.app.Application.OnFlushCache
    {
    private static final Log LOG = cz.dorvezo.theme.Theme.createLog(Drawables.class);

    private static final File PATH = new File("drawable");
    private static final String FORMAT_PNG = "png";
    private static final String FORMAT_9_PNG = "9.png";
    private static final String FORMAT_JSON = "json";
    private static final String EXTRA_DISABLED = "disabled";
    private static final String EXTRA_PRESSED = "pressed";
    private static final String EXTRA_ACTIVATED = "activated";

    /**
     * Example: with a 256 MiB maximum heap the capacity is 8192, which the log below reports as
     * 32768 KiB.
     */
    private final DrawableCache<String> mCache = new DrawableCache<>((int)(Runtime.getRuntime().maxMemory() / 32768));
    /**
     * The counter is used only to throttle the cache-size log to every tenth insertion.
     */
    private int mLogCounter = 0;

    Drawables()
        {
        // Registering here makes onFlushCache run whenever the application flushes its caches.
        cz.dorvezo.app.Application.onFlushCache.add(this);
        }

    public Drawable get(String name)
        {
        if(TextUtils.isEmpty(name))
            return null;

        if(name.charAt(0) != '@')
            {
            // A name without '@' is only a color literal, and an unparseable literal yields null
            // rather than a resource lookup.
            Integer color = Colors.parse(name);
            if(color != null)
                return new ColorDrawable(color);
            else
                return null;
            }

        name = name.substring(1);
        Drawable drawable = mCache.get(name);

        if(drawable == null)
            {
            // A theme color with the same name is layered below the drawable. Color.TRANSPARENT
            // (0) counts as no color.
            Integer overlay = Theme.getColor("@" + name);

            Variants variants = Theme.instance().find(PATH, name);
            drawable = createFromVariants(variants);

            if(drawable == null)
                {
                drawable = Resourceflector.getDrawable(name);
                if(drawable != null)
                    {
                    LOG.debug("Loaded “%s/%s” from resources", PATH, name);
                    }
                }

            if(overlay != null && overlay != Color.TRANSPARENT)
                {
                Drawable by = new ColorDrawable(overlay);
                // LayerDrawable draws index 0 first, so the color sits beneath the drawable. When
                // there is no drawable, the color alone is used.
                drawable = drawable != null ? new LayerDrawable(new Drawable[] { by, drawable }) : by;
                }
            else if(drawable == null)
                {
                LOG.debug("Unknown drawable “%s”", name);
                return null;
                }

            // A drawable without a constant state cannot be copied, so it is returned uncached and
            // rebuilt on every call.
            if(drawable.getConstantState() == null)
                return drawable;

            mCache.put(name, drawable);

            ++mLogCounter;
            if(mLogCounter % 10 == 0)
                {
                LOG.info("Drawable cache: %d KiB / %d KiB", 4 * mCache.size(), 4 * mCache.maxSize());
                }
            }

        Resources resources = AndroidUtil.getResources();

        // Each call returns a fresh mutated copy made from the cached constant state, so callers
        // can change bounds or alpha without affecting the cached drawable or other users.
        return drawable.getConstantState().newDrawable(resources).mutate();
        }

    public Drawable get(Json src)
        {
        return loadJson(src);
        }

    private static Drawable loadBitmap(Variant variant)
        {
        InputStream source = variant.open();
        if(source == null)
            return null;

        Resources resources = AndroidUtil.getResources();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Setting inDensity to the screen density makes the image count as authored for this
        // screen, so it is not rescaled.
        opts.inDensity = resources.getDisplayMetrics().densityDpi;

        try
            {
            return Drawable.createFromResourceStream(resources, null, source, null, opts);
            }
        catch(OutOfMemoryError e)
            {
            Application.instance().trimMemory();
            LOG.error("OOM when loading drawable Variant: \"%s\". Will try again.", variant.toString());
            closeQuietly(source);
            source = variant.open();
            try
                {
                return Drawable.createFromResourceStream(resources, null, source, null, opts);
                }
            catch(OutOfMemoryError ex)
                {
                Theme.instance().logException("Second OOM while loading drawable Variant:\n%s", variant.toString());
                return null;
                }
            }
        finally
            {
            // This closes whichever stream is current, which after a retry is the reopened one.
            // closeQuietly tolerates null.
            closeQuietly(source);
            }
        }

    private static void closeQuietly(InputStream in)
        {
        if(in == null)
            return;
        try
            {
            in.close();
            }
        catch(IOException ignored)
            {
            }
        }

    /**
     * The loader is chosen by the variant's format: "png" and "9.png" decode as bitmaps, "json" is
     * parsed as a drawable description, and anything else is logged and yields null.
     */
    private static Drawable load(Variant variant)
        {
        switch(variant.getFormat())
            {
            case FORMAT_PNG:
            case FORMAT_9_PNG:
                return loadBitmap(variant);
            case FORMAT_JSON:
                return loadJsonVariant(variant);
            default:
                LOG.error("Unsupported format “%s”: %s", variant.getFormat(), variant);
                return null;
            }
        }
    
    /**
     * A single variant with no extras is loaded directly, with no state list. Otherwise each
     * variant with recognized extras that loads successfully becomes one state entry, and the
     * result may be an empty StateListDrawable.
     */
    private Drawable createFromVariants(Variants variants)
        {
        if(variants == null)
            return null;

        if(variants.size() == 1)
            {
            Map.Entry<Set<String>, Variant> single = variants.entrySet().iterator().next();

            if(single.getKey().isEmpty())
                return load(single.getValue());
            }

        final StateListDrawable root = new StateListDrawable();
        final StateDrawables list = new StateDrawables();

        for(Map.Entry<Set<String>, Variant> pair: variants.entrySet())
            {
            final int[] state = getState(pair.getKey(), pair.getValue());

            if(state == null)
                continue;

            final Drawable drawable = load(pair.getValue());

            if(drawable == null)
                continue;

            list.add(state, drawable);
            }

        // StateListDrawable uses the first entry whose state set matches, so more specific sets
        // must be added first. StateDrawables is walked from its last length key backwards so
        // that, with keys in ascending order, longer state arrays come first. Example: {enabled,
        // pressed} has to precede {enabled}, or a pressed view would take the plain enabled entry.
        for(final StateDrawable entry: list)
            root.addState(entry.state, entry.drawable);

        return root;
        }

    /**
     * Every state starts with state_enabled, and "disabled" removes it. Example: extras {pressed}
     * give {state_enabled, state_pressed}, while {disabled} gives an empty array, which matches
     * any state and so must come last. An unknown extra returns null and the variant is skipped.
     */
    private int[] getState(Set<String> extras, Variant variant)
        {
        HashSet<Integer> result = new HashSet<>();
        result.add(android.R.attr.state_enabled);

        for(String extra: extras)
            {
            switch(extra)
                {
                case EXTRA_PRESSED:
                    result.add(android.R.attr.state_pressed);
                    break;

                case EXTRA_ACTIVATED:
                    result.add(android.R.attr.state_activated);
                    break;

                case EXTRA_DISABLED:
                    result.remove(android.R.attr.state_enabled);
                    break;

                default:
                    LOG.warning("Unknown extra “%s”: %s", extra, variant);
                    return null;
                }
            }

        int i = 0;
        final int[] state = new int[result.size()];

        // The order inside one array follows HashSet iteration and is not fixed; StateListDrawable
        // does not depend on order within a set.
        for(int value: result)
            state[i++] = value;

        return state;
        }

    private static Drawable loadJsonVariant(Variant variant)
        {
        InputStream in = variant.open();
        if(in == null)
            return null;

        Json json = Json.parse(in);
        if(json == null)
            return null;

        return loadJson(json);
        }

    /**
     * A JSON string is resolved again through Theme.getDrawable, so a JSON file may just name
     * another drawable. A dictionary is inflated as a JsonDrawable, and any other JSON is reported
     * through fail and yields null.
     */
    private static Drawable loadJson(Json holder)
        {
        if(holder == null)
            return null;
        else if(holder.isString())
            return Theme.getDrawable(holder.asString());
        else if(holder.isDict())
            return loadFromDict(holder.asDict());
        else
            {
            LOG.fail("Invalid Drawable JSON.");
            return null;
            }
        }

    private static Drawable loadFromDict(Json.Dict dict)
        {
        JsonDrawable holder = JsonDrawable.inflate(dict);

        if(holder == null)
            {
            LOG.fail("Could not inflate holder.");
            return null;
            }

        return holder.get();
        }

    @Override
    public void onFlushCache()
        {
        mCache.clear(false);
        }

    private static class StateDrawable
        {
        int[] state;
        Drawable drawable;
        
        public StateDrawable(final int[] aState, final Drawable aDrawable)
            {
            state = aState;
            drawable = aDrawable;
            }
        }
    
    /**
     * Groups entries by the length of their state array, one list per length. Within a length,
     * entries keep insertion order.
     */
    private static class StateDrawables implements Iterable<StateDrawable>
        {
        private LongSparseArray<List<StateDrawable>> mArray = new LongSparseArray<>();
        
        @Override
        public Iterator<StateDrawable> iterator()
            {
            return new Iterator<StateDrawable>() {
                final ListIterator<List<StateDrawable>> mArrayIterator = mArray.iterator(mArray.size());
                Iterator<StateDrawable> mListIterator = null;
                
                @Override
                public boolean hasNext()
                    {
                    // There is more while the current group has entries or an earlier key remains.
                    // add creates each group with one entry, so next never reaches an empty list.
                    return (mListIterator != null && mListIterator.hasNext()) || mArrayIterator.hasPrevious();
                    }

                @Override
                public StateDrawable next()
                    {
                    if(mListIterator == null)
                        mListIterator = mArrayIterator.previous().iterator();

                    StateDrawable result = mListIterator.next();

                    // Dropping the finished group makes the next call move on to the previous
                    // key's list.
                    if(!mListIterator.hasNext())
                        mListIterator = null;

                    return result;
                    }
                };
            }
        
        public void add(StateDrawable entry)
            {
            List<StateDrawable> keeper = mArray.get(entry.state.length);

            if(keeper == null)
                {
                keeper = new ArrayList<>();
                mArray.put(entry.state.length, keeper);
                }

            keeper.add(entry);
            }

        public void add(final int[] state, final Drawable drawable)
            {
            add(new StateDrawable(state, drawable));
            }
        }
    }
