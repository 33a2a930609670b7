package cz.dorvezo.util;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;

/**
 * Downloads the provider list (an XML document) over HTTP(S) with the given user agent.
 */
public class ProviderContentDownloader {
    private static final Log LOG = new Log(ProviderContentDownloader.class);
    private static final int TIMEOUT_MS = 15000;
    /**
     * System property that, when set, gives the address the list is fetched from instead of the
     * one the caller names (tests point it at a server on this machine).
     */
    public static final String URL_PROPERTY = "cz.dorvezo.providerListUrl";

    private final String mUrl;
    private final String mUserAgent;

    public ProviderContentDownloader(String url, String userAgent) {
        mUrl = System.getProperty(URL_PROPERTY, url);
        mUserAgent = userAgent;
    }

    /**
     * @return the parsed document, or null when the download fails, the server does not answer
     *     200, or the content is not XML
     */
    @WorkerThread
    public @Nullable Xml downloadXml() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (mUserAgent != null) connection.setRequestProperty("User-Agent", mUserAgent);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                LOG.warning("Provider list download failed: HTTP %d", code);
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return Xml.parse(in);
            }
        } catch (IOException | RuntimeException e) {
            LOG.warning("Provider list download failed: %s", e.getMessage());
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
