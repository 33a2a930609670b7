package cz.dorvezo.libsoftphone.badge;

import java.util.Objects;

/**
 * The address of a badge count in the {@link BadgeService} hierarchy (levels separated by '/').
 */
public final class BadgeAddress {
    private final String mAddress;

    public BadgeAddress(String address) {
        mAddress = Objects.requireNonNull(address, "address");
    }

    public String getAddress() {
        return mAddress;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BadgeAddress && mAddress.equals(((BadgeAddress) o).mAddress);
    }

    @Override
    public int hashCode() {
        return mAddress.hashCode();
    }

    @Override
    public String toString() {
        return mAddress;
    }
}
