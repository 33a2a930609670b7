/*
 * Collects an incident's message and named details, then writes them to the Android log as one
 * entry on close(), using a priority mapped from the severity and a tag built by the code's domain
 * from the numeric code. The nested factory creates incidents only for severities above DEBUG and
 * returns null otherwise.
 */
package cz.dorvezo.ali.internal;

import android.util.Log;

import cz.dorvezo.ali.Incident;
import cz.dorvezo.ali.Location;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class EarlyIncident extends Incident {
    private Location mLocation;
    private int mSeverity;
    private Code mCode;
    private String mMessage = null;
    private Map<String, String> mDetails = null;

    public EarlyIncident(final Location location,
                         final int severity,
                         final Code code) {
        // The factory already passes location.up(), so the stored location is two up() steps from
        // the factory's caller before being resolved.
        mLocation = location.up().resolve();
        mSeverity = severity;
        mCode = code;
    }

    @Override
    public Incident message(final String message) {
        mMessage = message;
        return this;
    }

    @Override
    public Incident detail(final String name, final String description) {
        // The map is created only when the first detail arrives, and a repeated name replaces the
        // earlier description.
        if (mDetails == null) mDetails = new HashMap<>();

        mDetails.put(name, description);

        return this;
    }

    /** Maps incident severity to an Android log priority. */
    public int getPriority() {
        switch (mSeverity) {
            case Severity.DEBUG:  return Log.DEBUG;
            case Severity.INFO:  return Log.INFO;
            case Severity.WARNING:  return Log.WARN;
            case Severity.ERROR:  return Log.ERROR;
            // Any value that is not one of the four constants, for example a severity above ERROR,
            // is logged at ASSERT.
            default: return Log.ASSERT;
        }
    }

    @Override
    public void close() {
        final StringBuilder builder = new StringBuilder();

        // A message that was never set is printed as "null".
        builder.append(String.format(Locale.US, "%s [%s]", mMessage, mLocation));

        if (mDetails != null) {
            for (Map.Entry<String, String> entry : mDetails.entrySet()) {
                // HashMap iteration order is unspecified, so detail lines need not follow the
                // order they were added.
                builder.append(String.format(Locale.US, "\n.. %s: %s", entry.getKey(), entry.getValue()));
            }
        }

        android.util.Log.println(getPriority(), mCode.getDomain().formatForLogging(mCode.getCode()), builder.toString());
    }

    public static final class Factory implements Incident.Factory {
        @Override
        public Incident create(final Location location, final int severity, final Code code) {
            // Severities at or below DEBUG yield null, and isLoggable gives the same answer, so
            // callers must expect null.
            return severity > Severity.DEBUG ? new EarlyIncident(location.up(), severity, code) : null;
        }

        @Override
        public boolean isLoggable(final int severity, final Code code) {
            return severity > Severity.DEBUG;
        }
    }
}
