package cz.dorvezo.libsoftphone.support;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/*
 * A generic java class binder implemented in pure java.
 * It creates a dynamic proxy that stands in for a java class which is loaded by name at runtime.
 * Interface method calls are forwarded to the bound class; methods returning the interface are wrapped in a proxy as well.
 * Any exceptions thrown by the bound class will reach the caller of the java interface method.
 */

public class InterfaceBinder<T> {

    private final Class<T> mInterface;
    private final Class<?> mClass;
    private final ClassLoader mClassLoader;

    /**
     * Make and prepare a binding for the class specified by name. The result is a java interface for the foreign class.
     * @param iface Interface to create a binding for
     * @param className Name of the class that will be bound to the interface
     * @throws ClassNotFoundException If the interface has no class loader or the class can't be loaded
     */
    public InterfaceBinder(Class<T> iface, String className) throws ClassNotFoundException {
        mInterface = iface;
        // The bound class is loaded through the interface's own class loader, so it must be
        // visible to that loader. A null loader is rejected here rather than passed on to
        // loadClass.
        mClassLoader = mInterface.getClassLoader();
        if(mClassLoader == null) {
            throw new ClassNotFoundException();
        }
        mClass = mClassLoader.loadClass(className);
    }


    /**
     * Get a default instance of the interface if one exists, by calling the parameterless constructor
     * @throws NoSuchMethodException If class does not implement the default constructor
     * @throws InvocationTargetException If class' constructor throws an exception during execution
     * @throws InstantiationException In case class is abstract, enum or an interface
     * @throws IllegalAccessException If constructor is private
     */
    public T construct() throws NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {
        // getDeclaredConstructor also finds non-public constructors, but newInstance still throws
        // IllegalAccessException for one that is not accessible.
        return buildBinding(mClass.getDeclaredConstructor().newInstance());
    }

    /**
     * Get an instance of the interface if a class that accepts specified parameter types exists
     * <p> This method requires that none of the params is null, because the constructor is looked up by the runtime classes of the params.
     * @param vars Constructor parameters to call the class with
     * @throws NoSuchMethodException If class does not implement a constructor that matches specified parameters
     * @throws InvocationTargetException If class' constructor throws an exception during execution
     * @throws InstantiationException In case class is abstract, enum or an interface
     * @throws IllegalAccessException If constructor is private or any of the params is null
     */
    public T construct(Object ...vars) throws NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {
        // vars is null only when a null array is passed explicitly. A call with no arguments
        // resolves to the parameterless construct() instead.
        if(vars == null)
            throw new IllegalAccessException("null in constructor arguments is not supported");

        Class<?>[] classes = new Class[vars.length];
        for(int i = 0; i < vars.length; i++) {
            if(vars[i] == null) {
                throw new IllegalAccessException("null in constructor arguments is not supported");
            }
            // Parameter types must match exactly. An Integer argument will not find an int
            // parameter, and a subclass instance will not find a constructor declared with its
            // supertype.
            classes[i] = vars[i].getClass();
        }
        return buildBinding(mClass.getDeclaredConstructor(classes).newInstance(vars));
    }


    /**
     * Get an instance of the interface that forwards calls to the static methods of the class
     */
    public T getStatic() {
        // A null target works only for static methods. Forwarding to an instance method of the
        // bound class fails inside Method.invoke.
        return buildBinding(null);
    }

    /**
     * The cast holds because the proxy implements only mInterface.
     */
    @SuppressWarnings("unchecked")
    private T buildBinding(final Object target) {
        // Build the return interface which will be forwarding everything to the class
        return (T) Proxy.newProxyInstance(mClassLoader, new Class[] { mInterface }, (proxy, method, args) -> {
        // methods returning the interface get their result wrapped in a proxy too
            if(method.getReturnType() == mInterface) {
                // getMethod sees only public methods, so the bound class needs a public method
                // with the same name and parameter types as each interface method called. The
                // return type must equal the interface exactly. The nested proxy forwards calls
                // directly and does not wrap results again, so wrapping goes one level deep.
                Object nestedResult = forward(mClass.getMethod(method.getName(), method.getParameterTypes()), target, args);
                // Create a proxy for the object
                return Proxy.newProxyInstance(mClassLoader, new Class[] { mInterface }, (nestedProxy, nestedMethod, nestedArgs) ->
                        forward(mClass.getMethod(nestedMethod.getName(), nestedMethod.getParameterTypes()), nestedResult, nestedArgs));
            } else {
                return forward(mClass.getMethod(method.getName(), method.getParameterTypes()), target, args);
            }
        });
    }

    private static Object forward(Method m, Object target, Object[] args) throws Throwable {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
