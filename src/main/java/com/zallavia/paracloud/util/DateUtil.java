/*
 * A static helper that turns epoch milliseconds into day-month-year text with one shared
 * formatter.
 */
package com.zallavia.paracloud.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Date formatting for mails and alerts.
 */
public final class DateUtil {

	/**
	 * DateTimeFormatter is immutable and thread-safe, so one static instance serves every caller;
	 * ENGLISH keeps month abbreviations the same whatever the server locale is.
	 */
	private static final DateTimeFormatter DD_MMM_YYYY = DateTimeFormatter.ofPattern("dd-MMM-yyyy",
			Locale.ENGLISH);

	/**
	 * The private constructor stops instances being made, because the class only has static
	 * members.
	 */
	private DateUtil() {
	}

	/** The date of the epoch milliseconds in the server's time zone, e.g. "05-Mar-2024". */
	public static String getDateInddMMMyyyy(long timeMillis) {
		return DD_MMM_YYYY.format(Instant.ofEpochMilli(timeMillis).atZone(ZoneId.systemDefault()));
	}
}
