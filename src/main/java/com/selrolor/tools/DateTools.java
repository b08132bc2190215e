package com.selrolor.tools;

import android.text.format.DateUtils;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.base.AbstractDateTime;

/**
 * Dates and times in the Danish time zone (Europe/Copenhagen) and Danish names of days and months.
 */
public class DateTools {
	private static final DateTimeZone ZONE_COPENHAGEN = DateTimeZone.forID("Europe/Copenhagen");

	/** Danish day names, Monday first (index = Joda day of week - 1) */
	public static final String[] DAYS_DANISH = { "Mandag", "Tirsdag", "Onsdag", "Torsdag", "Fredag", "L\u00f8rdag", "S\u00f8ndag" };

	/** Danish month names, January first (index = Joda month of year - 1) */
	private static final String[] MONTHS_DANISH = { "januar", "februar", "marts", "april", "maj", "juni", "juli", "august", "september",
			"oktober", "november", "december" };

	/** Abbreviated Danish month names, January first */
	private static final String[] MONTHS_DANISH_ABBREV = { "jan", "feb", "mar", "apr", "maj", "jun", "jul", "aug", "sep", "okt", "nov", "dec" };

	public static DateTime nowCopenhagen() {
		return new DateTime(ZONE_COPENHAGEN);
	}

	public static DateTime millisCopenhagen(long millis) {
		return new DateTime(millis, ZONE_COPENHAGEN);
	}

	public static DateMidnight midnightTodayCopenhagen() {
		return new DateMidnight(ZONE_COPENHAGEN);
	}

	/** The midnight starting the day (in Copenhagen) that holds the given instant. */
	public static DateMidnight midnightMillisCopenhagen(long millis) {
		return new DateMidnight(millis, ZONE_COPENHAGEN);
	}

	/** @param monthOfYear 1 = January */
	public static DateMidnight midnightCopenhagen(int year, int monthOfYear, int dayOfMonth) {
		return new DateMidnight(year, monthOfYear, dayOfMonth, ZONE_COPENHAGEN);
	}

	/** Danish day name, e.g. "Mandag" */
	public static String getDayName(AbstractDateTime date) {
		return DAYS_DANISH[date.getDayOfWeek() - 1];
	}

	/** Danish month name, e.g. "januar" */
	public static String getMonth(AbstractDateTime date) {
		return MONTHS_DANISH[date.getMonthOfYear() - 1];
	}

	/** Abbreviated Danish month name, e.g. "jan" */
	public static String getMonthAbbrev(AbstractDateTime date) {
		return MONTHS_DANISH_ABBREV[date.getMonthOfYear() - 1];
	}

	/** e.g. "Mandag, 5. jan 2015" */
	public static String formatDateFullShort(AbstractDateTime date) {
		return String.format("%s, %d. %s %d", getDayName(date), date.getDayOfMonth(), getMonthAbbrev(date), date.getYear());
	}

	/** e.g. "5. jan 2015" */
	public static String formatDateFullNodayShort(AbstractDateTime date) {
		return String.format("%d. %s %d", date.getDayOfMonth(), getMonthAbbrev(date), date.getYear());
	}

	/** e.g. "05-01-2015" */
	public static String formatDateNumbers(AbstractDateTime date) {
		return date.toString("dd-MM-yyyy");
	}

	public static String formatDateNumbers(long millis) {
		return formatDateNumbers(millisCopenhagen(millis));
	}

	/** Time relative to now, e.g. "5 minutes ago" in the device's language. */
	public static String getRelativeTimespanString(long millis) {
		return DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
	}
}
