package cz.dorvezo.libsoftphone.account;

/**
 * Kind of account, stored as the {@code type} attribute of the account XML root.
 */
public enum AccountType {
    SIP("sip"),
    /**
     * An account that dials through the cellular network.
     */
    GSM("gsm");

    public final String value;

    AccountType(String value) {
        this.value = value;
    }

    /**
     * Only "gsm" gives GSM; any other value, or none, is a SIP account.
     */
    public static AccountType from(String value) {
        return GSM.value.equals(value) ? GSM : SIP;
    }
}
