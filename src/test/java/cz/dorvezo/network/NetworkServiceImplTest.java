/*
 * Drives NetworkService through simulated connectivity changes and checks which listeners hear
 * each one. connect and disconnect set the active network and its transport on the shadow
 * ConnectivityManager, then ask the engine to rescan and idle the main looper so the resulting
 * callbacks are delivered before any assertion. listenAll registers one listener each for gained,
 * lost and changed, all appending labelled entries to mEvents, and returns a single Disposable
 * that removes all three. setUp starts the application and leaves every test disconnected, so the
 * first connect is always a gain. The push test swaps the application's cached push handler for
 * one that counts registrations.
 */
package cz.dorvezo.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import cz.dorvezo.app.Application;
import cz.dorvezo.commons.Disposable;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.push.PushHandler;

import kotlin.Unit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The network service of the started application, told of the device's network changes through the
 * engine (which looks at the network again on Instance.Network.rescan()).
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkServiceImplTest {
    private final List<String> mEvents = new ArrayList<>();
    private NetworkService mService;

    @Before
    public void setUp() {
        Application.start();
        // Lets start-up work posted to the main looper finish before the service is looked up.
        ShadowLooper.idleMainLooper();
        mService = Application.getService(NetworkService.class);
        // Known starting point: no active network.
        disconnect();
    }

    private static ShadowConnectivityManager connectivity() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class));
    }

    private static void rescan() {
        Instance.Network.rescan();
        // The outcome of the rescan is delivered through the main looper; idling it delivers that
        // outcome before the caller goes on.
        ShadowLooper.idleMainLooper();
    }

    private static void connect(int type, int transport) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A connected, available network of the given legacy type with subtype 0 becomes the
        // active one.
        connectivity().setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        // Capabilities are attached to the network the manager now reports as active, so transport
        // and type agree.
        connectivity().setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        rescan();
    }

    private static void disconnect() {
        // Null active network info means no connection at all.
        connectivity().setActiveNetworkInfo(null);
        rescan();
    }

    private Disposable listenAll() {
        Disposable gained = mService.registerOnConnectivityGainedListener(n -> {
            mEvents.add("gained " + n);
            return Unit.INSTANCE;
        });
        Disposable lost = mService.registerOnConnectivityLostListener(() -> {
            mEvents.add("lost");
            return Unit.INSTANCE;
        });
        Disposable changed = mService.registerOnNetworkChangedListener(n -> {
            mEvents.add("changed " + n);
            return Unit.INSTANCE;
        });
        // One handle for all three registrations, so a test can drop them together.
        return () -> {
            gained.dispose();
            lost.dispose();
            changed.dispose();
        };
    }

    @Test
    public void eachTransitionReachesOnlyItsOwnListeners() {
        listenAll();
        // Drops the entries produced at registration so only the transitions are compared.
        mEvents.clear();

        connect(ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI);
        connect(ConnectivityManager.TYPE_MOBILE, NetworkCapabilities.TRANSPORT_CELLULAR);
        disconnect();

        // Nothing to Wi-Fi is only a gain, Wi-Fi to Mobile only a change, Mobile to nothing only a
        // loss; no transition reaches more than one listener.
        assertEquals(List.of("gained Wifi", "changed Mobile", "lost"), mEvents);
    }

    @Test
    public void listenersRegisteredLateHearTheCurrentStateAtOnce() {
        // Without a network: lost and changed fire at registration, gained does not.
        listenAll();
        // With no network, registration replays the lost state and a change to None.
        assertEquals(List.of("lost", "changed None"), mEvents);

        connect(ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI);
        // Clears the connect's entries and the first set's, so only the second registration's
        // replay is checked.
        mEvents.clear();
        // With a network: gained and changed fire at registration, lost does not.
        listenAll();
        assertEquals(List.of("gained Wifi", "changed Wifi"), mEvents);
    }

    @Test
    public void disposedListenersHearNothingMore() {
        // Disposed at once; the entries from registration itself are cleared next.
        listenAll().dispose();
        mEvents.clear();

        connect(ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI);
        disconnect();

        assertTrue(mEvents.isEmpty());
    }

    @Test
    public void pushRegistersAgainWheneverTheEngineReportsANetwork() {
        // Firebase cannot be reached here: the app's push handler is one that notes its registrations.
        List<Boolean> registrations = new ArrayList<>();
        // The application holds its push handler in an AtomicReference field; setting its content
        // puts this counting handler in its place.
        AtomicReference<Object> handler = ReflectionHelpers.getField(Application.instance(), "mPushHandlerCached");
        handler.set(new PushHandler() {
            public boolean isAvailable() { return true; }
            // True after the first register call, yet the count still rises on the next network:
            // registering again does not depend on this answer.
            public boolean isRegistered() { return !registrations.isEmpty(); }
            public void register() { registrations.add(true); }
        });

        connect(ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI);
        assertEquals(1, registrations.size());
        disconnect();
        // A lost network does not register again; only a reported network does.
        assertEquals(1, registrations.size());
        connect(ConnectivityManager.TYPE_MOBILE, NetworkCapabilities.TRANSPORT_CELLULAR);
        assertEquals(2, registrations.size());
    }
}
