// Engine stand-in for cz.dorvezo.ali.NetworkInterface (the engine's view of one network interface):
// toString, a line for the logs with the name, address, flags and transport.
package cz.dorvezo.stubs;

import cz.dorvezo.ali.NetworkInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.List;

@Implements(NetworkInterface.class)
public class ShadowNetworkInterface {
    @RealObject
    private NetworkInterface real;

    private static final String[] TRANSPORTS = {
            "Unknown", "Loopback", "WiFi", "AccessPoint", "Cellular", "Cable", "VPN", "Tunnel",
    };

    static String transportName(int transport) {
        return transport >= 0 && transport < TRANSPORTS.length
                ? TRANSPORTS[transport] : "Transport(" + transport + ")";
    }

    static String flagsText(int flags) {
        List<String> names = new ArrayList<>();
        if ((flags & NetworkInterface.Flags.UP) != 0)
            names.add("UP");
        if ((flags & NetworkInterface.Flags.LOOPBACK) != 0)
            names.add("LOOPBACK");
        if ((flags & NetworkInterface.Flags.POINT_TO_POINT) != 0)
            names.add("POINT_TO_POINT");
        if ((flags & NetworkInterface.Flags.MULTICAST) != 0)
            names.add("MULTICAST");
        return String.join("|", names);
    }

    @Implementation
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(real.name).append(" [").append(flagsText(real.flags)).append("] ")
                .append(transportName(real.transport));
        if (real.underlyingTransport != real.transport
                && real.underlyingTransport != NetworkInterface.Transport.UNKNOWN)
            sb.append(" over ").append(transportName(real.underlyingTransport));
        sb.append(" priority ").append(real.priority);
        sb.append(' ').append(real.address == null ? "(no address)" : real.address.toString());
        return sb.toString();
    }
}
