// Engine stand-in for cz.dorvezo.libsoftphone.Instance.Security.DTLS (DTLS-SRTP): the SRTP
// protection profiles it supports, comma separated, in priority order.
package cz.dorvezo.stubs;

import cz.dorvezo.libsoftphone.Instance;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Instance.Security.DTLS.class)
public class ShadowDtls {
    @Implementation
    protected static String getAllCipherSuites() {
        return "SRTP_AEAD_AES_256_GCM,SRTP_AEAD_AES_128_GCM,SRTP_AES128_CM_SHA1_80,SRTP_AES128_CM_SHA1_32";
    }
}
