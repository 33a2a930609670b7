package cz.dorvezo.libsoftphone.data;

import cz.dorvezo.ali.JNI;

/**
 * Certificates the user accepted for one host although their verification failed.
 */
public final class CertificateExceptions {
    @JNI public String hostname;

    /**
     * Fingerprints of the accepted certificates.
     */
    @JNI public String[] fingerprints = new String[0];

    @JNI public CertificateExceptions() {}

    public CertificateExceptions(String hostname, String[] fingerprints) {
        this.hostname = hostname;
        this.fingerprints = fingerprints;
    }
}
