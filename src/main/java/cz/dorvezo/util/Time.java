package cz.dorvezo.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;

import java.util.Calendar;
import java.util.Locale;

/**
 * A time of day (hour and minute), e.g. one end of a do-not-disturb interval. {@link #toString()}
 * gives the stored form "HH:mm", which {@link #fromString(String)} reads back; {@link #format()}
 * gives the form shown to the user (12- or 24-hour, as the device is set).
 */
public class Time implements Parcelable {
    /** 0 to 23 */
    public int hour;
    /** 0 to 59 */
    public int minute;

    public Time(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }

    public Time(Time other) {
        this(other.hour, other.minute);
    }

    protected Time(Parcel in) {
        hour = in.readInt();
        minute = in.readInt();
    }

    /**
     * @param text "H:mm" or "HH:mm"
     * @return the time, or null for null or text that is not a valid time of day
     */
    @Nullable
    public static Time fromString(@Nullable String text) {
        if (text == null) {
            return null;
        }
        final String[] parts = text.trim().split(":");
        if (parts.length != 2) {
            return null;
        }
        try {
            final int hour = Integer.parseInt(parts[0]);
            final int minute = Integer.parseInt(parts[1]);
            if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
                return null;
            }
            return new Time(hour, minute);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * @return the time as the device shows times of day (e.g. "22:00" or "10:00 PM")
     */
    public String format() {
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return DateFormat.getTimeFormat(AndroidUtil.getContext()).format(calendar.getTime());
    }

    /**
     * @return "HH:mm", e.g. "07:05"
     */
    @Override
    public String toString() {
        return String.format(Locale.ROOT, "%02d:%02d", hour, minute);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Time && ((Time) o).hour == hour && ((Time) o).minute == minute;
    }

    @Override
    public int hashCode() {
        return hour * 60 + minute;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(hour);
        dest.writeInt(minute);
    }

    public static final Creator<Time> CREATOR = new Creator<Time>() {
        @Override
        public Time createFromParcel(Parcel in) {
            return new Time(in);
        }

        @Override
        public Time[] newArray(int size) {
            return new Time[size];
        }
    };
}
