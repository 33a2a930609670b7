// Engine stand-in for cz.dorvezo.libsoftphone.Instance.Settings (the engine's private persistent
// values and add-on flags): values by section and name, and the enabled add-ons, in memory. An add-on
// is disabled until setAddonEnabled turns it on; nothing is bought or checked against a licence.
package cz.dorvezo.stubs;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Addon;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

@Implements(Instance.Settings.class)
public class ShadowSettings {
    private static final Map<String, Map<String, String>> privateValues = new HashMap<>();
    private static final Set<String> enabledAddons = new HashSet<>();

    @Implementation
    protected static synchronized void setPrivateValue(String section, String name, String data) {
        Map<String, String> values = privateValues.computeIfAbsent(String.valueOf(section), s -> new HashMap<>());
        if (data == null)
            values.remove(name);
        else
            values.put(name, data);
    }

    @Implementation
    protected static synchronized String getPrivateValue(String section, String name) {
        Map<String, String> values = privateValues.get(String.valueOf(section));
        return values == null ? null : values.get(name);
    }

    @Implementation
    protected static synchronized boolean isAddonEnabled(String id) {
        return id != null && enabledAddons.contains(id);
    }

    /** The add-on's id: "addon." and the lower-case name ("addon.zrtp"). */
    @Implementation
    protected static String getAddonId(Addon addon) {
        return addon == null ? null : "addon." + addon.name().toLowerCase(Locale.ROOT);
    }

    @Implementation
    protected static synchronized void setAddonEnabled(String id, boolean enabled) {
        if (id == null)
            return;
        if (enabled)
            enabledAddons.add(id);
        else
            enabledAddons.remove(id);
    }

    @Resetter
    public static synchronized void reset() {
        privateValues.clear();
        enabledAddons.clear();
    }
}
