/*
 * Keeps badge counts in memory in a map keyed by address and holding only positive counts. Totals
 * and clears walk every entry and use covers to match an address and those below it, so a parent's
 * total is its own entry plus its descendants'. Every public method synchronizes on the instance,
 * so decrement's nested setBadgeCount call runs under the same lock.
 */
package cz.dorvezo.libsoftphone.badge;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.internal.ServiceManager;
import cz.dorvezo.libsoftphone.support.SDKServices;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps the counts in memory.
 */
public class BadgeServiceImpl extends ServiceManager.RuntimeService<SDKServices.Service> implements BadgeService {
    private static final Log LOG = new Log(BadgeServiceImpl.class);

    /**
     * Only counts above 0 are stored; a missing key means 0.
     */
    private final Map<String, Integer> mCounts = new HashMap<>();

    @Override
    public void onServiceCreated() {
    }

    @Override
    public synchronized int getBadgeCount(String address) {
        int total = 0;
        for (Map.Entry<String, Integer> entry : mCounts.entrySet()) {
            if (covers(address, entry.getKey())) {
                total += entry.getValue();
            }
        }
        return total;
    }

    @Override
    public synchronized void setBadgeCount(String address, int count) {
        // Zero or negative counts remove the entry instead of storing it.
        if (count <= 0) {
            mCounts.remove(address);
        } else {
            mCounts.put(address, count);
        }
        LOG.debug("Badge %s set to %d", address, Math.max(count, 0));
    }

    @Override
    public synchronized void clearCount(String address) {
        Iterator<String> iterator = mCounts.keySet().iterator();
        while (iterator.hasNext()) {
            if (covers(address, iterator.next())) {
                // Removing through the iterator avoids a ConcurrentModificationException while
                // walking the key set.
                iterator.remove();
            }
        }
        LOG.debug("Badge %s cleared", address);
    }

    @Override
    public synchronized void decrement(String address) {
        Integer count = mCounts.get(address);
        // An address without an entry already counts 0, so nothing changes.
        if (count == null) {
            return;
        }
        // Going through setBadgeCount removes the entry when the count reaches 0, e.g. 1 becomes
        // no entry.
        setBadgeCount(address, count - 1);
    }

    /** Whether the address is the parent address itself or below it. */
    private static boolean covers(String parent, String address) {
        // The separator check keeps addresses that only share a prefix apart: "calls" covers
        // "calls/a" but not "callsX".
        return address.equals(parent)
                || (address.length() > parent.length()
                    && address.startsWith(parent)
                    && address.charAt(parent.length()) == SEPARATOR);
    }
}
