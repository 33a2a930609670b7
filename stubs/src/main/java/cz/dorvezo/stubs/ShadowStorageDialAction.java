// Engine stand-in for cz.dorvezo.libsoftphone.Instance.Storage.DialAction (the engine's store of dial
// action items): an ordered list in memory, one item per action id. Items go in and come out as
// copies, so a caller's later edits do not reach the store.
package cz.dorvezo.stubs;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DialActionItem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

@Implements(Instance.Storage.DialAction.class)
public class ShadowStorageDialAction {
    private static final List<DialActionItem> items = new ArrayList<>();

    @Implementation
    protected static synchronized int getActionCount() {
        return items.size();
    }

    @Implementation
    protected static synchronized String getActionId(int index) {
        return index >= 0 && index < items.size() ? items.get(index).action.id : null;
    }

    @Implementation
    protected static synchronized int getActionIndex(String id) {
        for (int i = 0; i < items.size(); ++i)
            if (items.get(i).action.id.equals(id))
                return i;
        return -1;
    }

    @Implementation
    protected static synchronized DialActionItem getActionItem(int index) {
        return index >= 0 && index < items.size() ? items.get(index).clone() : null;
    }

    @Implementation
    protected static synchronized DialActionItem deleteDialAction(String id) {
        int index = getActionIndex(id);
        return index < 0 ? null : items.remove(index);
    }

    /** Replaces the item with the same action id, or appends; false for an item without an action. */
    @Implementation
    protected static synchronized boolean saveActionItem(DialActionItem item) {
        if (item == null || item.action == null || item.action.id == null)
            return false;
        int index = getActionIndex(item.action.id);
        if (index < 0)
            items.add(item.clone());
        else
            items.set(index, item.clone());
        return true;
    }

    @Resetter
    public static synchronized void reset() {
        items.clear();
    }
}
