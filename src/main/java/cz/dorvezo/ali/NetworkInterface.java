package cz.dorvezo.ali;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.Inet4Address;
import java.net.Inet6Address;

/**
 * Information about a network interface.
 */
public final class NetworkInterface
{
    /**
     * The name of the interface.
     */
    @JNI
    public final String name;

    /**
     * The address of the interface.
     */
    @JNI
    public Address address;

    /**
     * The priority of the interface for preference ordering of the interfaces.
     */
    public int priority;

    /**
     * The flags of the interface, see {@link Flags}.
     */
    @JNI
    public int flags;

    /**
     * The transport on which the interface operates.
     */
    @JNI
    @Transport.Value
    public int transport;

    /**
     * The transport on which the interface actually operates underneath,
     * relevant for VPN interfaces.
     */
    @JNI
    @Transport.Value
    public int underlyingTransport;

    /**
     * Only the name is set here. The other fields keep their defaults until assigned: a null
     * address, zero flags, and UNKNOWN transport.
     */
    @JNI
    public NetworkInterface(String name)
    {
        this.name = name;
    }

    @JNI
    @Override
    public native String toString();

    /**
     * Flags of an interface.
     */
    @SuppressWarnings("unused")
    public static final class Flags
    {
        /**
         * All flags combined.
         */
        public static final int ALL            = 0b1111;
        /**
         * The interface is up.
         */
        public static final int UP             = 0b0001;
        /**
         * This is the loopback interface.
         */
        public static final int LOOPBACK       = 0b0010;
        /**
         * The interface is connected to a point-to-point link.
         */
        public static final int POINT_TO_POINT = 0b0100;
        /**
         * The interface supports multicasting.
         */
        public static final int MULTICAST      = 0b1000;

        /**
         * Source-only marker for ints combining Flags bits, e.g. UP | MULTICAST is 0b1001. It has
         * no effect at runtime.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface Mask {}
    }

    /**
     * The numbers are carried as plain ints in transport and underlyingTransport, so renumbering
     * changes what an existing value means.
     */
    @SuppressWarnings("unused")
    public static final class Transport
    {
        public static final int UNKNOWN       = 0;
        public static final int LOOPBACK      = 1;
        public static final int WIFI          = 2;
        /**
         * Indicates that device is connected to the access point.
         */
        public static final int ACCESS_POINT  = 3;
        public static final int CELLULAR      = 4;
        public static final int CABLE         = 5;
        public static final int VPN           = 6;
        public static final int TUNNEL        = 7;

        /**
         * Source-only marker for ints holding one Transport constant; nothing checks it at
         * runtime.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface Value {}
    }

    /**
     * The constructor leaves both ipv4 and ipv6 null until they are assigned.
     */
    public static final class Address
    {
        @JNI
        public Inet4Address ipv4;

        @JNI
        public Inet6Address ipv6;

        @JNI
        public Address()
        {

        }

        @JNI
        @Override
        public native String toString();
    }
}
