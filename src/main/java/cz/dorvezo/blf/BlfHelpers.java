package cz.dorvezo.blf;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;

/**
 * Subscribes and unsubscribes the busy lamp field (BLF) of a number for an account. Each
 * subscription records where it comes from (source, e.g. "qd" for quick dial, and the record id),
 * so that the engine can drop it with that record.
 */
public final class BlfHelpers {
    private static final Log LOG = new Log(BlfHelpers.class);

    private BlfHelpers() {
    }

    /**
     * Starts monitoring the uri from the account. Does nothing for an empty uri or account.
     */
    public static void addBlfUri(String uri, String source, String id, String accountId) {
        if (TextUtils.isEmpty(uri) || TextUtils.isEmpty(accountId))
            return;
        Instance.Registration.addBlf(accountId, uri, sourceData(source, id), null);
    }

    /**
     * Stops monitoring the uri for this source record. Does nothing for an empty uri or account.
     */
    public static void removeBlfUri(String uri, String source, String id, String accountId) {
        if (TextUtils.isEmpty(uri) || TextUtils.isEmpty(accountId))
            return;
        Instance.Registration.removeBlf(accountId, uri, sourceData(source, id), null);
    }

    /**
     * Whether the busy lamp of this number cannot be set up: an empty number, or a feature code
     * (starting with '*' or '#').
     */
    public static boolean isReadOnly(String uri) {
        if (uri == null)
            return true;
        final String trimmed = uri.trim();
        return trimmed.isEmpty() || trimmed.startsWith("*") || trimmed.startsWith("#");
    }

    /**
     * JSON text {"source": source, "id": id} sent with a subscription.
     */
    static String sourceData(String source, String id) {
        try {
            return new JSONObject().put("source", source).put("id", id).toString();
        } catch (JSONException e) {
            LOG.error("Cannot build BLF data: " + e);
            return "{}";
        }
    }
}
