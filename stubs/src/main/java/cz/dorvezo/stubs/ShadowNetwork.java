// Engine stand-in for cz.dorvezo.libsoftphone.Instance.Network (the engine's view of the network):
// get() is the kind of the device's active network as Android reports it (its capabilities, else its
// network info; Wi-Fi and cable count as Wifi, cellular as Mobile); rescan() looks again and tells the
// observer onNetworkChangeDetected when the kind changed; getConditions() gives empty conditions (the
// stand-in measures nothing).
package cz.dorvezo.stubs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.libsoftphone.network.NetworkConditions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Instance.Network.class)
public class ShadowNetwork {
    /** The kind reported last, or null before the first look. */
    private static Network reported;

    /** The kind of the active network of the device. */
    static Network current() {
        if (!AndroidUtil.hasContext())
            return Network.None;
        ConnectivityManager manager = (ConnectivityManager) AndroidUtil.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null)
            return Network.None;
        android.net.Network active = manager.getActiveNetwork();
        NetworkCapabilities capabilities = active == null ? null : manager.getNetworkCapabilities(active);
        if (capabilities == null) {
            // No capabilities known: the type of the active network's info decides.
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info == null || !info.isConnected())
                return Network.None;
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_ETHERNET:
                    return Network.Wifi;
                case ConnectivityManager.TYPE_MOBILE:
                    return Network.Mobile;
                default:
                    return Network.None;
            }
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
            return Network.Wifi;
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
            return Network.Mobile;
        return Network.None;
    }

    @Implementation
    protected static void rescan() {
        Network now = current();
        synchronized (ShadowNetwork.class) {
            if (now == reported)
                return;
            reported = now;
        }
        Notify.observer(o -> o.onNetworkChangeDetected(now));
    }

    @Implementation
    protected static Network get() {
        Network now = current();
        synchronized (ShadowNetwork.class) {
            if (reported == null)
                reported = now;
        }
        return now;
    }

    @Implementation
    protected static NetworkConditions getConditions() {
        return new NetworkConditions();
    }

    @Resetter
    public static synchronized void reset() {
        reported = null;
    }
}
