package cz.dorvezo.libsoftphone.index;

import cz.dorvezo.ali.JNI;

/**
 * Text to search for in the contacts index ({@code Instance.Contacts.search}).
 */
public final class IndexQuery {
    @JNI public String text;

    public IndexQuery(String text) {
        this.text = text;
    }
}
