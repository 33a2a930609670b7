package cz.dorvezo.libsoftphone.event;

import cz.dorvezo.ali.JNI;

import java.util.Date;

/**
 * A timestamp used to indicate when an event occurs in wall clock time.
 */
public class Timestamp
{
	/**
	 * The raw time value.
	 */
	@JNI public double value;

	@JNI
	public Timestamp(double value)
	{
		this.value = value;
	}

	/**
	 * Create {@link Timestamp} from a Java {@link Date}.
	 * @param date  point in time represented by Date
	 * @return {@link Timestamp}
	 */
	public static Timestamp fromDate(Date date)
	{
		return fromMilliseconds(date.getTime());
	}

	/**
	 * Create {@link Date} from {@link Timestamp}.
	 * @return created {@link Date}
	 */
	public Date toDate()
	{
		return new Date(toMilliseconds());
	}

	/**
	 * Converts milliseconds to {@link Timestamp}.
	 *
	 * @param milliseconds Milliseconds since UNIX Epoch
	 *
	 * @return {@link Timestamp}
	 */
	public static Timestamp fromMilliseconds(long milliseconds)
	{
		// Scaling by 1000 wraps silently once the magnitude of milliseconds passes about 9.2e15,
		// because the product must fit in a long.
		return fromMicroseconds(milliseconds * 1000L);
	}

	/**
	 * Converts {@link Timestamp} to milliseconds, rounded to the nearest millisecond.
	 *
	 * @return Milliseconds
	 */
	public long toMilliseconds()
	{
		// Adding 500 before dividing rounds halves up for non-negative values. So 1234500 µs gives
		// 1235 ms, and 1234499 µs gives 1234 ms.
		return (toMicroseconds() + 500L) / 1000L;
	}

	/**
	 * Convert microseconds since UNIX EPOCH to a {@link Timestamp}.
	 *
	 * @param microseconds  Microseconds since UNIX EPOCH
	 * @return {@link Timestamp}
	 */
	@JNI
	public static native Timestamp fromMicroseconds(long microseconds);

	/**
	 * Convert {@link Timestamp} to microseconds.
	 *
	 * @return microseconds since UNIX EPOCH.
	 */
	@JNI
	public native long toMicroseconds();
}
