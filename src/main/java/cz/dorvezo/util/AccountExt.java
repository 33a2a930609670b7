package cz.dorvezo.util;

import android.text.TextUtils;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;

import java.util.Arrays;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Looks accounts up in the engine's account list and reads their values.
 */
public final class AccountExt {

    public enum AccountFilter {
        All,
        Enabled,
        Disabled
    }

    private AccountExt() {
    }

    /**
     * @return the accounts the filter selects, in the engine's account order
     */
    public static Stream<AccountInfo> filterAccounts(AccountFilter filter) {
        final String[] ids;
        switch (filter) {
            case Enabled:
                ids = Instance.Registration.getEnabledAccounts();
                break;
            case Disabled:
                ids = Instance.Registration.getDisabledAccounts();
                break;
            default:
                ids = Instance.Registration.getAccounts();
                break;
        }
        return Arrays.stream(ids)
                .map(AccountExt::findAccount)
                .filter(Optional::isPresent)
                .map(Optional::get);
    }

    public static Stream<AccountInfo> filterAccounts(AccountFilter filter, Predicate<AccountInfo> predicate) {
        return filterAccounts(filter).filter(predicate);
    }

    /**
     * @return the account, or empty for a null or empty id and for an id the engine does not know
     */
    public static Optional<AccountInfo> findAccount(String accountId) {
        if (TextUtils.isEmpty(accountId)) {
            return Optional.empty();
        }
        final AccountXml account = Instance.Registration.getAccount(accountId);
        return account == null ? Optional.empty() : Optional.of(new AccountInfo(accountId, account));
    }

    /**
     * @return the account, or the default account when there is none with this id
     */
    public static Optional<AccountInfo> findAccountOrDefault(String accountId) {
        final Optional<AccountInfo> account = findAccount(accountId);
        return account.isPresent() ? account : findDefaultAccount();
    }

    public static Optional<AccountInfo> findDefaultAccount() {
        return findAccount(Instance.Registration.getDefaultAccountId());
    }

    /**
     * One account of the engine, with its values read as optional strings and booleans.
     */
    public static final class AccountInfo {
        private final String mId;
        private final AccountXml mAccount;

        AccountInfo(String id, AccountXml account) {
            mId = id;
            mAccount = account;
        }

        public String getId() {
            return mId;
        }

        public AccountXml getAccountXml() {
            return mAccount;
        }

        /**
         * @return the value, or empty when it is missing or empty
         */
        public Optional<String> getStringProp(String name) {
            final String value = mAccount.getString(name);
            return TextUtils.isEmpty(value) ? Optional.empty() : Optional.of(value);
        }

        /**
         * @return the value read as by {@link Types#toBool(Object)} ("1"/"true", "0"/"false"), or
         *         empty when it is missing or not a boolean
         */
        public Optional<Boolean> getBoolProp(String name) {
            return getStringProp(name).map(Types::toBool);
        }

        /**
         * @return the registration state of the account, read from the engine now
         */
        public AccountState getAccountState() {
            return new AccountState(Instance.Registration.isAccountEnabled(mId));
        }
    }

    /**
     * The registration state of an account.
     */
    public static final class AccountState {
        private final boolean mEnabled;

        AccountState(boolean enabled) {
            mEnabled = enabled;
        }

        public boolean isEnabled() {
            return mEnabled;
        }
    }
}
