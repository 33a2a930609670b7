package cz.dorvezo.libsoftphone.account;

import cz.dorvezo.ali.JNI;

/**
 * Outcome of {@code Instance.Registration.validateAccount}.
 */
public final class AccountValidationResult {
    @JNI public boolean success;

    /**
     * What failed; null on success.
     */
    @JNI public FailureDetail failureDetail;

    @JNI
    public AccountValidationResult(boolean success, FailureDetail failureDetail) {
        this.success = success;
        this.failureDetail = failureDetail;
    }

    public static final class FailureDetail {
        /**
         * Name of the account setting that is wrong.
         */
        @JNI public String fieldName;

        /**
         * Further explanation for the user, possibly null or empty.
         */
        @JNI public String message;

        @JNI
        public FailureDetail(String fieldName, String message) {
            this.fieldName = fieldName;
            this.message = message;
        }
    }
}
