package cz.dorvezo.libsoftphone.contacts;

import cz.dorvezo.ali.JNI;

/**
 * A run of alphabetically sorted contacts that starts with the same letter.
 */
public final class ContactSection {
    /**
     * The letter (or other heading) of the section.
     */
    @JNI public String title;

    /**
     * Index of the section's first contact in the alphabetical order.
     */
    @JNI public int offset;

    @JNI public int count;

    @JNI
    public ContactSection(String title, int offset, int count) {
        this.title = title;
        this.offset = offset;
        this.count = count;
    }
}
