/*
 * Mutable clock time of hour, minute and second within one day, whose arithmetic carries between
 * fields and wraps hours modulo 24. Hour and minute of Integer.MAX_VALUE mark an unknown time, and
 * compareTo treats two unknown times as equal. Comparisons run the opposite way to Comparable:
 * a.compareTo(b) is 1 when b is later than a.
 */
package com.quatevo.leengl.schedule;

import android.annotation.SuppressLint;

import java.util.Calendar;

public class TimeOfDay {
	public int hour, minute, second;

	public TimeOfDay(TimeOfDay time) {
		set(time);
	}

	public TimeOfDay(int hour, int minute) {
		this.hour = hour;
		this.minute = minute;
		this.second = 0;
	}
	
	public TimeOfDay(int h,int m,int s){
		this.hour = h;
		this.minute = m;
		this.second = s;
		
	}

	/**
	 * Returns start minus end wrapped into one day, in milliseconds. Example: start 01:00 and end
	 * 23:00 give 02:00, so 7200000.
	 */
	public static long differenceMillis(TimeOfDay start, TimeOfDay end) {
		TimeOfDay t = new TimeOfDay(start);
		t.addSeconds(-end.second);
		t.addMinutes(-end.minute);
		t.addHours(-end.hour);
		return (t.hour * 3600 + t.minute * 60 + t.second) * 1000;
	}

	/**
	 * Sentinel value recognised by isUnset.
	 */
	public static TimeOfDay unknown() {
		return new TimeOfDay(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public static TimeOfDay parse(String value, int defaultHour,
			int defaultMinute) {
		// Expects two runs of digits, such as "7:30"; a part that is not a number, such as the
		// empty one before ":30", gives the default.
		String[] parts = value.split("\\D");
		// split drops trailing empty parts, so "7:30" and "07h30m" both give two parts, while
		// "7:30:00" gives three and falls back to the defaults.
		if (parts == null || parts.length != 2)
			return new TimeOfDay(defaultHour, defaultMinute);
		Integer hr = null, min = null;
		try {
			hr = Integer.parseInt(parts[0]);
			min = Integer.parseInt(parts[1]);
		} catch (NumberFormatException e) {
			// hr or min stays null.
		}
		if (hr == null || min == null)
			return new TimeOfDay(defaultHour, defaultMinute);
		return new TimeOfDay(hr, min);
	}

	public static TimeOfDay midnight() {
		return new TimeOfDay(0, 0);
	}

	/**
	 * Reads the clock in Calendar's default time zone.
	 */
	public static TimeOfDay now() {
		Calendar c = Calendar.getInstance();
		return new TimeOfDay(c.get(Calendar.HOUR_OF_DAY), c
				.get(Calendar.MINUTE), c.get(Calendar.SECOND));
	}

	private int wrapHour(int value) {
		while (value >= 24) {
			value -= 24;
		}
		while (value < 0) {
			value += 24;
		}
		return value;
	}

	/**
	 * With -5 this gives 55, borrowing one hour; with -60 it borrows one hour and gives 0.
	 */
	private int normalizeMinute(int delta) {
		int value = delta;
		if (delta >= 60) {
			// delta is the full minute total, so 130 carries 2 hours and leaves 10.
			int carry = delta / 60;
			value = delta - carry * 60;
			addHours(carry);
		}
		if (delta < 0) {
			// floorDiv rounds toward negative infinity, so -65 borrows 2 hours and leaves 55.
			int carry = Math.floorDiv(delta, 60);
			value = delta + carry * -60;
			addHours(carry);
		}
		return value;
	}
	
	private int normalizeSecond(int delta) {
		int value = delta;
		if (delta >= 60) {
			int carry = delta / 60;
			value = delta - carry * 60;
			addMinutes(carry);
		}
		if (delta < 0) {
			// As with minutes, -5 seconds gives 55 and borrows one minute.
			int carry = Math.floorDiv(delta, 60);
			value = delta + carry * -60;
			addMinutes(carry);
		}
		return value;
	}
	
	/**
	 * Returns 1 when the given time is later than this one, -1 when earlier, and 0 when equal.
	 */
	public int compare(int hr, int min, int sec) {
		if (hr > hour || (hr == hour && min > minute) || (hr == hour && min == minute && sec>second))
			return 1;
		if (hr < hour || (hr == hour && min < minute) || (hr == hour && min == minute && sec<second))
			return -1;
		return 0;
	}

	public TimeOfDay addHours(int delta) {
		// Hours wrap modulo 24 and never carry into a day.
		hour = wrapHour(hour + delta);
		return this;
	}

	/**
	 * Adds the duration to this time rather than replacing it, seconds first so their carries
	 * reach minutes and hours. Example: 3723000 ms adds 1 h 2 min 3 s.
	 */
	public TimeOfDay fromMillis(long time) {
		int[] parts = new int[3];
		long secs = time / 1000;
		parts[0] = (int) (secs / 3600);
		secs -= parts[0] * 3600;
		parts[1] = (int) (secs / 60);
		secs -= parts[1] * 60;
		parts[2] = (int)secs;		
		addSeconds(parts[2]);
		addMinutes(parts[1]);
		addHours(parts[0]);
		return this;
	}

	@SuppressLint("DefaultLocale")
	public String format(boolean amPm) {
		if (amPm) {
			String amOrPm = hour < 12 ? "AM" : "PM";
			int hourCorrect = hour;
			// Example: hour 0 shows as 12 AM, 12 as 12 PM, and 13 as 01 PM.
			if (hourCorrect == 0)
				hourCorrect = 12;
			else if (hourCorrect < 1 || hourCorrect > 12)
				hourCorrect -= 12;
			return String.format("%02d:%02d %s", hourCorrect, minute, amOrPm);
		} else {
			return String.format("%02d:%02d", hour, minute);
		}
	}

	public void set(TimeOfDay time) {
		hour = time.hour;
		minute = time.minute;
		second = time.second;
	}

	public boolean isBetween(TimeOfDay start, TimeOfDay end, boolean twentyFour) {
		// With equal start and end every time matches, either through this line or through the
		// wrapped case below.
		if (start.compareTo(end) == 0 && start.compareTo(this) == 0)
			return true;
		if (twentyFour) {
			if (start.compareTo(end) > 0) {
				// End later than start: true from start, inclusive, up to end, exclusive.
				return start.compareTo(this) >= 0 && end.compareTo(this) < 0;
			}
			// Otherwise the window wraps past midnight: true from start onward or before end, so
			// 22:00 to 06:00 matches both 23:00 and 05:00.
			return end.compareTo(this) < 0 || start.compareTo(this) >= 0;
		} else {
			// Runs the same test with start and end swapped.
			return isBetween(end, start, true);
		}
	}

	public int compareTo(TimeOfDay other) {
		if (other.isUnset() && this.isUnset())
			return 0;
		return compare(other.hour, other.minute, other.second);
	}

	public TimeOfDay addMinutes(int delta) {
		minute = normalizeMinute(minute + delta);
		return this;
	}
	
	public TimeOfDay addSeconds(int delta) {
		second = normalizeSecond(second + delta);
		return this;
	}

	public boolean isUnset() {
		return (hour == Integer.MAX_VALUE && minute == Integer.MAX_VALUE);
	}

	public long toMillis() {
		// Seconds since midnight times 1000; the latest valid time, 23:59:59, gives 86399000,
		// within int range before the widening to long.
		return (hour * 3600 + minute * 60 + second) * 1000;
	}
}
