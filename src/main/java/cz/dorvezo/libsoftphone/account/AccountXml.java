package cz.dorvezo.libsoftphone.account;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.mergeable.MergeableXml;

/**
 * Settings of one account: an {@code <account>} XML tree whose values carry merge priorities.
 */
public final class AccountXml extends MergeableXml {
    /**
     * Root element name of account XML.
     */
    private static final String ROOT = "account";

    /**
     * Builds an account from plain account XML, e.g. {@link #getXml()} of another account.
     */
    public AccountXml(Xml xml) {
        construct(xml);
    }

    /**
     * Builds an empty account of the given type.
     */
    public AccountXml(AccountType type) {
        final Xml xml = new Xml(ROOT);
        xml.setAttribute("type", type.value);
        construct(xml);
    }

    /**
     * Wraps an account the engine already holds.
     */
    @JNI
    private AccountXml() {
    }

    /**
     * The type as written in the account XML ("sip", "gsm"), or null when unset.
     */
    public String getTypeId() {
        return getXml().getAttribute("type");
    }

    public AccountType getType() {
        return AccountType.from(getTypeId());
    }

    @JNI
    @Override
    public native AccountXml clone();

    /**
     * Tells whether the account came from provisioning and still waits for the user to complete
     * and confirm it.
     */
    @JNI
    public native boolean isImportPending();

    @JNI
    public native void setImportPending(boolean importPending);

    @JNI
    public native void setEnabled(boolean enabled);

    @JNI
    private native void construct(Xml xml);
}
