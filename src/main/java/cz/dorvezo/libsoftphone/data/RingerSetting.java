/*
 * Holds optional vibrate and sound choices, where null means unset, and converts them to and from
 * a string form through native code.
 */
package cz.dorvezo.libsoftphone.data;

import cz.dorvezo.ali.JNI;

public final class RingerSetting {
    @JNI public Boolean vibrate = null;

    @JNI public Boolean sound = null;

    @JNI public RingerSetting() {}

    public RingerSetting(Boolean vibrate, Boolean sound) {
        this.vibrate = vibrate;
        this.sound = sound;
    }

    @Override
    @JNI public native String toString();

    @JNI public static native RingerSetting fromString(String setting);
}
