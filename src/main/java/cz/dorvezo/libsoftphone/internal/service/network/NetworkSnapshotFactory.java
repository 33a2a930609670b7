/*
 * Turns the platform's current networks into a NetworkSnapshot of interface entries and DNS
 * servers. buildNetworkSnapshot walks the list from getCurrentNetworks, where the default network
 * is put first when it can be found. It drops networks that are disconnected, lack link properties
 * or an interface name, have no transport the native side recognizes, or are cellular without the
 * Internet capability. Each remaining network's transports are collapsed to one NativeTransport,
 * and a VPN also records its underlying transport. Every non-link-local address then becomes an
 * InterfaceInfo, and the network's DNS servers are added to the same builder.
 */
package cz.dorvezo.libsoftphone.internal.service.network;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.net.InterfaceInfo;
import cz.dorvezo.ali.net.NativeTransport;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

/** Factory for NetworkSnapshot instances. */
public final class NetworkSnapshotFactory {
    private static final Log LOG = NetworkLog.createLog(NetworkSnapshotFactory.class);

    /**
     * Private, so the class is used only through its static methods.
     */
    private NetworkSnapshotFactory() {
    }

    /** Build a NetworkSnapshot from the currently connected networks. */
    public static NetworkSnapshot buildNetworkSnapshot(@NonNull ConnectivityManager connectivityManager) {
        NetworkSnapshot.Builder builder = new NetworkSnapshot.Builder();
        // Entries are added in list order, so the default network's interfaces and name servers
        // come first whenever getCurrentNetworks could move it to the front.
        for(Network network: getCurrentNetworks(connectivityManager)) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
            if(networkInfo == null || !networkInfo.isConnected()) {
                LOG.debug("Ignoring disconnected network " + networkInfo);
                continue;
            }
            LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
            if(linkProperties == null) {
                LOG.warning("Ignoring network " + networkInfo + " with null link properties");
                continue;
            }
            // Both the capability set and the transport set are derived from the capabilities the
            // platform reports for this same network.
            EnumSet<NetworkCapability> networkCapabilities = NetworkCapability.fromNetworkCapabilities(
                    connectivityManager.getNetworkCapabilities(network));
            EnumSet<NetworkTransportType> transports = NetworkTransportType.fromNetworkCapabilities(
                    connectivityManager.getNetworkCapabilities(network));
            String interfaceName = linkProperties.getInterfaceName();
            if(interfaceName == null) {
                LOG.warning("Ignoring unknown network + " + networkInfo);
                continue;
            }
            NativeTransport nativeTransport = collapseNetworkTransport(transports);
            if(nativeTransport == null) {
                LOG.debug("Ignoring network " + networkInfo + " with unsupported transport " + transports);
                continue;
            }
            // Only cellular networks are checked for the Internet capability; Wi-Fi, cable and VPN
            // networks are kept without it.
            if(nativeTransport == NativeTransport.Cellular && !networkCapabilities.contains(NetworkCapability.Internet)) {
                LOG.debug("Ignoring mobile network without internet capability: " + networkInfo);
                continue;
            }

            // Stays null for non-VPN networks; for a VPN it is taken from the same transport set,
            // so {VPN, WiFi} gives VPN over WiFi, while a bare {VPN} leaves it null.
            NativeTransport underlyingTransport = null;
            if(nativeTransport == NativeTransport.VPN) {
                underlyingTransport = getTransportsIgnoringVPN(transports);
            }
            // Below API level 23 the handle stays 0, because getNetworkHandle is only called from
            // that level up.
            long networkHandle = 0;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                networkHandle = network.getNetworkHandle();
            }
            // One entry per address, so a network with one IPv4 and one global IPv6 address yields
            // two entries sharing name, transport and handle; link-local addresses are skipped.
            for(LinkAddress linkAddress: linkProperties.getLinkAddresses()) {
                InetAddress address = linkAddress.getAddress();
                if(address.isLinkLocalAddress()) {
                    continue;
                }
                builder.addNetworkInterface(new InterfaceInfo.Builder()
                        .setName(interfaceName)
                        .setTransport(nativeTransport)
                        .setUnderlyingTransport(underlyingTransport)
                        .setNetworkHandle(networkHandle)
                        .setAddress(address)
                        .setMask((short) linkAddress.getPrefixLength())
                        .build());
            }
            // DNS servers are added once per accepted network, even when every address was
            // link-local and no interface entry was added.
            builder.addNameServers(linkProperties.getDnsServers());
        }
        NetworkSnapshot result = builder.build();
        LOG.info("Built network snapshot: " + result);
        return result;
    }

    /** Gets all currently available networks. Makes sure default network is first. */
    private static List<Network> getCurrentNetworks(@NonNull ConnectivityManager connectivityManager) {
        // Up to and including API level 23 this order is returned unchanged, with no reordering.
        List<Network> networks = Arrays.asList(connectivityManager.getAllNetworks());
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            return networks;
        }
        Network defaultNetwork = connectivityManager.getActiveNetwork();
        if(defaultNetwork == null) {
            return networks;
        }
        // This should always be the case, but let's be super safe!
        if(!networks.contains(defaultNetwork)) {
            return networks;
        }
        // Arrays.asList is fixed-size and cannot remove or insert, so a copy is made; for [A, B,
        // D] with default D the result is [D, A, B].
        ArrayList<Network> result = new ArrayList<>(networks);
        result.remove(defaultNetwork);
        result.add(0, defaultNetwork);
        return result;
    }

    /** Collapses network transport into a single one recognized by native code. */
    @Nullable
    private static NativeTransport collapseNetworkTransport(@NonNull EnumSet<NetworkTransportType> transports) {
        // VPN wins over every other transport, so {VPN, Cellular} collapses to VPN.
        if(transports.contains(NetworkTransportType.VPN)) {
            return NativeTransport.VPN;
        } else {
            return getTransportsIgnoringVPN(transports);
        }
    }

    /** Collapses network transport into a single one recognized by native code, ignoring vpn. */
    @Nullable
    private static NativeTransport getTransportsIgnoringVPN(@NonNull EnumSet<NetworkTransportType> transports) {
        // Groups are checked in priority order: Wi-Fi-like first, then cable, then cellular, so
        // {Cellular, WiFi} gives WiFi; a set with none of these, such as {VPN} alone, gives null.
        if(transports.contains(NetworkTransportType.WiFi)
                || transports.contains(NetworkTransportType.WifiAware)
                || transports.contains(NetworkTransportType.LoWPAN)
                || transports.contains(NetworkTransportType.Bluetooth)) {
            return NativeTransport.WiFi;
        } else if(transports.contains(NetworkTransportType.Ethernet)
                || transports.contains(NetworkTransportType.USB)
                || transports.contains(NetworkTransportType.Thread)) {
            return NativeTransport.Cable;
        } else if(transports.contains(NetworkTransportType.Cellular)) {
            return NativeTransport.Cellular;
        } else {
            return null;
        }
    }
}
