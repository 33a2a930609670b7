// Engine stand-in for cz.dorvezo.libsoftphone.Instance.Network.Certificates (the engine's store of
// certificates the user accepted although verification failed): fingerprints by host name, in
// memory. Host names compare case-insensitively, fingerprints as given.
package cz.dorvezo.stubs;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.CertificateExceptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

@Implements(Instance.Network.Certificates.class)
public class ShadowCertificates {
    private static final Map<String, Set<String>> exceptions = new LinkedHashMap<>();

    private static String host(String host) {
        return host == null ? "" : host.trim().toLowerCase(Locale.ROOT);
    }

    @Implementation
    protected static synchronized CertificateExceptions[] getExceptions() {
        CertificateExceptions[] result = new CertificateExceptions[exceptions.size()];
        int i = 0;
        for (Map.Entry<String, Set<String>> e : exceptions.entrySet())
            result[i++] = new CertificateExceptions(e.getKey(), e.getValue().toArray(new String[0]));
        return result;
    }

    @Implementation
    protected static synchronized void addException(String host, String fingerprint) {
        if (fingerprint == null)
            return;
        exceptions.computeIfAbsent(host(host), h -> new LinkedHashSet<>()).add(fingerprint);
    }

    @Implementation
    protected static synchronized void removeException(String host, String fingerprint) {
        Set<String> fingerprints = exceptions.get(host(host));
        if (fingerprints == null)
            return;
        fingerprints.remove(fingerprint);
        if (fingerprints.isEmpty())
            exceptions.remove(host(host));
    }

    @Implementation
    protected static synchronized void removeExceptions(String host) {
        exceptions.remove(host(host));
    }

    @Implementation
    protected static synchronized boolean isException(String host, String fingerprint) {
        Set<String> fingerprints = exceptions.get(host(host));
        return fingerprints != null && fingerprints.contains(fingerprint);
    }

    @Resetter
    public static synchronized void reset() {
        exceptions.clear();
    }
}
