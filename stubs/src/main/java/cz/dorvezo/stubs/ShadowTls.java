// Engine stand-in for cz.dorvezo.libsoftphone.Instance.Security.TLS (the engine's TLS setup): the
// cipher suites and named elliptic curves it supports, comma separated, in priority order.
package cz.dorvezo.stubs;

import cz.dorvezo.libsoftphone.Instance;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Instance.Security.TLS.class)
public class ShadowTls {
    @Implementation
    protected static String getAllCipherSuites() {
        return "TLS_AES_128_GCM_SHA256,TLS_AES_256_GCM_SHA384,TLS_CHACHA20_POLY1305_SHA256,"
                + "ECDHE-ECDSA-AES128-GCM-SHA256,ECDHE-RSA-AES128-GCM-SHA256,"
                + "ECDHE-ECDSA-AES256-GCM-SHA384,ECDHE-RSA-AES256-GCM-SHA384,"
                + "ECDHE-ECDSA-CHACHA20-POLY1305,ECDHE-RSA-CHACHA20-POLY1305,"
                + "AES128-GCM-SHA256,AES256-GCM-SHA384,AES128-SHA,AES256-SHA";
    }

    @Implementation
    protected static String getAllNamedEllipticCurves() {
        return "X25519,P-256,P-384,P-521";
    }
}
