package cz.dorvezo.reflect;

import java.lang.reflect.Constructor;

/**
 * An Inflater which uses hard-coded package and simple constructor.
 *
 * It adds a given full package prefix in front of each id. This is most useful, when the instantiated classes
 * share a parent class and package.
 *
 * @param <T> The base class for all the children
 */
public class SimpleInflater<T> extends Inflater<T> {

    private final String mPackage;
    private final Class<?>[] mParams;

    /**
     *
     * @param prefix            The package prepended to each id, or {@code null} for none
     * @param constructorArgs   The list of necessary constructor's arguments
     */
    public SimpleInflater(String prefix, Class<?>[] constructorArgs) {
        mPackage = prefix;
        mParams = constructorArgs;
    }

    @Override
    protected Class<? extends T> getClass(String name) {
        // A null prefix means the id is already fully qualified; prefix cz.example with id Misc
        // gives cz.example.Misc.
        if (mPackage != null) {
            name = mPackage + "." + name;
        }
        return super.getClass(name);
    }

    @Override
    protected Constructor<? extends T> getConstructor(Class<? extends T> cls) {
        // Needs a public constructor with exactly these parameter types; inflate() arguments must
        // match them.
        return loadConstructor(cls, mParams);
    }
}
