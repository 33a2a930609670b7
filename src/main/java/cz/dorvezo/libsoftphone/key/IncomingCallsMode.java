package cz.dorvezo.libsoftphone.key;

import androidx.annotation.StringDef;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

/**
 * Incoming calls modes, kept globally in the {@code incomingCallsMode} preference and per account
 * in its {@code icm} value. An account set to {@link #AUTO} (or with no value) follows the global
 * mode.
 */
public final class IncomingCallsMode {
    public static final String AUTO = "auto";
    public static final String PUSH = "push";
    public static final String KEEP_AWAKE = "keepAwake";
    public static final String OFF = "off";

    /** Account value holding the account's own mode. */
    public static final String ACCOUNT_KEY = "icm";

    @StringDef({AUTO, PUSH, KEEP_AWAKE, OFF})
	@Retention(RetentionPolicy.SOURCE)
	public @interface Value {}

    private IncomingCallsMode() {
    }

    /**
     * The mode that applies to the account: its own value unless that is auto or empty, then the
     * global preference. A missing account follows the global preference too.
     */
    public static String getEffectiveIncomingCallsMode(String accountId) {
        AccountXml account = accountId == null ? null : Instance.Registration.getAccount(accountId);
        String mode = account == null ? null : account.getString(ACCOUNT_KEY);
        if (mode == null || mode.isEmpty() || AUTO.equals(mode)) {
            return getGlobalMode();
        }
        return mode;
    }

    /** True when any enabled account stays connected in the background. */
    public static boolean isAnyAccountKeepAwake() {
        return isAnyEnabledAccountIn(KEEP_AWAKE);
    }

    /** True when any enabled account receives its calls through push notifications. */
    public static boolean isAnyAccountPush() {
        return isAnyEnabledAccountIn(PUSH);
    }

    /** True when any enabled account receives incoming calls at all. */
    public static boolean isIncomingCallsEnabled() {
        return Arrays.stream(Instance.Registration.getEnabledAccounts())
                .anyMatch(id -> !OFF.equals(getEffectiveIncomingCallsMode(id)));
    }

    private static boolean isAnyEnabledAccountIn(String mode) {
        return Arrays.stream(Instance.Registration.getEnabledAccounts())
                .anyMatch(id -> mode.equals(getEffectiveIncomingCallsMode(id)));
    }

    /** The global mode; unset (or no preferences yet) counts as keep awake, the standard mode. */
    private static String getGlobalMode() {
        if (Instance.preferences == null) {
            return KEEP_AWAKE;
        }
        String mode = Instance.preferences.incomingCallsMode.get();
        return mode == null || mode.isEmpty() || AUTO.equals(mode) ? KEEP_AWAKE : mode;
    }
}
