// Engine stand-in for cz.dorvezo.libsoftphone.Instance.DNS (SRV queries): the stand-in resolves
// nothing; a query gets a handle and is answered, unless cancelled first, with no records
// (onDnsSrvQueryDone(handle, [])).
package cz.dorvezo.stubs;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DnsSrvRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.HashSet;
import java.util.Set;

/**
 * Handles count up from 1 until reset; cancelQuery returns true, and suppresses the reply, only
 * while the handle is still pending.
 */
@Implements(Instance.DNS.class)
public class ShadowDns {
    private static final Set<Long> pending = new HashSet<>();
    private static long nextHandle = 1;

    @Implementation
    protected static long querySrv(String data) {
        long handle;
        synchronized (ShadowDns.class) {
            handle = nextHandle++;
            pending.add(handle);
        }
        Notify.observer(o -> {
            synchronized (ShadowDns.class) {
                if (!pending.remove(handle))
                    return;
            }
            o.onDnsSrvQueryDone(handle, new DnsSrvRecord[0]);
        });
        return handle;
    }

    @Implementation
    protected static synchronized boolean cancelQuery(long cancelHandle) {
        return pending.remove(cancelHandle);
    }

    @Resetter
    public static synchronized void reset() {
        pending.clear();
        nextHandle = 1;
    }
}
