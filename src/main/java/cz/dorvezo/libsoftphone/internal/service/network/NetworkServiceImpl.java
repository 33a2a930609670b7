/*
 * Watches the device's networks through a connectivity callback registered when the service
 * starts. Every callback event only schedules a delayed refresh on AndroidUtil.handler. The
 * refresh rebuilds the snapshot, stores it if it differs from the last one, and asks the engine to
 * rescan. getNetworkSnapshot builds the first snapshot on demand if no refresh has run yet.
 * mSnapshot is shared between the handler thread and callers and guarded by the object's lock.
 * onServiceCreated must run before onServiceStarted, since starting needs the connectivity
 * manager.
 */
package cz.dorvezo.libsoftphone.internal.service.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.commons.Disposable;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.internal.ServiceManager;
import cz.dorvezo.libsoftphone.support.SDKServices;

/**
 * Rebuilds the network snapshot whenever a network appears, goes away or changes its addresses or
 * capabilities, and tells the engine to rescan when the snapshot differs from the last one.
 */
public class NetworkServiceImpl extends ServiceManager.RuntimeService<SDKServices.Service> implements NetworkService {
    private static final Log LOG = NetworkLog.createLog(NetworkServiceImpl.class);

    /** Bursts of callbacks (a network change gives several) are handled once, after this delay. */
    static final long REFRESH_DELAY_MS = 100;

    /**
     * One runnable instance is kept so that removeCallbacks can find and cancel the pending
     * refresh.
     */
    private final Runnable mRefreshRunnable = this::refresh;

    /**
     * Each event ignores the network it names, because the refresh rebuilds the whole snapshot
     * from all networks.
     */
    private final ConnectivityManager.NetworkCallback mNetworkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(@NonNull Network network) {
            scheduleRefresh();
        }

        @Override
        public void onLost(@NonNull Network network) {
            scheduleRefresh();
        }

        @Override
        public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
            scheduleRefresh();
        }

        @Override
        public void onLinkPropertiesChanged(@NonNull Network network, @NonNull LinkProperties linkProperties) {
            scheduleRefresh();
        }
    };

    /**
     * Null if the system gave no connectivity service; then nothing is watched and
     * getNetworkSnapshot returns null.
     */
    private ConnectivityManager mConnectivityManager;
    private NetworkSnapshot mSnapshot;

    @Override
    public void onServiceCreated() {
        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public void onServiceStarted() {
        if (mConnectivityManager == null) {
            LOG.error("No connectivity manager, networks are not watched");
            return;
        }
        // VPNs are watched too; networks without Internet (e.g. a captive cellular network) as well.
        NetworkRequest request = new NetworkRequest.Builder()
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        try {
            // Callbacks arrive on AndroidUtil.handler, the same handler the refresh is posted to,
            // so scheduling and refreshing happen on one thread.
            mConnectivityManager.registerNetworkCallback(request, mNetworkCallback, AndroidUtil.handler);
        } catch (RuntimeException e) {
            // SecurityException without ACCESS_NETWORK_STATE.
            LOG.error("Cannot watch networks: %s", e.getMessage());
            // No disposable is registered on failure, as there is no callback to unregister.
            return;
        }
        disposeWhenStopped(Disposable.fromRunnable(() -> {
            // The pending refresh is dropped before unregistering, so no refresh runs after
            // watching stops.
            AndroidUtil.handler.removeCallbacks(mRefreshRunnable);
            mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
        }));
    }

    @Override
    public synchronized NetworkSnapshot getNetworkSnapshot() {
        // Built lazily under the lock for callers asking before any callback has arrived.
        if (mSnapshot == null && mConnectivityManager != null) {
            mSnapshot = NetworkSnapshotFactory.buildNetworkSnapshot(mConnectivityManager);
        }
        return mSnapshot;
    }

    private void scheduleRefresh() {
        // Debounce: onAvailable, onCapabilitiesChanged and onLinkPropertiesChanged arriving within
        // 100 ms each restart the delay, and one refresh runs 100 ms after the last.
        AndroidUtil.handler.removeCallbacks(mRefreshRunnable);
        AndroidUtil.handler.postDelayed(mRefreshRunnable, REFRESH_DELAY_MS);
    }

    private void refresh() {
        // The snapshot is built outside the lock so the query does not block getNetworkSnapshot;
        // only the comparison and the swap are locked.
        NetworkSnapshot snapshot = NetworkSnapshotFactory.buildNetworkSnapshot(mConnectivityManager);
        synchronized (this) {
            // Equality compares both lists in order, so the same networks in a different order
            // count as a change and cause a rescan.
            if (snapshot.equals(mSnapshot)) {
                LOG.debug("Networks did not change");
                return;
            }
            mSnapshot = snapshot;
        }
        // The engine is up once its preferences are set; before that there is nothing to rescan.
        if (Instance.preferences != null) {
            LOG.info("Networks changed, rescanning");
            // Called outside the lock, so the engine's rescan does not hold up getNetworkSnapshot.
            Instance.Network.rescan();
        }
    }
}
