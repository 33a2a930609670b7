/*
 * Tests how a network snapshot is built from the connectivity manager: which networks are kept,
 * how addresses become interface entries with a name, transport and prefix length, and in what
 * order the entries come. Each test registers fake networks on Robolectric's connectivity shadow
 * through add. Add sets up the network info, capabilities and link properties, and the test then
 * builds a snapshot from the real manager.
 */
package cz.dorvezo.libsoftphone.internal.service.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import androidx.test.core.app.ApplicationProvider;

import cz.dorvezo.ali.net.InterfaceInfo;
import cz.dorvezo.ali.net.NativeTransport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkSnapshotFactoryTest {
    private ConnectivityManager manager;
    private ShadowConnectivityManager shadow;

    @Before
    public void setUp() {
        manager = (ConnectivityManager) ApplicationProvider.<Context>getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadow = shadowOf(manager);
        // Starts each test with no networks, so the factory sees only the networks the test adds.
        shadow.clearAllNetworks();
    }

    /**
     * Adds a network. Robolectric's default network is the one whose id is the type of the active
     * network info, so each network here takes its type as id.
     */
    private Network add(int type, boolean connected, String interfaceName, int[] transports, int[] capabilities,
            String... addresses) throws Exception {
        // The type becomes the network id, so networks in one test need distinct types to keep
        // distinct ids.
        Network network = ShadowNetwork.newInstance(type);
        // The connected flag sets both the detailed and the coarse state, so one argument decides
        // whether the network is up.
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0,
                true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadow.addNetwork(network, info);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        // Capabilities start empty and only the given transports and capabilities are added, so
        // NONE leaves a network without the internet capability.
        for (int transport : transports)
            shadowOf(caps).addTransportType(transport);
        for (int capability : capabilities)
            shadowOf(caps).addCapability(capability);
        shadow.setNetworkCapabilities(network, caps);
        LinkProperties link = new LinkProperties();
        link.setInterfaceName(interfaceName);
        for (String address : addresses) {
            String[] parts = address.split("/");
            link.addLinkAddress(new LinkAddress(InetAddress.getByName(parts[0]), Integer.parseInt(parts[1])));
        }
        shadow.setLinkProperties(network, link);
        return network;
    }

    /**
     * Capability lists passed to add. INTERNET gives a network the internet capability, and NONE
     * gives it no capability at all.
     */
    private static final int[] INTERNET = {NetworkCapabilities.NET_CAPABILITY_INTERNET};
    private static final int[] NONE = {};

    @Test
    public void aConnectedNetworkGivesOneInterfacePerRoutableAddress() throws Exception {
        add(ConnectivityManager.TYPE_WIFI, true, "wlan0", new int[]{NetworkCapabilities.TRANSPORT_WIFI}, INTERNET,
                "192.168.1.5/24", "fe80::1/64", "2001:db8::5/64");
        List<InterfaceInfo> interfaces = NetworkSnapshotFactory.buildNetworkSnapshot(manager).getNetworkInterfaces();
        // Three addresses give only two entries. The IPv4 one comes first with name wlan0, WiFi
        // transport and prefix 24, followed by one IPv6 entry with prefix 64.
        assertEquals(2, interfaces.size());
        assertEquals("wlan0", interfaces.get(0).name);
        assertEquals(NativeTransport.WiFi, interfaces.get(0).transport);
        assertEquals(InetAddress.getByName("192.168.1.5"), interfaces.get(0).address);
        assertEquals(24, interfaces.get(0).mask);
        assertEquals(64, interfaces.get(1).mask);
    }

    @Test
    public void disconnectedNetworksAreLeftOut() throws Exception {
        add(ConnectivityManager.TYPE_WIFI, false, "wlan0", new int[]{NetworkCapabilities.TRANSPORT_WIFI}, INTERNET,
                "192.168.1.5/24");
        // A network added as disconnected yields an empty snapshot, even though it has internet
        // and an address.
        assertTrue(NetworkSnapshotFactory.buildNetworkSnapshot(manager).isEmpty());
    }

    @Test
    public void cellularNetworksWithoutInternetAreLeftOutButWifiIsKept() throws Exception {
        // Neither network has the internet capability, yet only the cellular one is left out and
        // the WiFi one is kept.
        add(ConnectivityManager.TYPE_MOBILE, true, "rmnet0", new int[]{NetworkCapabilities.TRANSPORT_CELLULAR}, NONE,
                "10.0.0.7/8");
        add(ConnectivityManager.TYPE_WIFI, true, "wlan0", new int[]{NetworkCapabilities.TRANSPORT_WIFI}, NONE,
                "192.168.1.5/24");
        List<InterfaceInfo> interfaces = NetworkSnapshotFactory.buildNetworkSnapshot(manager).getNetworkInterfaces();
        assertEquals(1, interfaces.size());
        assertEquals("wlan0", interfaces.get(0).name);
    }

    @Test
    public void aVpnIsReportedAsVpnOverItsUnderlyingTransport() throws Exception {
        // The VPN lists both the VPN and the cellular transport. Its entry reports VPN as its
        // transport and cellular as the one beneath it.
        add(ConnectivityManager.TYPE_VPN, true, "tun0",
                new int[]{NetworkCapabilities.TRANSPORT_VPN, NetworkCapabilities.TRANSPORT_CELLULAR}, INTERNET,
                "10.8.0.2/24");
        InterfaceInfo vpn = NetworkSnapshotFactory.buildNetworkSnapshot(manager).getNetworkInterfaces().get(0);
        assertEquals(NativeTransport.VPN, vpn.transport);
        assertEquals(NativeTransport.Cellular, vpn.underlyingTransport);
    }

    @Test
    public void ethernetCountsAsCableWithoutUnderlyingTransport() throws Exception {
        add(ConnectivityManager.TYPE_ETHERNET, true, "eth0", new int[]{NetworkCapabilities.TRANSPORT_ETHERNET},
                INTERNET, "192.168.2.9/24");
        InterfaceInfo cable = NetworkSnapshotFactory.buildNetworkSnapshot(manager).getNetworkInterfaces().get(0);
        assertEquals(NativeTransport.Cable, cable.transport);
        // Ethernet maps to Cable, and this non-VPN network has no underlying transport.
        assertNull(cable.underlyingTransport);
    }

    @Test
    public void theDefaultNetworkComesFirst() throws Exception {
        add(ConnectivityManager.TYPE_MOBILE, true, "rmnet0", new int[]{NetworkCapabilities.TRANSPORT_CELLULAR},
                INTERNET, "10.0.0.7/8");
        Network wifi = add(ConnectivityManager.TYPE_WIFI, true, "wlan0", new int[]{NetworkCapabilities.TRANSPORT_WIFI},
                INTERNET, "192.168.1.5/24");
        // Making WiFi's info the active one makes it the default network, so it comes first
        // although cellular was added earlier.
        shadow.setActiveNetworkInfo(manager.getNetworkInfo(wifi));
        List<InterfaceInfo> interfaces = NetworkSnapshotFactory.buildNetworkSnapshot(manager).getNetworkInterfaces();
        assertEquals("wlan0", interfaces.get(0).name);
        assertEquals("rmnet0", interfaces.get(1).name);
    }
}
