package cz.dorvezo.ali;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.stream.Collectors;

/**
 * A logging tag that records diagnostic messages as incidents.
 * <p>
 * Each instance is registered in a static list and identified across
 * the managed boundary by its index in that list.
 * <p>
 * To instantiate the logging, just do as follows:
 * <pre>{@code
 * private static final Log LOG = new Log(SomeClass.class);
 * }</pre>
 * <p>
 * Messages are formatted with {@link String#format}:
 * <pre>{@code
 * LOG.warning("I have %s", "a problem");
 * }</pre>
 * <p>
 * Scopes narrow down a tag; use {@link #scopedFor(String)} to derive a
 * scoped log from an existing one.
 */
public final class Log implements Incident.Code
{
    /**
     * Special domain for log-related incidents.
     */
    @JNI
    public static final Incident.Domain domain = new Incident.Domain("Log")
    {
        // Maps a code received across the boundary back to its log. The code must be one issued by
        // a Log constructor; any other value makes the list lookup throw
        // IndexOutOfBoundsException.
        @Override
        public String formatForLogging(int code)
        {
            // Constructors append to the same ArrayList from any thread, so reads take the same
            // lock.
            synchronized (LIST)
            {
                return LIST.get(code).mScopeString;
            }
        }
    };

    /**
     * The tag of the log.
     */
    public final String tag;

    /**
     * The scopes to differentiate log of a scope within a tag.
     */
    public final String[] scopes;

    /*
     * All created logs, indexed by their code.
     */
    private static final List<Log> LIST = new ArrayList<>();

    /*
     * Tag followed by the minified scopes.
     */
    private final String mScopeString;

    /*
     * The code assigned for identifying the log over the boundary
     * of managed environment.
     */
    private int mCode;

    /**
     * Create a new logging tag.
     * <p>
     * Each created log is registered permanently and receives the next
     * free code.
     *
     * @param tag    The tag, typically a class name.
     * @param scopes The scopes within the tag.
     */
    public Log(String tag, String... scopes)
    {
        this.tag = tag;
        // The array is kept as passed. scopedFor builds a fresh copy rather than changing it.
        this.scopes = scopes;

        // Worked example: tag "Xml" with scope "org.example.SomeClass" gives "Xml/OE.SC". With no
        // scopes, the scope string is just the tag.
        if (this.scopes.length == 0)
            mScopeString = this.tag;
            else
            mScopeString = this.tag + "/" + Log.buildScopeString(this.scopes);
        // The size read and the add happen under one lock, so the code always equals this log's
        // index in LIST. Logs are never removed, so an issued code stays valid for the life of the
        // process.
        synchronized (LIST)
        {
            mCode = LIST.size();
            LIST.add(this);
        }
    }

    /**
     * Create a new logging tag named after the simple name of a class.
     *
     * @param c The class.
     */
    public Log(Class<?> c)
    {
        this(c.getSimpleName());
    }

    /**
     * Transforms a log scope into its simplified string.
     * <p>
     * The simplification shortens each section of the scope string
     * by allowing only a few characters to be used.
     *
     * @param scopeTag The tag to simplify.
     * @return         The simplified tag.
     */
    public static String minifyScopeString(String scopeTag)
    {
        // Every section except the last is reduced to its leading underscores, with runs collapsed
        // to one, plus its first other character upper-cased, e.g. "_my_pkg" gives "_M". The last
        // section keeps its first character and its digits. It also keeps the first non-digit
        // after a digit, the first underscore or dollar of a run and the character after that run,
        // and each upper-case letter that follows a lower-case one. Worked example:
        // "org.example.SomeClass" gives "OE.SC", and "Item2x" alone gives "I2x".
        StringBuilder res = new StringBuilder();
        final String[] parts = scopeTag.split("\\.");

        for (int i = 0; i < parts.length - 1; i++)
        {
            char last = '\0';
            for (int j = 0; j < parts[i].toCharArray().length; j++)
            {
                char c = parts[i].charAt(j);
                if (c == '_' && last != '_')
                {
                    res.append(c);
                }
                else if (c != '_')
                {
                    res.append(Character.toUpperCase(c));
                    break;
                }
                last = c;
            }
        }

        // The dot separates the prefix initials from the last section only when there was more
        // than one section.
        if (parts.length > 1)
            res.append('.');

        char last = '\0';
        for (int i = 0; i < parts[parts.length - 1].toCharArray().length; i++)
        {
            char c = parts[parts.length - 1].charAt(i);
            if (i == 0 || Character.isDigit(c) || (Character.isDigit(last) && !Character.isDigit(c))
                || last != '_' && c == '_' || last != '$' && c == '$' || last == '_' && c != '_'
                || last == '$' && c != '$' || (Character.isLowerCase(last) && Character.isUpperCase(c)))
            {
                res.append(c);
            }
            last = c;
        }

        return res.toString();
    }

    public static String buildScopeString(String... scopes)
    {
        // Scopes are joined in order with ">", e.g. "a.B" and "C" give "A.B>C".
        StringJoiner joiner = new StringJoiner(">");
        for (String scope : scopes)
            joiner.add(minifyScopeString(scope));

        return joiner.toString();
    }

    /**
     * Instantiate a log with an additional scope.
     *
     * @param as The scope tag.
     * @return   A new log with the scope appended.
     */
    public Log scopedFor(String as)
    {
        // Copies so the parent's scope array is untouched. The new log gets its own code even if
        // an identical log already exists.
        String[] copy = Arrays.copyOf(scopes, scopes.length + 1);
        copy[scopes.length] = as;

        return new Log(tag, copy);
    }

    /**
     * Instantiate a log with an additional scope named after a class.
     *
     * @param as The class whose full name is used as the scope.
     * @return   A new log with the scope appended.
     */
    public Log scopedFor(Class<?> as)
    {
        // Uses the full binary name, so a nested class keeps its dollar sign, e.g.
        // "org.example.Outer$Inner" minifies to "OE.O$I".
        return scopedFor(as.getName());
    }

    /**
     * Determine whether log can be recorded on the selected level.
     *
     * @param level The level for which the logging is checked.
     * @return      Whether the level is logged.
     */
    public boolean isLoggable(int level)
    {
        return Incident.isLoggable(level, this);
    }

    /**
     * Record an incident on a debug level.
     *
     * @param message The message.
     */
    public void debug(Object message)
    {
        // Each forwarding layer applies up() once to the location it passes on; keep that pattern
        // when adding overloads.
        debug(new Location().up(), message);
    }

    /**
     * Record an incident on a debug level.
     *
     * @param fmt  The format of the message.
     * @param args The args of the message.
     */
    public void debug(String fmt, Object... args)
    {
        debug(new Location().up(), fmt, args);
    }

    /**
     * Record an incident on a debug level.
     *
     * @param l     The location of the incident.
     * @param message The message.
     */
    public void debug(Location l, Object message)
    {
        // Levels in use: debug 1, info 2, warning 3, error 4, bug and fail 5.
        log(l.up(), Incident.Severity.DEBUG, message);
    }

    /**
     * Record an incident on a debug level.
     *
     * @param l     The location of the incident.
     * @param fmt   The format of the message.
     * @param args The args of the message.
     */
    public void debug(Location l, String fmt, Object... args)
    {
        log(l.up(), Incident.Severity.DEBUG, fmt, args);
    }

    /**
     * Record an incident on an info level.
     *
     * @param message The message.
     */
    public void info(Object message)
    {
        info(new Location().up(), message);
    }

    /**
     * Record an incident on an info level.
     *
     * @param fmt  The format of the message.
     * @param args The args of the message.
     */
    public void info(String fmt, Object... args)
    {
        info(new Location().up(), fmt, args);
    }

    /**
     * Record an incident on an info level.
     *
     * @param l     The location of the incident.
     * @param message The message.
     */
    public void info(Location l, Object message)
    {
        log(l.up(), Incident.Severity.INFO, message);
    }

    /**
     * Record an incident on an info level.
     *
     * @param l     The location of the incident.
     * @param fmt   The format of the message.
     * @param args The args of the message.
     */
    public void info(Location l, String fmt, Object... args)
    {
        log(l.up(), Incident.Severity.INFO, fmt, args);
    }

    /**
     * Record an incident on a warning level.
     *
     * @param message The message.
     */
    public void warning(Object message)
    {
        warning(new Location().up(), message);
    }

    /**
     * Record an incident on a warning level.
     *
     * @param fmt  The format of the message.
     * @param args The args of the message.
     */
    public void warning(String fmt, Object... args)
    {
        warning(new Location().up(), fmt, args);
    }

    /**
     * Record an incident on a warning level.
     *
     * @param l     The location of the incident.
     * @param message The message.
     */
    public void warning(Location l, Object message)
    {
        log(l.up(), Incident.Severity.WARNING, message);
    }

    /**
     * Record an incident on a warning level.
     *
     * @param l     The location of the incident.
     * @param fmt   The format of the message.
     * @param args The args of the message.
     */
    public void warning(Location l, String fmt, Object... args)
    {
        log(l.up(), Incident.Severity.WARNING, fmt, args);
    }

    /**
     * Record an incident on an error level.
     *
     * @param message The message.
     */
    public void error(Object message)
    {
        error(new Location().up(), message);
    }

    /**
     * Record an incident on an error level.
     *
     * @param fmt  The format of the message.
     * @param args The args of the message.
     */
    public void error(String fmt, Object... args)
    {
        error(new Location().up(), fmt, args);
    }

    /**
     * Record an incident on an error level.
     *
     * @param l     The location of the incident.
     * @param message The message.
     */
    public void error(Location l, Object message)
    {
        log(l.up(), Incident.Severity.ERROR, message);
    }

    /**
     * Record an incident on an error level.
     *
     * @param l     The location of the incident.
     * @param fmt   The format of the message.
     * @param args The args of the message.
     */
    public void error(Location l, String fmt, Object... args)
    {
        log(l.up(), Incident.Severity.ERROR, fmt, args);
    }

    /**
     * Record an incident on a bug level.
     *
     * @param message The message.
     */
    public void bug(Object message)
    {
        bug(new Location().up(), message);
    }

    /**
     * Record an incident on a bug level.
     *
     * @param fmt  The format of the message.
     * @param args The args of the message.
     */
    public void bug(String fmt, Object... args)
    {
        bug(new Location().up(), fmt, args);
    }

    /**
     * Record an incident on a bug level.
     *
     * @param l     The location of the incident.
     * @param message The message.
     */
    public void bug(Location l, Object message)
    {
        log(l.up(), Incident.Severity.BUG, message);
    }

    /**
     * Record an incident on a bug level.
     *
     * @param l     The location of the incident.
     * @param fmt   The format of the message.
     * @param args The args of the message.
     */
    public void bug(Location l, String fmt, Object... args)
    {
        log(l.up(), Incident.Severity.BUG, fmt, args);
    }

    /**
     * Record an incident on the same level as {@link #bug(Object)}.
     *
     * @param message The message.
     */
    public void fail(Object message)
    {
        fail(new Location().up(), message);
    }

    /**
     * Record an incident on the same level as {@link #bug(String, Object...)}.
     *
     * @param fmt  The format of the message.
     * @param args The args of the message.
     */
    public void fail(String fmt, Object... args)
    {
        fail(new Location().up(), fmt, args);
    }

    /**
     * Record an incident on the same level as {@link #bug(Location, Object)}.
     *
     * @param l     The location of the incident.
     * @param message The message.
     */
    public void fail(Location l, Object message)
    {
        // Same level 5 as bug, so the two names record identically.
        log(l.up(), Incident.Severity.BUG, message);
    }

    /**
     * Record an incident on the same level as {@link #bug(Location, String, Object...)}.
     *
     * @param l     The location of the incident.
     * @param fmt   The format of the message.
     * @param args The args of the message.
     */
    public void fail(Location l, String fmt, Object... args)
    {
        log(l.up(), Incident.Severity.BUG, fmt, args);
    }

    /**
     * Record an incident.
     *
     * @param l     The location of the incident.
     * @param level The level.
     * @param message The message.
     */
    public void log(Location l, int level, Object message)
    {
        // generic may return null, and then the message is never formatted. Try-with-resources
        // skips close for a null resource.
        try (Incident incident = Incident.generic(l.up(), level, this))
        {
            if (incident != null)
                incident.message(formatMessage(message));
        }
    }

    /**
     * Record an incident.
     *
     * @param l     The location of the incident.
     * @param level The level.
     * @param fmt   The format of the message.
     * @param args  The args of the message.
     */
    public void log(Location l, int level, String fmt, Object... args)
    {
        // Arguments are converted to text only when an incident is returned.
        try (Incident incident = Incident.generic(l.up(), level, this))
        {
            if (incident != null)
                incident.message(formatMessage(fmt, args));
        }
    }

    /**
     * Generate a stack trace complete with new lines.
     *
     * @param t The throwable.
     * @return  The stack trace string.
     */
    public static String getStackTrace(Throwable t)
    {
        // printStackTrace also writes the cause chain, one frame per line.
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    private static String formatMessage(Object message)
    {
        // Null is written as "[null]" and a Throwable as its stack trace.
        if (message == null)
            return "[null]";
        else if (message instanceof Throwable)
            return getStackTrace((Throwable)message);
        else
            return message.toString();
    }

    private static String formatMessage(String fmt, Object... args)
    {
        // Throwable arguments are replaced by their full stack trace text, so "%s" prints the
        // trace rather than the exception's toString.
        final Object[] withoutThrowable = new Object[args.length];
        for (int i = 0; i < args.length; i++)
        {
            if (args[i] instanceof Throwable)
                withoutThrowable[i] = getStackTrace((Throwable) args[i]);
            else
                withoutThrowable[i] = args[i];
        }

        String msg;
        try
        {
            // Locale.ROOT keeps numbers formatted the same whatever the device locale.
            msg = String.format(Locale.ROOT, fmt, withoutThrowable);
        }
        catch (Throwable e)
        {
            // A bad format string never escapes as an exception. The message becomes the
            // formatting error's trace followed by each argument rendered by
            // formatMessage(Object), e.g. "%d" with "x" ends in " while formatting x".
            msg = Log.getStackTrace(e) + " while formatting " + Arrays.stream(args).map(Log::formatMessage).collect(Collectors.joining(", "));
        }

        return msg;
    }

    @JNI
    @Override
    public Incident.Domain getDomain()
    {
        return domain;
    }

    @JNI
    @Override
    public int getCode()
    {
        // The index of this log in LIST, which domain uses to recover the scope string.
        return mCode;
    }

    @JNI
    @Override
    public String toString()
    {
        // Only the tag; the scopes appear through domain's scope string instead.
        return tag;
    }
}
