/*
 * Describes one address of a network interface as an immutable value for the engine: a caller
 * chains the Builder's setters, then build() copies the builder's current values into a new
 * InterfaceInfo whose public final fields native code reads by name.
 */
package cz.dorvezo.ali.net;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.JNI;

import java.net.InetAddress;

/**
 * One address of a connected network interface, handed to the engine. Built with {@link Builder}.
 */
public final class InterfaceInfo {
    @JNI public final String name;
    @JNI public final NativeTransport transport;
    /** The transport a VPN runs over; null for other interfaces or when unknown. */
    @JNI @Nullable public final NativeTransport underlyingTransport;
    /** Network.getNetworkHandle() of the network, 0 when unknown. */
    @JNI public final long networkHandle;
    @JNI public final InetAddress address;
    /** Prefix length of the address, e.g. 24 for a /24 IPv4 network. */
    @JNI public final short mask;

    /**
     * Copies each builder field once; later setter calls on the builder do not reach this
     * instance, so one builder can build several infos.
     */
    private InterfaceInfo(Builder builder) {
        name = builder.mName;
        transport = builder.mTransport;
        underlyingTransport = builder.mUnderlyingTransport;
        networkHandle = builder.mNetworkHandle;
        address = builder.mAddress;
        mask = builder.mMask;
    }

    @Override
    public String toString() {
        return name + "(" + transport + (underlyingTransport != null ? " over " + underlyingTransport : "")
                + ", " + (address != null ? address.getHostAddress() : null) + "/" + mask + ")";
    }

    /**
     * Fields never set keep Java defaults: null for name, transports and address, and 0 for handle
     * and mask. build() checks none of them.
     */
    public static final class Builder {
        private String mName;
        private NativeTransport mTransport;
        private NativeTransport mUnderlyingTransport;
        private long mNetworkHandle;
        private InetAddress mAddress;
        private short mMask;

        public Builder setName(String name) {
            mName = name;
            return this;
        }

        public Builder setTransport(NativeTransport transport) {
            mTransport = transport;
            return this;
        }

        public Builder setUnderlyingTransport(@Nullable NativeTransport underlyingTransport) {
            mUnderlyingTransport = underlyingTransport;
            return this;
        }

        public Builder setNetworkHandle(long networkHandle) {
            mNetworkHandle = networkHandle;
            return this;
        }

        public Builder setAddress(InetAddress address) {
            mAddress = address;
            return this;
        }

        public Builder setMask(short mask) {
            mMask = mask;
            return this;
        }

        public InterfaceInfo build() {
            return new InterfaceInfo(this);
        }
    }
}
