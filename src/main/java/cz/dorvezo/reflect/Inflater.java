package cz.dorvezo.reflect;

import android.content.Context;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * A class, whose purpose is to create (or ¨inflate¨) classes based on given Id. Call {@link #inflate} to create
 * an instance.
 *
 * Loaded classes and their constructors are cached until the application cache is flushed.
 *
 * Objects extending {@link PublicContextWrapper} get the provided context attached after construction.
 *
 * @param <T> The base class.
 */
public class Inflater<T> implements Application.OnFlushCache {

    private static final Log LOG = new Log(Inflater.class);

    private final Map<String,Item<T>> mCache = new HashMap<>();

    /**
     * Registers for cache flushes; the listener is added per instance and no code here removes it.
     */
    public Inflater() {
        Application.onFlushCache.add(this);
    }

    @Override
    public void onFlushCache() {
        mCache.clear();
    }

    /**
     * Returns the class the inflater would inflate based on id, without creating an object.
     *
     * @param id The ID, or full name of the class to be looked up.
     * @return The class, or {@code null} if not found.
     */
    public Class<? extends T> find(String id){
        // get() always returns an item; for an unknown id its cls is null.
        return this.get(id).cls;
    }

    /** Creates the instance of class based on provided id. Returns null on failure. */
    public T inflate(Context context, String id, Object... argObjects){
        Item<T> item = this.get(id);
        // A missing class or a missing constructor leaves constructor null, so nothing is
        // constructed.
        if (item.constructor == null){
            return null;
        }
        return this.construct(context, item, argObjects);
    }

    /**
     * Failed lookups are cached too, so a missing class is looked up and logged only once until
     * the cache is flushed.
     */
    protected Item<T> get(String id){
        // Try the cache first.
        Item<T> item = mCache.get(id);
        if (item != null){
            return item;
        }
        item = this.create(id);
        mCache.put(id, item);
        return item;
    }

    /** Loads the class to construct, and store it in item. */
    protected Item<T> create(String id){
        Item<T> item = new Item<>();
        item.cls = this.getClass(id);
        if(item.cls == null){
            return item;
        }
        item.constructor = getConstructor(item.cls);
        return item;
    }

    @SuppressWarnings("unchecked")
    protected Class<? extends T> getClass(String name) {
        try {
            // Uses the application context's class loader; the name must be fully qualified by the
            // time it gets here.
            return (Class<? extends T>) AndroidUtil.getContext().getClassLoader().loadClass(name);
        } catch (ClassNotFoundException e) {
            LOG.warning("No such class %s (is it public?)", name);
            return null;
        }
    }

    /**
     * By default this is the public no-argument constructor; subclasses choose other parameter
     * types.
     */
    protected Constructor<? extends T> getConstructor(Class<? extends T> cls) {
        return loadConstructor(cls);
    }

    protected Constructor<? extends T> loadConstructor(Class<? extends T> cls, Class<?>... params) {
        try {
            // getConstructor finds only public constructors, hence the hint in the log.
            return cls.getConstructor(params);
        } catch (NoSuchMethodException e) {
            LOG.fail("Missing requested constructor for class %s (is it public?)", cls.getName());
            return null;
        }
    }

    /** Loads item class and creates new instance of it. */
    protected T construct(Context context, Item<T> item, Object... args){
        try{
            // args must match the constructor's parameter types in order; otherwise the error is
            // logged and null returned.
            T object = item.constructor.newInstance(args);
            // The context is attached only after the constructor has run, so constructors cannot
            // use it.
            if (object instanceof PublicContextWrapper){
                ((PublicContextWrapper) object).attachBaseContext(context);
            }
            return object;
        } catch(InstantiationException | IllegalAccessException | IllegalArgumentException e){
            LOG.fail("Failed to construct class %s: %s: %s", item.cls.getName(), e, e.getCause());
        } catch(InvocationTargetException e){
            // Exceptions thrown by the constructor arrive wrapped; the cause is the one logged.
            LOG.fail("Failed to inflate %s: %s", item.cls.getName(), e.getCause());
        }
        return null;
    }

    /** Represents uninitialized or invalid inflater item. Used as a temporary storage when preparing to inflate the class. */
    public static class Item<T> {
        Class<? extends T> cls;
        Constructor<? extends T> constructor;
    }
}
