package cz.dorvezo.ali;

import androidx.annotation.IntDef;

import cz.dorvezo.ali.internal.EarlyIncident;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;

/**
 * This notifies the system about certain notable runtime conditions - be it disasters, warnings or notifications
 * for debugging.
 */
public abstract class Incident extends Pointer {
    private static final Log LOG = new Log(Incident.class);

    /**
     * Severity levels of incidents, from DEBUG (lowest) to BUG (highest).
     */
    public static final class Severity {
        @IntDef({
                BUG,
                ERROR,
                WARNING,
                INFO,
                DEBUG,
        })
        @Retention(RetentionPolicy.SOURCE)
        public @interface Value {}
        public static final int BUG = 5;
        public static final int ERROR = 4;
        public static final int WARNING = 3;
        public static final int INFO = 2;
        public static final int DEBUG = 1;
    }

    public interface Code {
        @JNI
        Domain getDomain();
        @JNI
        int getCode();
    }

    public enum General implements Code {
        Message,
        BusyCode,
        ;

        public static final Domain domain = new Domain("GENERAL") {
            @Override
            public String formatForLogging(int value) {
                return General.values()[value].name();
            }
        };

        @Override
        public Domain getDomain() {
            return domain;
        }

        @Override
        public int getCode() {
            return ordinal();
        }
    }

    public static abstract class Domain {

        @JNI
        public final String name;

        @JNI
        private long mNative = 0;

        public Domain(String name) {
            this.name = name;
        }

        /**
         * This is not very clean but has somewhat broad acceptance and it is
         * probably better than no safety-net at all.
         */
        @SuppressWarnings("deprecation")
        @Override
        protected void finalize() throws Throwable {
            LOG.bug("Domain finalized, expect memory leak!");
            super.finalize();
        }

        /**
         * Return canonical string representation of the code for use in the log.
         * @param code The code itself (using code number, not name)
         * @return The code either as its name or number.
         */
        @JNI
        public abstract String formatForLogging(int code);
    }

    /**
     * An object responsible for producing incidents.
     */
    @JNI
    public interface Factory {
        /**
         * <strong>Unless you are overriding create and want to do something needed for any incident - don't use this, use the Incident.*(Code) methods instead.</strong>
         * @param location A location which identifies the place in code the incident was fired at
         * @param severity The incident severity, one of the {@link Severity} values
         * @param code The code describing the condition
         * @return an Incident object that can be filled with additional information
         */
        Incident create(Location location, @Severity.Value int severity, Code code);
        /**
         * This provides a "fast way" to check whether given incident would be logged or not.
         * It allows creating the incidents and filling them only in the case they would be occasionally logged, thus saving resources (and stack space)
         */
        boolean isLoggable(@Severity.Value int severity, Code code);
    }
    @JNI
    private static Factory sFactory = new EarlyIncident.Factory();

    public abstract Incident detail(String key, String value);

    public abstract Incident message(String message);


    public Incident message(String pattern, Object... args) {
        return message(String.format(Locale.US, pattern, args));
    }

    public Incident detail(String key, String pattern, Object... args) {
        return detail(key, String.format(Locale.US, pattern, args));
    }

    /**
     * Determines whether an incident with the given severity and code would be logged.
     *
     * @param severity The severity of incident, one of the {@link Severity} values
     * @return True if the incident would be logged, false otherwise.
     */
    public static boolean isLoggable(@Severity.Value int severity, Code code) {
        return sFactory.isLoggable(severity, code);
    }
    public static Incident generic(Location location, @Severity.Value int severity, Code code) {
        return sFactory.create(location.up(), severity, code);
    }

    /**
     * Creates an incident with the {@link General#Message} code.
     *
     * @see #generic(Location, int, Code)
     * @param severity The incident severity
     * @return incident to be possibly filled with more data and fired
     */
    public static Incident generic(Location location, @Severity.Value int severity) {
        return generic(location.up(), severity, General.Message);
    }

    public static Incident debug(Location location, Code code) {
        return generic(location.up(), Severity.DEBUG, code);
    }

    public static Incident debug(Location location) {
        return debug(location.up(), General.Message);
    }

    public static Incident info(Location location, Code code) {
        return generic(location.up(), Severity.INFO, code);
    }

    public static Incident info(Location location) {
        return info(location.up(), General.Message);
    }

    public static Incident warning(Location location, Code code) {
        return generic(location.up(), Severity.WARNING, code);
    }

    public static Incident warning(Location location) {
        return warning(location.up(), General.Message);
    }

    public static Incident error(Location location, Code code) {
        return generic(location.up(), Severity.ERROR, code);
    }

    public static Incident error(Location location) {
        return error(location.up(), General.Message);
    }

    public static Incident bug(Location location, Code code) {
        return generic(location.up(), Severity.BUG, code);
    }

    public static Incident bug(Location location) {
        return bug(location.up(), General.Message);
    }
}
