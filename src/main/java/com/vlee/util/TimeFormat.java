/*
 * Date helpers that read today from the replaceable clock, so tests can fix the date.
 */
package com.vlee.util;

import java.sql.Timestamp;
import java.time.Clock;
import java.time.LocalDate;
import java.util.Calendar;

public class TimeFormat {
	public static Clock clock = Clock.systemDefaultZone();

	public static Timestamp getCurrentDate() {
		return Timestamp.valueOf(LocalDate.now(clock).atStartOfDay());
	}

	/** yyyy-MM-dd */
	public static String strDisplayDate() {
		return LocalDate.now(clock).toString();
	}

	public static Timestamp set(Timestamp time, int field, int value) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(time);
		cal.set(field, value);
		return new Timestamp(cal.getTimeInMillis());
	}

	public static Timestamp add(Timestamp time, int years, int months, int days) {
		// Adds years, then months, then days. Month steps clamp to the month's last day, so day 31
		// plus one month in a 30-day month lands on day 30.
		return Timestamp.valueOf(time.toLocalDateTime().plusYears(years).plusMonths(months).plusDays(days));
	}
}
