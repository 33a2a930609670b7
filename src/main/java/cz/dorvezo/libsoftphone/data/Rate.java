package cz.dorvezo.libsoftphone.data;

import cz.dorvezo.ali.JNI;

/**
 * Call rates, as reported by the account's rate service.
 */
public final class Rate {
    private Rate() {}

    /**
     * Rates for one destination. A part is null when the service gave no rate for it.
     */
    public static final class Record {
        /**
         * Rate of an ordinary call.
         */
        @JNI public Call call;

        /**
         * Rate of a call to a smart contact (another user of the service).
         */
        @JNI public Call smartCall;

        @JNI
        public Record(Call call, Call smartCall) {
            this.call = call;
            this.smartCall = smartCall;
        }

        /**
         * Rate of one kind of call.
         */
        public static final class Call {
            /**
             * Rate formatted for display (price per time unit and currency).
             */
            @JNI public String formatted;

            @JNI
            public Call(String formatted) {
                this.formatted = formatted;
            }
        }
    }
}
