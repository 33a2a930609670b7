package cz.dorvezo.libsoftphone.badge;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A badge count the app keeps, by its {@link BadgeService} address.
 */
public abstract class BadgeChannel {
    private final String mAddress;

    protected BadgeChannel(@NonNull String address) {
        mAddress = address;
    }

    @NonNull
    public String getAddress() {
        return mAddress;
    }

    /** Missed calls: "calls" for all accounts, "calls/ACCOUNT" for one account. */
    public static final class Calls extends BadgeChannel {
        public static final String ROOT = "calls";

        public Calls() {
            super(ROOT);
        }

        public Calls(@Nullable String accountId) {
            super(accountId == null ? ROOT : ROOT + BadgeService.SEPARATOR + accountId);
        }
    }

    /** Any other count, by its address (for example "tab/browser" for a web tab's badge). */
    public static final class Named extends BadgeChannel {
        public Named(@NonNull String address) {
            super(address);
        }
    }
}
