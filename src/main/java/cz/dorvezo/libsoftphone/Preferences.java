package cz.dorvezo.libsoftphone;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.data.RingerSetting;
import cz.dorvezo.libsoftphone.event.Event;

/**
 * Preferences of the engine and the app. Each preference is a key: a name whose value the engine
 * stores, together with its type and default. The app's settings object extends this class and
 * declares its own keys as fields; the engine creates it through a {@link Factory} and keeps it in
 * {@link Instance#preferences}.
 * <p>
 * A key's value has the key's type ({@code Boolean}, {@code Integer}, {@code Long},
 * {@code String}, {@code File}, {@code Xml}, {@code DialAction}, {@code RingerSetting}); an unset
 * key gives its default.
 */
public class Preferences {
    private static final Log LOG = new Log(Preferences.class);

    /**
     * Creates the preferences object when the engine starts.
     */
    @JNI
    @FunctionalInterface
    public interface Factory {
        @JNI
        Preferences create();
    }

    /**
     * Thrown when the engine knows no preference of the given name.
     */
    public static class NoSuchKeyException extends RuntimeException {
        @JNI
        public NoSuchKeyException(String name) {
            super("No such preference: " + name);
        }
    }

    /**
     * A preference that only the engine, provisioning or a default override sets. Keys are equal
     * when their names are.
     */
    public class ROKey<T> {
        public final String name;

        public ROKey(String name) {
            this.name = name;
        }

        /**
         * @throws NoSuchKeyException when the engine knows no such preference
         */
        @SuppressWarnings("unchecked")
        public T get() {
            return (T) getValue(name);
        }

        /**
         * Tells whether the value changed in the settings change being reported by
         * {@link Observer#onSettingsChanged()}. Every listener of that call gets the same answer.
         */
        public boolean hasChanged() {
            return hasValueChanged(name);
        }

        /**
         * Replaces the default value, which an unset preference gives. Meant for
         * {@link #overrideDefaults()}.
         */
        public void overrideDefault(T value) {
            overrideDefaultValue(name, value);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ROKey && name.equals(((ROKey<?>) o).name);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * A preference the app may change.
     */
    public class Key<T> extends ROKey<T> {
        public Key(String name) {
            super(name);
        }

        /**
         * Stores the value. The change is reported by the next {@link Observer#onSettingsChanged()}.
         */
        public void set(T value) {
            setValue(name, value);
        }

        /**
         * Returns the preference to its default value.
         */
        public void reset() {
            resetValue(name);
        }
    }

    // Call handling

    /**
     * How calls are shown in the system call UI: "off", "bestEffort" or "managed"
     * ({@code key.CallIntegrationMode}).
     */
    public final Key<String> callIntegrationMode = new Key<>("callIntegrationMode");

    /**
     * How incoming calls reach the app: "push", "keepAwake", "off", ...
     */
    public final Key<String> incomingCallsMode = new Key<>("incomingCallsMode");

    /**
     * Whether the account title is shown for running calls: "auto", "always" or "never".
     */
    public final Key<String> showAccountTitleForActiveCalls = new Key<>("showAccountTitleForActiveCalls");

    public final Key<Boolean> forwardingEnabled = new Key<>("forwardingEnabled");
    public final Key<String> forwardingNumber = new Key<>("forwardingNumber");
    public final Key<String> lastDialedUri = new Key<>("lastDialedUri");

    /**
     * Office hours: {@code <doNotDisturb>} with one child per rule.
     */
    public final Key<Xml> doNotDisturb = new Key<>("doNotDisturb");

    public final Key<RingerSetting> ringerSettingOverride = new Key<>("ringerSettingOverride");

    // Audio

    /**
     * Sampling rate in Hz; echo suppression needs 8000 or 16000.
     */
    public final Key<Integer> samplingRateOverride = new Key<>("samplingRateOverride");
    public final Key<Boolean> echoSuppression = new Key<>("echoSuppression");

    // Network

    /**
     * Which networks calls may use ({@code key.NetworkUse}); "on" means Wi-Fi only.
     */
    public final Key<String> networkUse = new Key<>("networkUse");

    /**
     * Whether SIP traffic is logged.
     */
    public final Key<Boolean> trafficLogging = new Key<>("trafficLogging");

    // History and contacts

    /**
     * Whether calls are stored in the single legacy call history stream instead of per-party
     * streams.
     */
    public final Key<Boolean> useLegacyStream = new Key<>("useLegacyStream");

    /**
     * Enabled contact sources, comma separated ({@code ContactSource} values).
     */
    public final Key<String> contactSources = new Key<>("contactSources");

    /**
     * "firstLast" or "lastFirst" ({@code key.ContactSortOrder}).
     */
    public final Key<String> contactSortOrder = new Key<>("contactSortOrder");

    /**
     * Whether starred address book contacts are imported into quick dial.
     */
    public final Key<Boolean> importFavorites = new Key<>("importFavorites");

    // App

    /**
     * Steps of the first-run wizard, comma separated.
     */
    public final ROKey<String> initialWizardSteps = new ROKey<>("initialWizardSteps");

    public final Key<String> googleClientId = new Key<>("googleClientId");

    /**
     * Called by the engine once the preferences exist, before any value is read; overrides of
     * {@link ROKey#overrideDefault} go here. The base keys keep the engine's defaults.
     */
    @JNI
    protected void overrideDefaults() {
    }

    /**
     * Called by the engine with an exception that app code it called has thrown; it is logged.
     */
    @JNI
    public void logException(Throwable throwable) {
        LOG.error(throwable);
    }

    /**
     * Asked by the engine for each incoming call or message before it is offered: 0 accepts it,
     * 1 rejects it as busy. Every event is accepted here.
     */
    @JNI
    protected int canAcceptIncomingEvent(Event event) {
        return 0;
    }

    /**
     * @throws NoSuchKeyException when the engine knows no such preference
     */
    @JNI
    private native Object getValue(String name);

    @JNI
    private native void setValue(String name, Object value);

    @JNI
    private native void resetValue(String name);

    @JNI
    private native boolean hasValueChanged(String name);

    @JNI
    private native void overrideDefaultValue(String name, Object value);
}
