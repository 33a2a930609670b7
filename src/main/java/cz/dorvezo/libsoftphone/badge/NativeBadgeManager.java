package cz.dorvezo.libsoftphone.badge;

import cz.dorvezo.ali.JNI;

/**
 * Engine side of the badge counts.
 */
public final class NativeBadgeManager {
    private NativeBadgeManager() {
    }

    /**
     * A badge address in the form the engine takes.
     */
    @JNI
    public static final class NativeBadgeAddress {
        @JNI
        public final String address;

        private NativeBadgeAddress(String address) {
            this.address = address;
        }

        /**
         * @return null for a null address.
         */
        public static NativeBadgeAddress fromBadgeAddress(BadgeAddress address) {
            return address == null ? null : new NativeBadgeAddress(address.getAddress());
        }
    }
}
