/*
 * A fixed set of contact sources, each tied to a short string code that is shared with native code
 * and parsed from stored values. from maps a code back to its constant by a linear scan. getLabel
 * looks up a user-facing text resource for each constant.
 */
package cz.dorvezo.libsoftphone.contacts;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;

/** Identifies the source or provider that supplied this contact */
@JNI
public enum ContactSource {
    ADDRESS_BOOK("ab"),
    BROADSOFT("broadsoft"),
    DAV("dav"),
    WEB_SERVICE("ws"),
    OFFICE365("office365"),
    GOOGLE("google"),
    MOCKUP("mockup");

    ContactSource(String value) {
        this.value = value;
    }

    @JNI
    public final String value;

    @JNI
    public static ContactSource from(String value) {
        // Null and unknown codes both give null; matching is case-sensitive, so "ab" yields
        // ADDRESS_BOOK but "AB" yields null.
        if(value == null) return null;
        for (ContactSource s : ContactSource.values()) {
            if (s.value.equals(value)) return s;
        }
        return null;
    }

    /**
     * Returns the code, not the constant name, so formatting ADDRESS_BOOK gives "ab".
     */
    @Override
    public String toString() {
        return value;
    }

    public String getLabel () {
        switch (this) {
            case ADDRESS_BOOK: return AndroidUtil.getText("dorvezo_contact_source_ab");
            case BROADSOFT: return AndroidUtil.getText("dorvezo_contact_source_bsft");
            case DAV: return AndroidUtil.getText("dorvezo_contact_source_card_dav");
            case WEB_SERVICE: return AndroidUtil.getText("dorvezo_contact_source_webservice");
            case MOCKUP: return AndroidUtil.getText("dorvezo_contact_source_mockup");
            case OFFICE365: return AndroidUtil.getText("dorvezo_contact_source_office365");
            case GOOGLE: return AndroidUtil.getText("dorvezo_contact_source_google");
            // Each of the seven constants has its own case above.
            default: return null;
        }
    }
}
