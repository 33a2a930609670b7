package cz.dorvezo.libsoftphone.data;

import cz.dorvezo.ali.JNI;

/**
 * Purchasable add-ons of the engine. The engine maps each one to its add-on id
 * ({@code Instance.Settings.getAddonId}).
 */
@JNI
public enum Addon {
    ZRTP
}
