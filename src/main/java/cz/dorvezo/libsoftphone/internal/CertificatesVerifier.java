/*
 * Validates server certificate chains handed over by native code. load builds one trust manager
 * from the system trust store and, when the ca-certificates assets hold files, a second one from
 * those certificates alone. parse decodes byte arrays into X509Certificate objects, and verify
 * checks the host name against the first certificate, then accepts the chain if any manager trusts
 * it. The managers and hostname verifier are static, so load must run before verify, and a later
 * load replaces them for every instance.
 */
package cz.dorvezo.libsoftphone.internal;

import android.content.res.AssetManager;
import android.net.http.X509TrustManagerExtensions;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Incident;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * Certificate verifier accepts complete certificate chain and performs following:
 *
 * <ol>
 *      <li>Verify chain of trust up to the system trusted roots or the pre-defined trusted roots.
 *          Roots must be stored in {@link #ASSETS_PATH} as X.509 certificates. The
 *          directory content customizes this verifier instance.
 *
 *      <li>Verify server hostname against the certificate, possibly with wildcards.
 * </ol>
 *
 *
 * We assume that any errors in the verification workflow imply verification failure.
 */
final class CertificatesVerifier {
    /**
     * Contains path pattern for loading certificates of the root CAs.
     */
    public static final String ASSETS_PATH = "ca-certificates";

    /**
     * X509 names the algorithm for both TrustManagerFactory and CertificateFactory; RSA is the
     * auth type passed to every checkServerTrusted call.
     */
    public static final String X509 = "X509";
    public static final String RSA = "RSA";

    private static final Log LOG = new Log(CertificatesVerifier.class);

    /**
     * Null until a load succeeds, which verify treats as failure.
     */
    protected static X509TrustManagerExtensions[] mManagers;
    protected static X509HostnameVerifier mHostnameVerifier;

    /**
     * Constructor, required by JNI
     */
    @JNI
    public CertificatesVerifier() {
    }

    @JNI
    private void load() {
        // One manager is built from the system trust store and, if custom CAs are bundled, another one
        // from them. Each chain is then verified against each manager separately.
        try {
            LOG.info("Initializing...");

            ArrayList<X509TrustManagerExtensions> managers = new ArrayList<>();
            TrustManagerFactory factory = TrustManagerFactory.getInstance(X509);

            // A null key store makes the factory use the platform's default trust roots.
            managers.add(createManager(factory, null));

            final AssetManager assets = AndroidUtil.getApplicationContext().getAssets();
            String[] certificateFiles = assets.list(ASSETS_PATH);

            if (certificateFiles != null && certificateFiles.length > 0) {
                LOG.info("Loading custom CAs");
                KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with null initialises an empty key store; entries cannot be added to a
                // key store that was never loaded.
                store.load(null, null);

                CertificateFactory certificateFactory = CertificateFactory.getInstance(X509);

                for (String source : certificateFiles) {
                    // The alias is the file name minus its last four characters, e.g. root.pem
                    // becomes root. Two names that are equal after this cut overwrite one another,
                    // and a name shorter than four characters makes load fail.
                    String alias = source.substring(0, source.length() - 4);
                    LOG.debug(".. %s", alias);
                    InputStream input = assets.open(ASSETS_PATH + "/" + source);
                    try {
                        X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(input);
                        store.setCertificateEntry(alias, certificate);
                    } finally {
                        input.close();
                    }
                }

                managers.add(createManager(factory, store));
            }

            mManagers = managers.toArray(new X509TrustManagerExtensions[managers.size()]);
            mHostnameVerifier = new BrowserCompatHostnameVerifier();
        } catch (Throwable e) {
            // Any failure, including an asset that is not a certificate, aborts load with an
            // IllegalStateException and leaves the previously assigned managers in place.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Re-initialises the shared factory with the given store and wraps the first X509TrustManager
     * it yields, or returns null if it yields none.
     */
    private static X509TrustManagerExtensions createManager(TrustManagerFactory factory, KeyStore store) {
        try {
            factory.init(store);

            TrustManager[] managers = factory.getTrustManagers();
            for (TrustManager manager : managers) {
                if (manager instanceof X509TrustManager) {
                    return new X509TrustManagerExtensions((X509TrustManager) manager);
                }
            }


            return null;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns null when the manager accepts the chain and the CertificateException when it rejects
     * it, so the caller can try the next manager. Any other error is rethrown unchecked instead of
     * being counted as a rejection.
     */
    private static Throwable doVerify(X509Certificate[] certChain, X509TrustManagerExtensions manager, String host) {
        try {
            manager.checkServerTrusted(certChain, RSA, host);
            return null;
        } catch (CertificateException ex) {
            return ex;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    @JNI
    public X509Certificate[] parse(byte[][] certChain) {
        // Each entry is one encoded certificate, and the order is kept. If any entry fails to
        // decode, the stack trace is printed and null is returned instead of a partial array.
        int length = certChain.length;
        X509Certificate[] certs = new X509Certificate[length];

        try {
            final CertificateFactory factory = CertificateFactory.getInstance(X509);

            for (int i = 0; i < length; i++) {
                InputStream input = new ByteArrayInputStream(certChain[i]);
                certs[i] = (X509Certificate) factory.generateCertificate(input);
            }

            return certs;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    @JNI
    public boolean verify(String host, X509Certificate[] chain) {
        if (mManagers == null || mManagers.length == 0) {
            LOG.error("No trust manager, cannot verify");
            return false;
        }


        try {
            // The host name is checked only against chain[0], before any trust check, so a
            // mismatch fails at once; the chain must hold at least one certificate.
            mHostnameVerifier.verify(host, chain[0]);
        } catch (SSLException e) {
            LOG.error("Hostname verification failed for %s", host);
            if (LOG.isLoggable(Incident.Severity.INFO)) {
                LOG.info("%s", Log.getStackTrace(e));
            }
            return false;
        }


        // Example with system and custom managers: if the system manager rejects a chain signed by
        // a bundled CA, errors[0] holds its exception and the custom manager's success returns
        // true. The collected errors are logged only when every manager rejects.
        Throwable[] errors = new Throwable[mManagers.length];

        for (int i = 0; i < mManagers.length; i++) {
            errors[i] = doVerify(chain, mManagers[i], host);

            if (null == errors[i]) {
                LOG.info("Certificate verified for %s", host);
                return true;
            }
        }

        LOG.error("Certificate verification failed for %s", host);
        if (LOG.isLoggable(Incident.Severity.INFO)) {
            for (int i = 0; i < mManagers.length; i++) {
                LOG.info("manager #%d:\n%s", i, Log.getStackTrace(errors[i]));
            }
        }

        return false;
    }
}
