package cz.dorvezo.libsoftphone.telecom;

import android.telecom.PhoneAccountHandle;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;

/**
 * An engine conference shown to the telecom subsystem. Disconnect, hold and unhold from the
 * system UI are passed on to each call (Connection) in it.
 */
public class Conference extends android.telecom.Conference {
    private static final Log LOG = TelecomLog.createLog(Conference.class);

    @JNI
    private final String mUniqueId;

    public Conference(PhoneAccountHandle phoneAccount, String uniqueId) {
        super(phoneAccount);
        mUniqueId = uniqueId;
    }

    /**
     * @return the engine's id of this conference
     */
    @JNI
    public String getUniqueId() {
        return mUniqueId;
    }

    @Override
    public void onDisconnect() {
        LOG.info("onDisconnect %s", mUniqueId);
        for (android.telecom.Connection connection : getConnections()) {
            connection.onDisconnect();
        }
    }

    @Override
    public void onHold() {
        LOG.info("onHold %s", mUniqueId);
        for (android.telecom.Connection connection : getConnections()) {
            connection.onHold();
        }
    }

    @Override
    public void onUnhold() {
        LOG.info("onUnhold %s", mUniqueId);
        for (android.telecom.Connection connection : getConnections()) {
            connection.onUnhold();
        }
    }

    @Override
    public void onSeparate(android.telecom.Connection connection) {
        LOG.info("onSeparate %s", mUniqueId);
        connection.onSeparate();
    }
}
