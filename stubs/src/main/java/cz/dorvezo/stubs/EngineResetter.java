// Engine stand-in support (no engine class of its own): clears the stand-in's static state after
// each test. Robolectric calls the @Resetter methods only of shadows that come through a
// ShadowProvider, not of those listed in robolectric.properties; this provider (registered in
// META-INF/services/org.robolectric.internal.ShadowProvider) calls the static @Resetter methods of
// every shadow listed there, and forgets Material's current snackbar and the folders that androidx's
// FileProvider read. It provides no shadows itself.
package cz.dorvezo.stubs;

import org.robolectric.annotation.Resetter;
import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class EngineResetter implements ShadowProvider {
    private List<Method> resetters;

    /** The static @Resetter methods of the shadows that robolectric.properties lists. */
    private synchronized List<Method> resetters() {
        if (resetters != null)
            return resetters;
        List<Method> found = new ArrayList<>();
        ClassLoader loader = EngineResetter.class.getClassLoader();
        Properties properties = new Properties();
        try (InputStream in = loader.getResourceAsStream("robolectric.properties")) {
            if (in != null)
                properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (String name : properties.getProperty("shadows", "").split("[,\\s]+")) {
            if (name.isEmpty())
                continue;
            try {
                for (Method m : Class.forName(name, false, loader).getDeclaredMethods())
                    if (m.isAnnotationPresent(Resetter.class) && Modifier.isStatic(m.getModifiers())
                            && m.getParameterCount() == 0)
                        found.add(m);
            } catch (ClassNotFoundException | LinkageError e) {
                System.err.println("EngineResetter: cannot load shadow " + name + ": " + e);
            }
        }
        resetters = found;
        return found;
    }

    @Override
    public void reset(ClassTracker classTracker) {
        for (Method m : resetters()) {
            try {
                m.setAccessible(true);
                m.invoke(null);
            } catch (ReflectiveOperationException | RuntimeException e) {
                System.err.println("EngineResetter: " + m + " failed: " + e);
            }
        }
        // Material keeps the snackbar on screen in a static manager. A snackbar of the last test that
        // is not yet collected would hold back the next test's snackbar, which then never shows.
        try {
            Field manager = Class.forName("com.google.android.material.snackbar.SnackbarManager", false,
                    EngineResetter.class.getClassLoader()).getDeclaredField("snackbarManager");
            manager.setAccessible(true);
            manager.set(null, null);
        } catch (ReflectiveOperationException | LinkageError e) {
            System.err.println("EngineResetter: cannot reset the snackbar manager: " + e);
        }
        // FileProvider keeps the folders of its paths resource, and each test has new ones.
        try {
            Field cache = Class.forName("androidx.core.content.FileProvider", false,
                    EngineResetter.class.getClassLoader()).getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException | LinkageError e) {
            System.err.println("EngineResetter: cannot reset the file provider's folders: " + e);
        }
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
