package cz.dorvezo.softphone.call.util;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;

import java.io.InputStream;

/**
 * Helpers for the app's calls.
 */
public final class CallUtil {
    private static final Log LOG = new Log(CallUtil.class);

    private CallUtil() {
    }

    /**
     * Makes the calls that are put on hold for a GSM call hear the message instead of silence: the
     * message is played to them in place of the microphone until the simulated microphone is
     * turned off again (when the GSM call ends). The caller then puts the calls on hold.
     *
     * @param message the recording, read by the engine
     */
    public static void putOnHoldWithGsmInterruptionMessage(InputStream message) {
        LOG.info("Playing the GSM interruption message to the held calls");
        Instance.Calls.setSimulatedMicrophone(message, true);
    }
}
