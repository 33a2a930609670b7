// Engine stand-in for cz.dorvezo.libsoftphone.data.RingerSetting (the engine's ringer override text
// form): toString and fromString, e.g. "vibrate=on;sound=default", where default stands for null.
package cz.dorvezo.stubs;

import cz.dorvezo.libsoftphone.data.RingerSetting;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.Locale;

@Implements(RingerSetting.class)
public class ShadowRingerSetting {
    @RealObject
    private RingerSetting real;

    private static String text(Boolean value) {
        return value == null ? "default" : value ? "on" : "off";
    }

    /** on/true/1/yes and off/false/0/no; anything else (default, empty) is null. */
    private static Boolean value(String text) {
        switch (text.trim().toLowerCase(Locale.ROOT)) {
            case "on": case "true": case "1": case "yes": return Boolean.TRUE;
            case "off": case "false": case "0": case "no": return Boolean.FALSE;
            default: return null;
        }
    }

    @Implementation
    @Override
    public String toString() {
        return "vibrate=" + text(real.vibrate) + ";sound=" + text(real.sound);
    }

    /** Never null: an empty or unknown text gives both fields null (the defaults). */
    @Implementation
    protected static RingerSetting fromString(String setting) {
        RingerSetting result = new RingerSetting();
        if (setting == null)
            return result;
        for (String part : setting.split("[;,]")) {
            int eq = part.indexOf('=');
            if (eq < 0)
                continue;
            String key = part.substring(0, eq).trim();
            String text = part.substring(eq + 1);
            if (key.equals("vibrate"))
                result.vibrate = value(text);
            else if (key.equals("sound"))
                result.sound = value(text);
        }
        return result;
    }
}
