package cz.dorvezo.libsoftphone.telecom;

import android.telecom.VideoProfile;

/**
 * Text forms of telecom constants, for logs.
 */
public final class ConnectionUtil {
    private ConnectionUtil() {
    }

    /**
     * @param videoState a VideoProfile.STATE_* combination
     */
    public static String formatVideoProfileState(int videoState) {
        return VideoProfile.videoStateToString(videoState);
    }

    /**
     * @param state a Connection.STATE_* value
     */
    public static String formatConnectionState(int state) {
        return android.telecom.Connection.stateToString(state);
    }
}
