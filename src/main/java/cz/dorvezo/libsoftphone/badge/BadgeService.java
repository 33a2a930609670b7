package cz.dorvezo.libsoftphone.badge;

import cz.dorvezo.libsoftphone.support.SDKServices;

/**
 * Badge counts (e.g. missed calls, unread items of a web tab) by address. Addresses form a
 * hierarchy with '/' as separator: the count of "calls" includes the counts of "calls/…"
 * below it, and clearing "calls" clears those too.
 */
public interface BadgeService extends SDKServices.Service {
    /** Separator of address levels. */
    char SEPARATOR = '/';

    /** The count at the address plus the counts of all addresses below it. */
    int getBadgeCount(String address);

    /** Sets the count at the address itself; negative counts are stored as 0. */
    void setBadgeCount(String address, int count);

    /** Clears the address and every address below it. */
    void clearCount(String address);

    /** Lowers the count at the address itself by one, not below 0. */
    void decrement(String address);
}
