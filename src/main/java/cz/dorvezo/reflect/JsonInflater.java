package cz.dorvezo.reflect;

import java.util.Locale;

/**
 * An extension of {@link SimpleInflater} which capitalizes the requested id and appends an extension to it
 * before looking up the class.
 *
 * Suppose the prefix being {@code cz.example} and the extension being {@code Plugin}, then the id {@code misc}
 * resolves to the class {@code cz.example.MiscPlugin}.
 *
 * @param <T> The base class for all the children
 */
public class JsonInflater<T> extends SimpleInflater<T> {

    /** The extension being used upon {@link #getClass(java.lang.String)} */
    private final String mExtension;

    /**
     *
     * @param prefix            The prefix to be used for dynamic name construction
     * @param extension         Extension which is concatenated with the item's name when searching for the class.
     * @param constructorArgs   The list of necessary constructor's arguments
     */
    public JsonInflater(String prefix, String extension, Class<?>[] constructorArgs) {
        super(prefix, constructorArgs);
        mExtension = extension;
    }

    /**
     * Uses the package of the parent class as the prefix and its simple name as the extension.
     *
     * @param parentClass       The parent class whose package and simple name are used.
     * @param constructorArgs   The list of necessary constructor's arguments
     */
    public JsonInflater(Class<T> parentClass, Class<?>[] constructorArgs) {
        // e.g. parent class cz.example.Plugin gives prefix cz.example and extension Plugin.
        super(parentClass.getPackage().getName(), constructorArgs);
        mExtension = parentClass.getSimpleName();
    }

    /**
     * Only the first character is upper-cased, in the root locale so the result does not depend on
     * the device language. For example, with extension Plugin, "misc" becomes "MiscPlugin" before
     * the prefix is added. An empty name makes substring throw.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected Class<? extends T> getClass(String name) {
        // Capitalize.
        name = name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1);
        // With a null extension the capitalized id is used as it is.
        if(mExtension != null) {
            // Extend.
            name += mExtension;
        }
        return super.getClass(name);
    }

    /** Returns extension object used upon create. */
    public String getExtension(){
        return mExtension;
    }
}
