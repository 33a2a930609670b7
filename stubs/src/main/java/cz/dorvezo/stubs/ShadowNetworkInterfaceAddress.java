// Engine stand-in for cz.dorvezo.ali.NetworkInterface.Address (the addresses of an engine network
// interface): toString, "ipv4 / ipv6" for the logs.
package cz.dorvezo.stubs;

import cz.dorvezo.ali.NetworkInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(NetworkInterface.Address.class)
public class ShadowNetworkInterfaceAddress {
    @RealObject
    private NetworkInterface.Address real;

    @Implementation
    @Override
    public String toString() {
        String v4 = real.ipv4 == null ? "-" : real.ipv4.getHostAddress();
        String v6 = real.ipv6 == null ? "-" : real.ipv6.getHostAddress();
        return "ipv4 " + v4 + ", ipv6 " + v6;
    }
}
