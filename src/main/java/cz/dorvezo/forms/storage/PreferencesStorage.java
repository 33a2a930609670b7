/*
 * Implements Storage over the app preferences, where every key name maps to a Key object with get,
 * set and reset. The constructor registers custom keys that translate or combine settings: music
 * on hold, the ringer vibrate and sound tri-states, language and device type. Any other name is
 * wrapped lazily by getKey in a generic preferences key and cached in mKeys. load, reset and save
 * all go through getKey, and save treats a null value as a reset.
 */
package cz.dorvezo.forms.storage;

import cz.dorvezo.ali.Log;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.forms.Item;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.data.RingerSetting;
import cz.dorvezo.libsoftphone.internal.service.device.DeviceCharacteristicsService;
import cz.dorvezo.libsoftphone.support.SDKServices;
import cz.dorvezo.util.LocaleUtil;
import cz.dorvezo.util.Types;

import java.util.HashMap;
import java.util.Map;

public class PreferencesStorage implements Storage {
    private static final Log LOG = Item.createLog(PreferencesStorage.class);

    /**
     * Adapter through which each storage key name reads, writes and resets its underlying setting.
     */
    public interface Key {
        Object get();
        void reset();
        void set(Object v);
    }

    /**
     * Keyed by storage key name; it holds the custom entries plus a cached generic wrapper for
     * each other name requested.
     */
    protected final Map<String, Key> mKeys = new HashMap<>();

    public PreferencesStorage() {
        // Override Preference Storage for keys that have a different logic,
        // such as preferences that should present themselves to users
        // as one unit.

        final GuiContext context = GuiContext.instance();

        mKeys.put(context.musicOnHoldEnabled.name, new Key() {
            @Override
            public Object get() {
                return context.musicOnHoldEnabled.get();
            }

            @Override
            public void set(Object o) {
                Boolean v = (Boolean) o;
                // Disabling clears the file path to an empty string before the flag is set, while
                // enabling leaves the stored path as it is.
                if (!v) {
                  context.musicOnHold.set("");
                }
                context.musicOnHoldEnabled.set(v);
            }

            @Override
            public void reset() {
                // also clear the internal cache of the backend value of the file path.
                context.musicOnHoldEnabled.set(false);
                // Unlike set(false), reset clears the path to null rather than to an empty string.
                context.musicOnHold.set(null);
            }
        });

        // Exposes one field of the ringer override as "default", "on" or "off", where a null field
        // means "default".
        mKeys.put(context.ringerSettingOverride.name + ".vibrate", new Key() {
            @Override
            public Object get() {
                RingerSetting setting = context.ringerSettingOverride.get();
                return setting.vibrate == null ? "default" : (setting.vibrate ? "on" : "off");
            }

            @Override
            public void set(Object o) {
                RingerSetting s = context.ringerSettingOverride.get();
                // Any string other than "default" or "on" becomes false, so "off" gives false; the
                // whole setting is read, one field is changed and it is written back, leaving
                // sound untouched.
                s.vibrate = o.toString().equals("default") ? null : o.toString().equals("on");
                context.ringerSettingOverride.set(s);
            }

            @Override
            public void reset() {
                RingerSetting s = context.ringerSettingOverride.get();
                s.vibrate = null;
                context.ringerSettingOverride.set(s);
            }
        });

        // Same tri-state mapping as the vibrate key, applied to the sound field of the same
        // RingerSetting.
        mKeys.put(context.ringerSettingOverride.name + ".sound", new Key() {
            @Override
            public Object get() {
                RingerSetting setting = context.ringerSettingOverride.get();
                return setting.sound == null ? "default" : (setting.sound ? "on" : "off");
            }

            @Override
            public void set(Object o) {
                RingerSetting s = context.ringerSettingOverride.get();
                s.sound = o.toString().equals("default") ? null : o.toString().equals("on");
                context.ringerSettingOverride.set(s);
            }

            @Override
            public void reset() {
                RingerSetting s = context.ringerSettingOverride.get();
                s.sound = null;
                context.ringerSettingOverride.set(s);
            }
        });

        // The language tag is read and written through LocaleUtil, and reset clears it.
        mKeys.put("language", new Key() {
            @Override
            public Object get() {
                return LocaleUtil.getTag();
            }

            @Override
            public void set(Object o) {
                LocaleUtil.setTag(Types.toString(o));
            }

            @Override
            public void reset() {
                LocaleUtil.clear();
            }
        });

        mKeys.put("deviceType", new Key() {
            @Override
            public Object get() {
                // Returns the enum name of the currently resolved device type.
                return SDKServices.get(DeviceCharacteristicsService.class)
                        .resolveDeviceType()
                        .get()
                        .name();
            }

            @Override
            public void set(Object o) {
                DeviceCharacteristicsService.UserSetDeviceType userSetDeviceType;
                try {
                    // The value must be the name of a ResolvedDeviceType constant; otherwise
                    // valueOf throws, the error is logged and the user override stays unchanged.
                    userSetDeviceType =
                            DeviceCharacteristicsService.UserSetDeviceType.fromResolvedDeviceType(DeviceCharacteristicsService.ResolvedDeviceType.valueOf(
                                    Types.toString(o)));
                } catch (IllegalArgumentException e) {
                        LOG.error("Invalid tablet mode value: %s", o);
                        return;
                }
                SDKServices.get(DeviceCharacteristicsService.class)
                        .setUserOverride(userSetDeviceType);
            }

            @Override
            public void reset() { }
        });
    }

    protected Key getKey(String key) {
        Key r = mKeys.get(key);
        if (r == null) {
            r = new Key() {
                // Every operation on the generic key catches all Throwables and logs them, so a
                // failing load returns null and a failing save or reset is silently skipped.
                final Preferences.Key<Object> mKey = Instance.preferences.new Key<>(key);

                @Override
                public Object get() {
                    try {
                        return mKey.get();
                    } catch (Throwable e) {
                        LOG.error("Failed to load key %s: %s", key, e);
                        return null;
                    }
                }

                @Override
                public void set(Object o) {
                    try {
                        mKey.set(o);
                    } catch (Throwable e) {
                        LOG.error("Failed to save key %s: %s", key, e);
                    }
                }

                @Override
                public void reset() {
                    try {
                        mKey.reset();
                    } catch (Throwable e) {
                        LOG.error("Failed to reset key %s: %s", key, e);
                    }
                }
            };
            // Caching means later calls for the same name reuse this wrapper and its preferences
            // key.
            mKeys.put(key, r);
        }
        return r;
    }

    @Override
    public Object load(String key) {
        return getKey(key).get();
    }

    @Override
    public void reset(String key) {
        getKey(key).reset();
    }


    @Override
    public boolean canSave(String key, Integer priority) {
        // Every key is accepted at any priority, and save ignores the priority as well.
        return true;
    }

    @Override
    public void save(String key, Object value, Integer priority) {
        // A null value resets instead of storing null; for example, save("language", null) ends in
        // LocaleUtil.clear().
        if (value == null) {
            reset(key);
        } else {
            getKey(key).set(value);
        }
    }
}
