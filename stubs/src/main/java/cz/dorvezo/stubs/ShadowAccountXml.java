// Engine stand-in for cz.dorvezo.libsoftphone.account.AccountXml's natives (the engine's account
// settings tree): construct, clone, isImportPending, setImportPending, setEnabled. The tree is
// ShadowMergeableXml's; the two flags are values of it ("importPending", "enabled": "1" or "0"), so
// they travel with getXml() and come back through new AccountXml(Xml). An account without an
// "enabled" value is enabled.
package cz.dorvezo.stubs;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.account.AccountXml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

@Implements(AccountXml.class)
public class ShadowAccountXml extends ShadowMergeableXml {
    static final String ROOT = "account";
    static final String ENABLED = "enabled";
    static final String IMPORT_PENDING = "importPending";

    /** Whether a value means yes: "1", "true", "yes" or "on". */
    static boolean isTrue(String value) {
        if (value == null)
            return false;
        switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "1":
            case "true":
            case "yes":
            case "on":
                return true;
            default:
                return false;
        }
    }

    /** Whether the account is enabled: no "enabled" value, or one that means yes. */
    static boolean isEnabled(AccountXml account) {
        String value = account.getString(ENABLED);
        return value.isEmpty() || isTrue(value);
    }

    private AccountXml real() {
        return (AccountXml) realPointer;
    }

    @Implementation
    protected void construct(Xml xml) {
        load(real(), xml != null ? xml : new Xml(ROOT), null);
    }

    @Implementation
    @Override
    public AccountXml clone() {
        AccountXml copy = ReflectionHelpers.callConstructor(AccountXml.class);
        copy(real(), copy);
        return copy;
    }

    @Implementation
    protected boolean isImportPending() {
        return isTrue(real().getString(IMPORT_PENDING));
    }

    @Implementation
    protected void setImportPending(boolean importPending) {
        real().mergeValue(IMPORT_PENDING, importPending ? "1" : "0");
    }

    @Implementation
    protected void setEnabled(boolean enabled) {
        real().mergeValue(ENABLED, enabled ? "1" : "0");
    }
}
