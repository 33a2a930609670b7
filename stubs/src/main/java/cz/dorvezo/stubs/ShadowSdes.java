// Engine stand-in for cz.dorvezo.libsoftphone.Instance.Security.SDES (SRTP keys in SDP): the
// crypto suites it supports, comma separated, in priority order.
package cz.dorvezo.stubs;

import cz.dorvezo.libsoftphone.Instance;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Instance.Security.SDES.class)
public class ShadowSdes {
    @Implementation
    protected static String getAllCipherSuites() {
        return "AEAD_AES_256_GCM,AEAD_AES_128_GCM,AES_256_CM_HMAC_SHA1_80,AES_CM_128_HMAC_SHA1_80,"
                + "AES_256_CM_HMAC_SHA1_32,AES_CM_128_HMAC_SHA1_32";
    }
}
