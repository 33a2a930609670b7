package cz.dorvezo.libsoftphone.data;

import cz.dorvezo.ali.JNI;

/**
 * Account credit, as reported by the account's balance service.
 */
public final class Balance {
    private Balance() {}

    /**
     * One balance report of an account.
     */
    public static final class Record {
        /**
         * Balance formatted for display (amount and currency); empty when unknown.
         */
        @JNI public String balanceString = "";

        @JNI public Record() {}

        public Record(String balanceString) {
            this.balanceString = balanceString;
        }
    }
}
