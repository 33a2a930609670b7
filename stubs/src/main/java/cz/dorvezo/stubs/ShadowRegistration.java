// Engine stand-in for cz.dorvezo.libsoftphone.Instance.Registration (the engine's accounts and their
// SIP registrations): all 38 natives. Accounts are kept in memory, in order, as copies of what was
// saved; getAccount hands out copies too. A saved enabled account registers at once (no server): the
// observer hears Registering, then Registered; a disabled one is NotRegistered. Voicemail and balance
// records are never null (nothing waiting, empty balance). BLFs and subscriptions are kept per
// account and become Idle / Active once the account is registered. No rate or balance service
// exists: checkBalance reports the current record. queryRate answers from a plain tariff derived from
// the number (see rateOf).
//
// Account values read here: "username" and "host" (a SIP account needs both to validate), "enabled",
// "immediateDnd" ("1" = do not disturb), "icm" (filled with "auto"), "selector" (push selector),
// "webCallbackUrl" and "callThroughNumber" (what web callback and call through need).
// A registration writes its REGISTER and 200 OK into the engine log while traffic logging is on
// (ShadowInstanceLog.traffic) and tells EngineLocation, which reports the location in use.
package cz.dorvezo.stubs;

import cz.dorvezo.ali.Handle;
import cz.dorvezo.ali.PeerAddress;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.SDK;
import cz.dorvezo.libsoftphone.account.AccountType;
import cz.dorvezo.libsoftphone.account.AccountValidationResult;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.callback.RateCallback;
import cz.dorvezo.libsoftphone.data.Balance;
import cz.dorvezo.libsoftphone.data.BusyLampField;
import cz.dorvezo.libsoftphone.data.Rate;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.SubscriptionRequest;
import cz.dorvezo.libsoftphone.data.SubscriptionState;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@Implements(Instance.Registration.class)
public class ShadowRegistration {
    /** Values a SIP account must have, in the order they are checked. */
    static final String[] REQUIRED = {"username", "host"};

    /** Values filled in by fillDefaultsForAccount when missing. */
    static final String[][] DEFAULTS = {{"icm", "auto"}};

    /** Values trimmed by sanitizeAccount. */
    static final String[] TRIMMED = {"username", "host", "title"};

    private static final List<AccountXml> accounts = new ArrayList<>();
    private static String defaultAccountId;
    private static int nextAccountNumber = 1;
    private static int nextSubscriptionNumber = 1;

    private static final Map<String, RegistrationState> states = new HashMap<>();
    private static final Map<String, Voicemail.Record> voicemails = new HashMap<>();
    private static final Map<String, Balance.Record> balances = new HashMap<>();
    private static final Map<String, Boolean> dnd = new HashMap<>();
    /** Account id → BLF URI → state. */
    private static final Map<String, Map<String, BusyLampField.State>> blfs = new HashMap<>();
    /** Account id → subscription id → request. */
    private static final Map<String, Map<String, SubscriptionRequest>> subscriptions = new HashMap<>();
    /** Account id → "name|method" → "value|destination" of the extra SIP headers. */
    private static final Map<String, Map<String, String>> sipHeaders = new HashMap<>();

    // ---------------------------------------------------------------------------------------------
    // For other stand-ins and the program's tests

    /** The stored account (not a copy), or null. */
    static synchronized AccountXml stored(String id) {
        int index = getAccountIndex(id);
        return index < 0 ? null : accounts.get(index);
    }

    /** Sets what the account's voicemail box reports, and tells the observer. */
    public static void setVoicemail(String accountId, Voicemail.Record record) {
        synchronized (ShadowRegistration.class) {
            voicemails.put(accountId, record);
        }
        Notify.observer(o -> o.onVoicemail(accountId, record));
    }

    /** Sets the account's balance text, and tells the observer. */
    public static void setBalance(String accountId, String balance) {
        Balance.Record record = new Balance.Record(balance == null ? "" : balance);
        synchronized (ShadowRegistration.class) {
            balances.put(accountId, record);
        }
        Notify.observer(o -> o.onBalance(accountId, record));
    }

    /** Sets the account's registration state, and tells the observer. */
    public static void setRegistrationState(String accountId, RegistrationState state) {
        synchronized (ShadowRegistration.class) {
            states.put(accountId, state);
        }
        Notify.observer(o -> o.onRegistrationStateChanged(accountId, state));
    }

    /** Sets the state of a BLF of the account, and tells the observer (a dialog event). */
    public static void setBlfState(String accountId, String blfUri, BusyLampField.State state) {
        synchronized (ShadowRegistration.class) {
            blfs.computeIfAbsent(accountId, a -> new LinkedHashMap<>()).put(blfUri, state);
        }
        Notify.observer(o -> o.onDialogEvent(accountId));
    }

    // ---------------------------------------------------------------------------------------------
    // Account list

    @Implementation
    protected static synchronized int getAccountCount() {
        return accounts.size();
    }

    @Implementation
    protected static synchronized String getAccountId(int index) {
        return index >= 0 && index < accounts.size() ? accounts.get(index).getId() : null;
    }

    @Implementation
    protected static synchronized void moveAccount(int fromIndex, int toIndex) {
        if (fromIndex < 0 || fromIndex >= accounts.size())
            return;
        AccountXml account = accounts.remove(fromIndex);
        accounts.add(Math.max(0, Math.min(toIndex, accounts.size())), account);
    }

    @Implementation
    protected static synchronized int[] getEnabledAccountIndexes() {
        return indexes(true);
    }

    @Implementation
    protected static synchronized int[] getDisabledAccountIndexes() {
        return indexes(false);
    }

    private static int[] indexes(boolean enabled) {
        int[] result = new int[accounts.size()];
        int count = 0;
        for (int i = 0; i < accounts.size(); ++i)
            if (ShadowAccountXml.isEnabled(accounts.get(i)) == enabled)
                result[count++] = i;
        return Arrays.copyOf(result, count);
    }

    @Implementation
    protected static synchronized boolean isAccountEnabled(int index) {
        return index >= 0 && index < accounts.size() && ShadowAccountXml.isEnabled(accounts.get(index));
    }

    @Implementation
    protected static synchronized int getAccountIndex(String id) {
        if (id == null)
            return -1;
        for (int i = 0; i < accounts.size(); ++i)
            if (id.equals(accounts.get(i).getId()))
                return i;
        return -1;
    }

    @Implementation
    protected static synchronized AccountXml getAccount(int index) {
        return index >= 0 && index < accounts.size() ? accounts.get(index).clone() : null;
    }

    /** Removes the account; a default account passes to the first enabled one left. */
    @Implementation
    protected static void deleteAccount(String id) {
        synchronized (ShadowRegistration.class) {
            int index = getAccountIndex(id);
            if (index < 0)
                return;
            accounts.remove(index);
            states.remove(id);
            voicemails.remove(id);
            balances.remove(id);
            dnd.remove(id);
            blfs.remove(id);
            subscriptions.remove(id);
            sipHeaders.remove(id);
            if (id.equals(defaultAccountId))
                defaultAccountId = firstEnabledId();
        }
        Notify.observer(o -> o.onRegistrationStateChanged(id, RegistrationState.None));
        EngineLocation.update();
    }

    private static String firstEnabledId() {
        for (AccountXml a : accounts)
            if (ShadowAccountXml.isEnabled(a))
                return a.getId();
        return null;
    }

    /**
     * Stores a copy of the account (sanitised, defaults filled), replacing the one with its id or
     * appending. An account without an id gets a new one, also set on the given object. The first
     * enabled account becomes the default. The account then (re)registers.
     */
    @Implementation
    protected static String saveAccount(AccountXml account) {
        if (account == null)
            return null;
        String id;
        boolean enabled;
        boolean dndNow;
        Boolean dndBefore;
        synchronized (ShadowRegistration.class) {
            id = account.getId();
            if (id == null || id.isEmpty()) {
                do {
                    id = "account" + nextAccountNumber++;
                } while (getAccountIndex(id) >= 0);
                account.setId(id);
            }
            AccountXml copy = account.clone();
            fillDefaultsForAccount(copy);
            sanitizeAccount(copy);
            int index = getAccountIndex(id);
            if (index < 0)
                accounts.add(copy);
            else
                accounts.set(index, copy);
            enabled = ShadowAccountXml.isEnabled(copy);
            if (defaultAccountId == null && enabled)
                defaultAccountId = id;
            dndNow = ShadowAccountXml.isTrue(copy.getString("immediateDnd"));
            dndBefore = dnd.put(id, dndNow);
        }
        register(id, enabled);
        if (dndBefore != null && dndBefore != dndNow) {
            final String accountId = id;
            Notify.observer(o -> o.onDndActiveChanged(accountId, dndNow));
        }
        return id;
    }

    /** Registers an enabled account (Registering, then Registered), or unregisters a disabled one. */
    private static void register(String id, boolean enabled) {
        if (!enabled) {
            RegistrationState before;
            synchronized (ShadowRegistration.class) {
                before = states.put(id, RegistrationState.NotRegistered);
            }
            if (before != RegistrationState.NotRegistered)
                Notify.observer(o -> o.onRegistrationStateChanged(id, RegistrationState.NotRegistered));
            EngineLocation.update();
            return;
        }
        String host;
        synchronized (ShadowRegistration.class) {
            states.put(id, RegistrationState.Registering);
            int index = getAccountIndex(id);
            host = index < 0 ? "" : accounts.get(index).getString("host");
        }
        ShadowInstanceLog.traffic("sent", "REGISTER sip:" + host + " SIP/2.0\nCSeq: 1 REGISTER");
        Notify.observer(o -> o.onRegistrationStateChanged(id, RegistrationState.Registering));
        Notify.observer(o -> {
            synchronized (ShadowRegistration.class) {
                // Deleted or disabled in the meantime: the registration does not complete.
                if (states.get(id) != RegistrationState.Registering)
                    return;
                states.put(id, RegistrationState.Registered);
                Map<String, BusyLampField.State> accountBlfs = blfs.get(id);
                if (accountBlfs != null)
                    accountBlfs.replaceAll((uri, s) -> s == BusyLampField.State.WaitingForFirstStatusUpdate
                            ? BusyLampField.State.Idle : s);
            }
            ShadowInstanceLog.traffic("received", "SIP/2.0 200 OK\nCSeq: 1 REGISTER");
            o.onRegistrationStateChanged(id, RegistrationState.Registered);
            EngineLocation.update();
        });
    }

    @Implementation
    protected static synchronized String getDefaultAccountId() {
        return defaultAccountId;
    }

    /** Null clears the default; an unknown id is ignored. */
    @Implementation
    protected static synchronized void setDefaultAccount(String accountId) {
        if (accountId == null || getAccountIndex(accountId) >= 0)
            defaultAccountId = accountId;
    }

    /** The account whose id or "selector" value is the selector, or null. */
    @Implementation
    protected static synchronized String getAccountIdForSelector(String selector) {
        if (selector == null || selector.isEmpty())
            return null;
        for (AccountXml a : accounts)
            if (selector.equals(a.getId()) || selector.equals(a.getString("selector")))
                return a.getId();
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    // Account processing

    /** Makes the tree an account: a type ("sip" when none) and trimmed names. */
    @Implementation
    protected static void sanitizeAccount(AccountXml account) {
        if (account == null)
            return;
        ensureType(account);
        for (String node : TRIMMED) {
            String value = account.getString(node);
            if (!value.equals(value.trim()))
                account.mergeValue(node, value.trim());
        }
    }

    /** Gives an account without a type the type "sip", merged in on its own root. */
    private static void ensureType(AccountXml account) {
        if (account.getTypeId() != null && !account.getTypeId().isEmpty())
            return;
        Xml root = new Xml(account.getXml().getName());
        root.setAttribute("type", AccountType.SIP.value);
        account.mergeValue(root);
    }

    /** Adds the default values the account lacks, at the defaults priority. */
    @Implementation
    protected static void fillDefaultsForAccount(AccountXml account) {
        if (account == null)
            return;
        ensureType(account);
        Xml xml = account.getXml();
        for (String[] value : DEFAULTS)
            if (xml.getChild(value[0]) == null)
                account.mergeValue(value[0], value[1], MergeableNodeAttributes.defaults());
    }

    /** A SIP account needs a username and a host; the first one missing is the failure. */
    @Implementation
    protected static AccountValidationResult validateAccount(AccountXml account) {
        if (account == null)
            return new AccountValidationResult(false, new AccountValidationResult.FailureDetail("account", ""));
        if (account.getType() == AccountType.GSM)
            return new AccountValidationResult(true, null);
        for (String node : REQUIRED)
            if (account.getString(node).trim().isEmpty())
                return new AccountValidationResult(false, new AccountValidationResult.FailureDetail(node, ""));
        return new AccountValidationResult(true, null);
    }

    /** The validators are built in; nothing to load. */
    @Implementation
    protected static void loadValidatorsForAllAccounts() {
    }

    @Implementation
    protected static boolean supportsWebCallback(Xml v3AccountXml) {
        if (v3AccountXml == null)
            return false;
        Xml url = v3AccountXml.getChild("webCallbackUrl");
        return url != null && url.getValue() != null && !url.getValue().trim().isEmpty();
    }

    @Implementation
    protected static synchronized void includeNonStandardSipHeader(String id, String name, String value,
            String method, String destination) {
        if (getAccountIndex(id) < 0 || name == null)
            return;
        sipHeaders.computeIfAbsent(id, a -> new LinkedHashMap<>()).put(name + "|" + method, value + "|" + destination);
    }

    @Implementation
    protected static synchronized void excludeNonStandardSipHeader(String id, String name, String value,
            String method) {
        Map<String, String> headers = sipHeaders.get(id);
        if (headers != null)
            headers.remove(name + "|" + method);
    }

    // ---------------------------------------------------------------------------------------------
    // State

    @Implementation
    protected static synchronized RegistrationState getRegistrationState(String id) {
        if (getAccountIndex(id) < 0)
            return RegistrationState.None;
        RegistrationState state = states.get(id);
        return state == null ? RegistrationState.NotRegistered : state;
    }

    private static boolean registered(String accountId) {
        return getRegistrationState(accountId) == RegistrationState.Registered;
    }

    private static boolean hasFeature(SDK.Feature feature) {
        return Arrays.asList(SDK.features).contains(feature);
    }

    @Implementation
    protected static synchronized boolean readyForWebCallback(String accountId) {
        AccountXml account = stored(accountId);
        return account != null && hasFeature(SDK.Feature.WebCallback) && supportsWebCallback(account.getXml());
    }

    @Implementation
    protected static synchronized boolean readyForCallThrough(String accountId) {
        AccountXml account = stored(accountId);
        return account != null && hasFeature(SDK.Feature.CallThrough)
                && !account.getString("callThroughNumber").trim().isEmpty();
    }

    @Implementation
    protected static synchronized boolean readyForVideo(String accountId) {
        return registered(accountId) && hasFeature(SDK.Feature.Video);
    }

    @Implementation
    protected static synchronized boolean readyForMessaging(String accountId) {
        return registered(accountId) && hasFeature(SDK.Feature.Messaging);
    }

    @Implementation
    protected static synchronized Voicemail.Record getVoicemail(String accountId) {
        Voicemail.Record record = voicemails.get(accountId);
        return record != null ? record : new Voicemail.Record(false, 0, 0);
    }

    @Implementation
    protected static synchronized Balance.Record getBalance(String accountId) {
        Balance.Record record = balances.get(accountId);
        return record != null ? record : new Balance.Record();
    }

    /** The account's own "immediateDnd", or the global immediateDnd preference. */
    @Implementation
    protected static synchronized boolean isDndActive(String id) {
        AccountXml account = stored(id);
        if (account == null)
            return false;
        return ShadowAccountXml.isTrue(account.getString("immediateDnd"))
                || Boolean.TRUE.equals(ShadowPreferences.peek("immediateDnd"));
    }

    /**
     * No rate service; a plain tariff instead: a call costs (country calling code mod 100) cents a
     * minute, a smart call (between users of the service) nothing. A number that cannot be dialled
     * has no rate. The answer comes later, from the message loop; no query starts without an account.
     */
    @Implementation
    protected static Handle queryRate(String accountId, PeerAddress address, RateCallback callback) {
        if (accountId == null || getAccountIndex(accountId) < 0 || address == null)
            return null;
        Rate.Record rate = rateOf(address.toString());
        Notify.later(() -> callback.onRate(rate));
        return ReflectionHelpers.callConstructor(Handle.class);
    }

    static Rate.Record rateOf(String number) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        String region = Locale.getDefault().getCountry();
        try {
            Phonenumber.PhoneNumber parsed = util.parse(number, region.length() == 2 ? region : "ZZ");
            if (!util.isPossibleNumber(parsed))
                return new Rate.Record(null, null);
            int cents = parsed.getCountryCode() % 100;
            return new Rate.Record(new Rate.Record.Call(String.format(Locale.ROOT, "%d.%02d/min", cents / 100, cents % 100)),
                    new Rate.Record.Call("0.00/min"));
        } catch (NumberParseException e) {
            return new Rate.Record(null, null);
        }
    }

    /** Reports the balance the account has (no balance service to ask). */
    @Implementation
    protected static void checkBalance(String accountId) {
        if (accountId == null || getAccountIndex(accountId) < 0)
            return;
        Balance.Record record = getBalance(accountId);
        Notify.observer(o -> o.onBalance(accountId, record));
    }

    /** Registers every enabled account again. */
    @Implementation
    protected static void updateAll() {
        List<String> enabled = new ArrayList<>();
        synchronized (ShadowRegistration.class) {
            for (AccountXml a : accounts)
                if (ShadowAccountXml.isEnabled(a))
                    enabled.add(a.getId());
        }
        for (String id : enabled)
            register(id, true);
    }

    // ---------------------------------------------------------------------------------------------
    // BLF and subscriptions

    @Implementation
    protected static synchronized String[] getAllBlfUris(String accountId) {
        Map<String, BusyLampField.State> accountBlfs = blfs.get(accountId);
        return accountBlfs == null ? new String[0] : accountBlfs.keySet().toArray(new String[0]);
    }

    /** The BLF's state; Unknown for a URI that is not monitored. */
    @Implementation
    protected static synchronized BusyLampField getBlf(String accountId, String blfUri) {
        Map<String, BusyLampField.State> accountBlfs = blfs.get(accountId);
        BusyLampField.State state = accountBlfs == null ? null : accountBlfs.get(blfUri);
        return new BusyLampField(state == null ? BusyLampField.State.Unknown : state);
    }

    /** Monitors the URI: waiting for its first status, Idle once the account is registered. */
    @Implementation
    protected static void addBlf(String accountId, String blfUri, String jsonData, String blfEsUri) {
        boolean isRegistered;
        synchronized (ShadowRegistration.class) {
            if (blfUri == null || getAccountIndex(accountId) < 0)
                return;
            Map<String, BusyLampField.State> accountBlfs = blfs.computeIfAbsent(accountId, a -> new LinkedHashMap<>());
            if (accountBlfs.containsKey(blfUri))
                return;
            isRegistered = registered(accountId);
            accountBlfs.put(blfUri, isRegistered ? BusyLampField.State.Idle
                    : BusyLampField.State.WaitingForFirstStatusUpdate);
        }
        Notify.observer(o -> o.onDialogEvent(accountId));
    }

    @Implementation
    protected static void removeBlf(String accountId, String blfUri, String data, String blfEsUri) {
        synchronized (ShadowRegistration.class) {
            Map<String, BusyLampField.State> accountBlfs = blfs.get(accountId);
            if (accountBlfs == null || accountBlfs.remove(blfUri) == null)
                return;
        }
        Notify.observer(o -> o.onDialogEvent(accountId));
    }

    @Implementation
    protected static synchronized String[] getAllSubscriptionIds(String accountId) {
        Map<String, SubscriptionRequest> accountSubscriptions = subscriptions.get(accountId);
        return accountSubscriptions == null ? new String[0] : accountSubscriptions.keySet().toArray(new String[0]);
    }

    /** Subscribes: Pending, then Active; null for an unknown account or an empty request. */
    @Implementation
    protected static String addSubscription(String accountId, SubscriptionRequest request) {
        String id;
        synchronized (ShadowRegistration.class) {
            if (request == null || request.resource == null || getAccountIndex(accountId) < 0)
                return null;
            id = "subscription" + nextSubscriptionNumber++;
            subscriptions.computeIfAbsent(accountId, a -> new LinkedHashMap<>()).put(id, request);
        }
        Notify.observer(o -> o.onSubscriptionStateChanged(accountId, request.resource, SubscriptionState.Pending));
        Notify.observer(o -> o.onSubscriptionStateChanged(accountId, request.resource, SubscriptionState.Active));
        return id;
    }

    @Implementation
    protected static void removeSubscription(String accountId, String id) {
        SubscriptionRequest request;
        synchronized (ShadowRegistration.class) {
            Map<String, SubscriptionRequest> accountSubscriptions = subscriptions.get(accountId);
            request = accountSubscriptions == null ? null : accountSubscriptions.remove(id);
        }
        if (request != null)
            Notify.observer(o -> o.onSubscriptionStateChanged(accountId, request.resource, SubscriptionState.Terminated));
    }

    @Resetter
    public static synchronized void reset() {
        accounts.clear();
        defaultAccountId = null;
        nextAccountNumber = 1;
        nextSubscriptionNumber = 1;
        states.clear();
        voicemails.clear();
        balances.clear();
        dnd.clear();
        blfs.clear();
        subscriptions.clear();
        sipHeaders.clear();
    }
}
