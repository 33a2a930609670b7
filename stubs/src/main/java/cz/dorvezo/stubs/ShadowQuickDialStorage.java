// Engine stand-in for cz.dorvezo.softphone.quickdial.QuickDialStorage's natives (the engine's
// quick-dial list) and QuickDialMigration.importLegacy: one list for the engine, in memory, in the
// user's order. Items come out as copies; mergeItem adds an item (giving it an id when it has none)
// or merges it into the item with its id, each value kept by priority; save keeps the list as it is.
// importLegacy reads a legacy QuickDial.xml whose children are items and adds them.
package cz.dorvezo.stubs;

import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.softphone.quickdial.QuickDialItem;
import cz.dorvezo.softphone.quickdial.QuickDialMigration;
import cz.dorvezo.softphone.quickdial.QuickDialStorage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@Implements(QuickDialStorage.class)
public class ShadowQuickDialStorage {
    private static final List<QuickDialItem> items = new ArrayList<>();
    private static int nextId = 1;

    private static synchronized int indexOf(String id) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).getId().equals(id))
                return i;
        return -1;
    }

    @Implementation
    protected synchronized int getItemCount() {
        return items.size();
    }

    @Implementation
    protected QuickDialItem getItem(int index) {
        synchronized (ShadowQuickDialStorage.class) {
            return index < 0 || index >= items.size() ? null : items.get(index).clone();
        }
    }

    @Implementation
    protected int getItemIndex(String id) {
        return id == null ? -1 : indexOf(id);
    }

    @Implementation
    protected void mergeItem(QuickDialItem item) {
        if (item == null)
            return;
        synchronized (ShadowQuickDialStorage.class) {
            String id = item.getId();
            int index = id == null || id.isEmpty() ? -1 : indexOf(id);
            if (index >= 0) {
                items.get(index).merge(item, null);
                return;
            }
            QuickDialItem copy = item.clone();
            if (id == null || id.isEmpty())
                copy.setId("qd" + nextId++);
            items.add(copy);
        }
    }

    @Implementation
    protected void deleteItem(String id) {
        synchronized (ShadowQuickDialStorage.class) {
            int index = id == null ? -1 : indexOf(id);
            if (index >= 0)
                items.remove(index);
        }
    }

    @Implementation
    protected void moveItem(int from, int to) {
        synchronized (ShadowQuickDialStorage.class) {
            if (from < 0 || from >= items.size() || to < 0 || to >= items.size())
                return;
            items.add(to, items.remove(from));
        }
    }

    @Implementation
    protected void save() {
        // The list lives as long as the engine; there is nothing more to write.
    }

    @Resetter
    public static synchronized void reset() {
        items.clear();
        nextId = 1;
    }

    /** The legacy importer: QuickDialMigration.importLegacy. */
    @Implements(QuickDialMigration.class)
    public static class ShadowQuickDialMigration {
        @Implementation
        protected static boolean importLegacy(String path) {
            Xml legacy;
            try {
                legacy = Xml.parse(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
            } catch (Exception e) {
                return false;
            }
            if (legacy == null)
                return false;
            QuickDialStorage storage = new QuickDialStorage();
            for (Xml child : legacy.getChildren()) {
                QuickDialItem item = new QuickDialItem(MergeableNodeAttributes.gui());
                item.mergeValue(child, MergeableNodeAttributes.gui());
                storage.mergeItem(item);
            }
            return true;
        }
    }
}
