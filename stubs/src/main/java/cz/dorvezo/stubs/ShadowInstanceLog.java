// Engine stand-in for cz.dorvezo.libsoftphone.Instance.Log (the engine's own log, the one sent with
// support requests): the lines the engine wrote (the stand-ins add theirs through append, the message
// loop through its log native), read with get, taken with seize, emptied with clear; and a line of
// device information. With traffic logging on (preference trafficLogging) the SIP messages the
// engine exchanges go into the log too (traffic).
package cz.dorvezo.stubs;

import android.os.Build;

import cz.dorvezo.libsoftphone.Instance;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@Implements(Instance.Log.class)
public class ShadowInstanceLog {
    /** Lines beyond this many characters push the oldest out. */
    static final int LIMIT = 1 << 20;

    private static final StringBuilder log = new StringBuilder();

    /** Adds a line to the engine log, with the time in front. */
    public static synchronized void append(String line) {
        log.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT).format(new Date()))
                .append(' ').append(line).append('\n');
        if (log.length() > LIMIT) {
            int cut = log.indexOf("\n", log.length() - LIMIT);
            log.delete(0, cut < 0 ? log.length() - LIMIT : cut + 1);
        }
    }

    /** A SIP message sent or received: logged while traffic logging is on. */
    static void traffic(String direction, String message) {
        if (Instance.preferences != null && Boolean.TRUE.equals(Instance.preferences.trafficLogging.get()))
            append("SIP " + direction + ":\n" + message);
    }

    @Implementation
    protected static synchronized void clear() {
        log.setLength(0);
    }

    @Implementation
    protected static synchronized String get() {
        return log.toString();
    }

    @Implementation
    protected static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + "), " + ShadowSDK.getCpuVersion()
                + ", engine build " + ShadowSDK.BUILD;
    }

    @Implementation
    protected static synchronized String seize() {
        String text = log.toString();
        log.setLength(0);
        return text;
    }

    @Resetter
    public static synchronized void reset() {
        log.setLength(0);
    }
}
