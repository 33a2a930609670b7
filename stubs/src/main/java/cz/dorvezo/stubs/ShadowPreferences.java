// Engine stand-in for cz.dorvezo.libsoftphone.Preferences' natives (the engine's preferences store):
// getValue, setValue, resetValue, hasValueChanged, overrideDefaultValue. One store for the engine, in
// memory. A key's type is the type argument of the Key / ROKey field that declares it in the
// preferences class (or, for a name no field declares, the type of the value stored or of its
// engine default); values are converted to it on the way in (from a form's text, say) and come out
// as that type: Boolean, Integer, Long, String, File, Xml, DialAction or RingerSetting, each time a
// fresh object. An unset key gives its default: the overridden default, else the engine default
// below, else false / 0 / "" / an empty <name/> element / a fresh RingerSetting; File has none
// (null). A name that no field, default or stored value knows throws NoSuchKeyException.
//
// Changes are reported as the engine does: the names changed are collected, then, on the main
// looper, Observer.onSettingsChanged() is called once for the batch; hasValueChanged answers for that
// batch while it is being reported, and the batch is cleared afterwards. Setting a value equal to the
// current one, or null (= reset), is no change / a reset.
package cz.dorvezo.stubs;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.RingerSetting;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

@Implements(Preferences.class)
public class ShadowPreferences {
    /**
     * Defaults of the engine (and of the branding it is built with) that differ from the plain
     * default of the key's type, and keys the engine knows that no Java field declares.
     */
    static final Map<String, Object> ENGINE_DEFAULTS = new HashMap<>();

    static {
        // Call handling
        ENGINE_DEFAULTS.put("callIntegrationMode", "off");
        ENGINE_DEFAULTS.put("incomingCallsMode", "auto");
        ENGINE_DEFAULTS.put("showAccountTitleForActiveCalls", "auto");
        ENGINE_DEFAULTS.put("rejectEverywhereCode", "603");
        ENGINE_DEFAULTS.put("rejectEverywherePhrase", "Decline");
        ENGINE_DEFAULTS.put("holdOnAddCall", true);
        ENGINE_DEFAULTS.put("dialActionOnTap", DialAction.VOICE_CALL);
        ENGINE_DEFAULTS.put("dialActionOnDoubleTap", DialAction.VIDEO_CALL);
        ENGINE_DEFAULTS.put("dialActionOnLongPress", DialAction.SHOW_OPTIONS);
        ENGINE_DEFAULTS.put("gsmDialActionOnTap", DialAction.SHOW_GSM_OPTIONS);
        ENGINE_DEFAULTS.put("gsmDialActionOnDoubleTap", DialAction.SHOW_GSM_OPTIONS);
        ENGINE_DEFAULTS.put("gsmDialActionOnLongPress", DialAction.SHOW_GSM_OPTIONS);
        ENGINE_DEFAULTS.put("catchNewNativeOutgoingCallAction", DialAction.SHOW_OPTIONS);
        // Network
        ENGINE_DEFAULTS.put("networkUse", "off");
        ENGINE_DEFAULTS.put("keepAwake", "");
        // Contacts
        ENGINE_DEFAULTS.put("contactSources", "ab");
        ENGINE_DEFAULTS.put("contactSortOrder", "firstLast");
        ENGINE_DEFAULTS.put("contactDisplayOrder", "firstLast");
        ENGINE_DEFAULTS.put("showContactsWithoutNumber", true);
        ENGINE_DEFAULTS.put("showContactsPhotoList", true);
        ENGINE_DEFAULTS.put("contactListDialActions", "voiceCall");
        ENGINE_DEFAULTS.put("contactListDialActionsSmart", "voiceCall");
        ENGINE_DEFAULTS.put("contactDetailDialActions", "voiceCall,videoCall");
        ENGINE_DEFAULTS.put("contactDetailDialActionsSmart", "voiceCall,videoCall");
        // App
        ENGINE_DEFAULTS.put("maxAccounts", 10);
        ENGINE_DEFAULTS.put("showDorvezo", true);
        ENGINE_DEFAULTS.put("tabOrder", "keypad,quickdial,history,contacts,messages");
        ENGINE_DEFAULTS.put("initialTab", "keypad");
        ENGINE_DEFAULTS.put("showTabTitles", true);
        ENGINE_DEFAULTS.put("swipeBetweenTabs", true);
        ENGINE_DEFAULTS.put("showDialerCallButtonAnimation", true);
        ENGINE_DEFAULTS.put("showBalance", true);
        ENGINE_DEFAULTS.put("quickdialMode", "editable");
        ENGINE_DEFAULTS.put("invitationMode", "none");
        ENGINE_DEFAULTS.put("mmmsgImageResolution", 1920);
        ENGINE_DEFAULTS.put("mmmsgMaxImageSizeInKilobytes", 1024);
    }

    /** Stored values: Boolean, Integer, Long, String, File, DialAction; Xml and RingerSetting as text. */
    private static final Map<String, Object> values = new HashMap<>();
    /** Types of the keys that nothing declares, from the first value given to them. */
    private static final Map<String, Class<?>> adoptedTypes = new HashMap<>();
    private static final Map<String, Object> overriddenDefaults = new HashMap<>();
    /** Names changed since the last report. */
    private static final Set<String> pending = new HashSet<>();
    /** Names of the report being delivered now. */
    private static final Set<String> reporting = new HashSet<>();
    private static boolean reportPosted;
    /** Preferences class → key name → value type, from the key fields. */
    private static final Map<Class<?>, Map<String, Class<?>>> declaredTypes = new HashMap<>();

    @RealObject
    private Preferences real;

    // ---------------------------------------------------------------------------------------------
    // For other stand-ins

    /** The values set, by name, each as the text that setValue takes back (for a backup). */
    static synchronized Map<String, String> storedAsText() {
        Map<String, String> text = new TreeMap<>();
        for (Map.Entry<String, Object> value : values.entrySet())
            text.put(value.getKey(), String.valueOf(value.getValue()));
        return text;
    }

    /**
     * The value the engine holds for the name (stored, else the overridden or engine default), in
     * its stored form; null when there is none.
     */
    static synchronized Object peek(String name) {
        return values.containsKey(name) ? values.get(name) : defaultOf(name, null);
    }

    // ---------------------------------------------------------------------------------------------

    /** The value types of the keys that fields of the class and its superclasses declare. */
    private static synchronized Map<String, Class<?>> typesOf(Preferences preferences) {
        Class<?> cls = preferences.getClass();
        Map<String, Class<?>> types = declaredTypes.get(cls);
        if (types != null)
            return types;
        types = new HashMap<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !Preferences.ROKey.class.isAssignableFrom(field.getType()))
                    continue;
                Class<?> type = typeArgument(field.getGenericType());
                try {
                    field.setAccessible(true);
                    Preferences.ROKey<?> key = (Preferences.ROKey<?>) field.get(preferences);
                    if (key != null && type != null)
                        types.putIfAbsent(key.name, type);
                } catch (IllegalAccessException | RuntimeException e) {
                    // A field that cannot be read declares nothing.
                }
            }
        }
        declaredTypes.put(cls, types);
        return types;
    }

    private static Class<?> typeArgument(Type type) {
        if (!(type instanceof ParameterizedType))
            return null;
        Type argument = ((ParameterizedType) type).getActualTypeArguments()[0];
        if (argument instanceof Class)
            return (Class<?>) argument;
        if (argument instanceof ParameterizedType && ((ParameterizedType) argument).getRawType() instanceof Class)
            return (Class<?>) ((ParameterizedType) argument).getRawType();
        return null;
    }

    /** The key's type: declared, else taken from its first value or its engine default; null if unknown. */
    private Class<?> typeOf(String name) {
        Class<?> type = typesOf(real).get(name);
        if (type != null && type != Object.class)
            return type;
        synchronized (ShadowPreferences.class) {
            if (adoptedTypes.containsKey(name))
                return adoptedTypes.get(name);
            Object engineDefault = ENGINE_DEFAULTS.get(name);
            return engineDefault != null ? engineDefault.getClass() : null;
        }
    }

    /** The key's type; a key of unknown type takes the type of the value (if any) given to it. */
    private Class<?> typeFor(String name, Object value) {
        Class<?> type = typeOf(name);
        if (type == null && value != null) {
            type = typeOfValue(value);
            synchronized (ShadowPreferences.class) {
                adoptedTypes.put(name, type);
            }
        }
        return type;
    }

    /** The type a value gives a key that nothing declares. */
    private static Class<?> typeOfValue(Object value) {
        if (value instanceof Short || value instanceof Byte)
            return Integer.class;
        if (value instanceof Float)
            return Double.class;
        if (value instanceof Xml)
            return Xml.class;
        if (value instanceof RingerSetting)
            return RingerSetting.class;
        if (value instanceof File)
            return File.class;
        if (value instanceof DialAction)
            return DialAction.class;
        return value.getClass();
    }

    /** The default of the name (overridden, engine, or plain for the type); null for a File. */
    private static Object defaultOf(String name, Class<?> type) {
        if (overriddenDefaults.containsKey(name))
            return overriddenDefaults.get(name);
        if (ENGINE_DEFAULTS.containsKey(name))
            return in(ENGINE_DEFAULTS.get(name), type);
        if (type == null)
            return null;
        if (type == Boolean.class)
            return false;
        if (type == Integer.class)
            return 0;
        if (type == Long.class)
            return 0L;
        if (type == Double.class)
            return 0.0;
        if (type == String.class)
            return "";
        if (type == Xml.class)
            return new Xml(name).toString();
        if (type == RingerSetting.class)
            return new RingerSetting().toString();
        return null;
    }

    /** Converts a value given to the key's type into its stored form. */
    private static Object in(Object value, Class<?> type) {
        if (value == null)
            return null;
        if (type == null || type == Object.class)
            return value;
        String text = value instanceof String ? ((String) value).trim() : null;
        if (type == Boolean.class) {
            if (value instanceof Boolean)
                return value;
            if (value instanceof Number)
                return ((Number) value).longValue() != 0;
            return ShadowAccountXml.isTrue(String.valueOf(value));
        }
        if (type == Integer.class) {
            if (value instanceof Number)
                return ((Number) value).intValue();
            if (value instanceof Boolean)
                return (Boolean) value ? 1 : 0;
            return text == null || text.isEmpty() ? 0 : (int) Double.parseDouble(text);
        }
        if (type == Long.class) {
            if (value instanceof Number)
                return ((Number) value).longValue();
            if (value instanceof Boolean)
                return (Boolean) value ? 1L : 0L;
            return text == null || text.isEmpty() ? 0L : (long) Double.parseDouble(text);
        }
        if (type == String.class)
            return value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value);
        if (type == File.class) {
            if (value instanceof File)
                return value;
            String path = String.valueOf(value);
            return path.isEmpty() ? null : new File(path);
        }
        if (type == Double.class) {
            if (value instanceof Number)
                return ((Number) value).doubleValue();
            return text == null || text.isEmpty() ? 0.0 : Double.parseDouble(text);
        }
        if (type == DialAction.class)
            return value instanceof DialAction ? value : DialAction.from(String.valueOf(value));
        if (type == Xml.class || type == RingerSetting.class) {
            // Stored as text; checked by parsing it back.
            String stored = value.toString();
            if (type == Xml.class && !(value instanceof Xml) && Xml.parse(stored) == null)
                throw new IllegalArgumentException("Not XML: " + stored);
            return stored;
        }
        if (!type.isInstance(value))
            throw new IllegalArgumentException("Value " + value + " is not a " + type.getSimpleName());
        return value;
    }

    /** A fresh object of the key's type from its stored form. */
    private static Object out(Object stored, Class<?> type) {
        if (stored == null)
            return null;
        if (type == Xml.class)
            return Xml.parse((String) stored);
        if (type == RingerSetting.class)
            return RingerSetting.fromString((String) stored);
        return stored;
    }

    private static void changed(String name) {
        pending.add(name);
        if (reportPosted)
            return;
        reportPosted = true;
        Notify.later(ShadowPreferences::report);
    }

    /** Delivers one onSettingsChanged for the names collected, then forgets them. */
    private static void report() {
        synchronized (ShadowPreferences.class) {
            reportPosted = false;
            reporting.clear();
            reporting.addAll(pending);
            pending.clear();
        }
        try {
            if (Engine.observer != null && !reporting.isEmpty())
                Engine.observer.onSettingsChanged();
        } finally {
            synchronized (ShadowPreferences.class) {
                reporting.clear();
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Natives

    @Implementation
    protected Object getValue(String name) {
        Class<?> type = typeOf(name);
        synchronized (ShadowPreferences.class) {
            if (values.containsKey(name))
                return out(values.get(name), type);
            if (type == null && !overriddenDefaults.containsKey(name))
                throw new Preferences.NoSuchKeyException(name);
            return out(defaultOf(name, type), type);
        }
    }

    @Implementation
    protected void setValue(String name, Object value) {
        if (value == null) {
            resetValue(name);
            return;
        }
        Class<?> type = typeFor(name, value);
        Object stored = in(value, type);
        synchronized (ShadowPreferences.class) {
            Object before = values.containsKey(name) ? values.get(name) : defaultOf(name, type);
            values.put(name, stored);
            if (!Objects.equals(before, stored))
                changed(name);
        }
    }

    @Implementation
    protected void resetValue(String name) {
        Class<?> type = typeOf(name);
        synchronized (ShadowPreferences.class) {
            if (!values.containsKey(name))
                return;
            Object before = values.remove(name);
            if (!Objects.equals(before, defaultOf(name, type)))
                changed(name);
        }
    }

    @Implementation
    protected boolean hasValueChanged(String name) {
        synchronized (ShadowPreferences.class) {
            return reporting.contains(name);
        }
    }

    @Implementation
    protected void overrideDefaultValue(String name, Object value) {
        Class<?> type = typeFor(name, value);
        synchronized (ShadowPreferences.class) {
            if (value == null)
                overriddenDefaults.remove(name);
            else
                overriddenDefaults.put(name, in(value, type));
        }
    }

    @Resetter
    public static synchronized void reset() {
        values.clear();
        adoptedTypes.clear();
        overriddenDefaults.clear();
        pending.clear();
        reporting.clear();
        reportPosted = false;
        declaredTypes.clear();
    }
}
