/*
 * An immutable value describing the connected networks at one moment. The Builder collects
 * interfaces and name servers in insertion-ordered sets, which drop repeats, and build copies them
 * into lists wrapped as unmodifiable. equals and hashCode compare both lists element by element in
 * order.
 */
package cz.dorvezo.libsoftphone.internal.service.network;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.net.InterfaceInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

/**
 * The connected networks at one moment: one interface entry per routable address (default
 * network first) and the DNS servers, without duplicates, in the order they were added.
 */
public final class NetworkSnapshot {
    private final List<InterfaceInfo> mNetworkInterfaces;
    private final List<InetAddress> mNameServers;

    /**
     * The lists come from fresh copies made by build, so a builder reused afterwards cannot change
     * snapshots already built, and callers cannot modify them.
     */
    private NetworkSnapshot(List<InterfaceInfo> networkInterfaces, List<InetAddress> nameServers) {
        mNetworkInterfaces = Collections.unmodifiableList(networkInterfaces);
        mNameServers = Collections.unmodifiableList(nameServers);
    }

    public List<InterfaceInfo> getNetworkInterfaces() {
        return mNetworkInterfaces;
    }

    public List<InetAddress> getNameServers() {
        return mNameServers;
    }

    /**
     * Only interfaces count: a snapshot with name servers but no interfaces is empty.
     */
    public boolean isEmpty() {
        return mNetworkInterfaces.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NetworkSnapshot)) return false;
        NetworkSnapshot that = (NetworkSnapshot) o;
        // Order matters, so interfaces [a, b] and [b, a] make unequal snapshots.
        return mNetworkInterfaces.equals(that.mNetworkInterfaces) && mNameServers.equals(that.mNameServers);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mNetworkInterfaces, mNameServers);
    }

    @NonNull
    @Override
    public String toString() {
        return "NetworkSnapshot{interfaces=" + mNetworkInterfaces + ", nameServers=" + mNameServers + "}";
    }

    public static final class Builder {
        /**
         * A repeated entry, judged by equals, keeps the position of its first addition.
         */
        private final LinkedHashSet<InterfaceInfo> mNetworkInterfaces = new LinkedHashSet<>();
        private final LinkedHashSet<InetAddress> mNameServers = new LinkedHashSet<>();

        public Builder addNetworkInterface(@NonNull InterfaceInfo interfaceInfo) {
            // A null interface throws NullPointerException here, while addNameServers skips nulls.
            mNetworkInterfaces.add(Objects.requireNonNull(interfaceInfo));
            return this;
        }

        /** Null entries are skipped. */
        public Builder addNameServers(Collection<InetAddress> nameServers) {
            if (nameServers != null) {
                for (InetAddress nameServer : nameServers) {
                    if (nameServer != null) {
                        mNameServers.add(nameServer);
                    }
                }
            }
            return this;
        }

        public NetworkSnapshot build() {
            // Copying the sets gives each built snapshot its own lists.
            return new NetworkSnapshot(new ArrayList<>(mNetworkInterfaces), new ArrayList<>(mNameServers));
        }
    }
}
