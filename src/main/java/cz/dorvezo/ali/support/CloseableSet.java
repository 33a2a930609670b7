/*
 * Holds closeable resources in a hash set so they can be closed together; close() attempts every
 * one, logs each failure and continues, then empties the set.
 */
package cz.dorvezo.ali.support;

import cz.dorvezo.ali.Log;

import java.io.Closeable;
import java.util.HashSet;

public final class CloseableSet implements Closeable {
    private static final Log LOG = new Log(CloseableSet.class);

    private final HashSet<Closeable> mSet = new HashSet<>();

    public <T extends Closeable> T add(final T resource) {
        // A null resource is not stored but is still returned.
        if (resource != null) mSet.add(resource);

        return resource;
    }

    @Override
    public void close() {
        for (final Closeable resource: mSet) {
            try {
                resource.close();
            } catch (Exception e) {
                LOG.error("Failed to close %s: %s", resource, e);
            }
        }

        mSet.clear();
    }

    public boolean remove(final Closeable resource) {
        return mSet.remove(resource);
    }
}
