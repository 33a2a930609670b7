package cz.dorvezo.util;

import android.content.Context;
import android.text.format.DateUtils;

import androidx.annotation.Nullable;

import java.util.Calendar;
import java.util.Date;

/**
 * Formats durations and dates for display. Duration helpers are static; the date helpers go
 * through {@link #INSTANCE}.
 */
public final class DateTimeFormatter {
    public static final DateTimeFormatter INSTANCE = new DateTimeFormatter();

    /**
     * How a duration is written: {@link #Clock} "1:02:03" / "2:03", {@link #Text} "1 h 2 min 3 s".
     */
    public enum FormatType {
        Clock,
        Text
    }

    private DateTimeFormatter() {
    }

    /**
     * The duration as a clock, "m:ss" below an hour, "h:mm:ss" from an hour on.
     */
    public static String formatDuration(Context context, int seconds) {
        return formatDuration(context, seconds, FormatType.Clock);
    }

    /**
     * Negative durations count as 0.
     */
    public static String formatDuration(Context context, int seconds, FormatType type) {
        final int s = Math.max(0, seconds);
        if (type == FormatType.Clock)
            return DateUtils.formatElapsedTime(s);
        final int hours = s / 3600;
        final int minutes = (s % 3600) / 60;
        final int rest = s % 60;
        final StringBuilder sb = new StringBuilder();
        if (hours > 0)
            sb.append(hours).append(" h ");
        if (hours > 0 || minutes > 0)
            sb.append(minutes).append(" min ");
        sb.append(rest).append(" s");
        return sb.toString();
    }

    /**
     * Whether both dates fall on the same calendar day in the default time zone; false when either
     * is null.
     */
    public boolean isSameDay(@Nullable Date first, @Nullable Date second) {
        if (first == null || second == null)
            return false;
        final Calendar a = Calendar.getInstance();
        a.setTime(first);
        final Calendar b = Calendar.getInstance();
        b.setTime(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Short date with abbreviated month ("Jan 31"); the year is added for dates of another year.
     */
    public String getShortenedFormattedDate(Context context, Date date) {
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
        final Calendar then = Calendar.getInstance();
        then.setTime(date);
        if (then.get(Calendar.YEAR) != Calendar.getInstance().get(Calendar.YEAR))
            flags |= DateUtils.FORMAT_SHOW_YEAR;
        else
            flags |= DateUtils.FORMAT_NO_YEAR;
        return DateUtils.formatDateTime(context, date.getTime(), flags);
    }
}
