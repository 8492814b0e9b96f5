package com.ixderix.rf.collect.export;

import com.ixderix.rf.util.Utils;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * Static helpers for writing SpreadsheetML (XLSX) sheet XML: cell references, text escaping and
 * serial dates.
 */
public final class ExcelUtils {

	/** Day 0 of Excel's 1900 date system, so that 1900-03-01 is day 61. */
	private static final LocalDate EXCEL_EPOCH = LocalDate.of(1899, 12, 30);

	private ExcelUtils() {}

	/**
	 * Converts a one-based column number into its letters (bijective base 26), for example 1 gives
	 * "A", 26 "Z", 27 "AA" and 703 "AAA".
	 */
	public static String convertColNumToRefString(int colNum) {
		assert colNum > 0 : colNum;
		final StringBuilder sb = new StringBuilder(3);
		for (int n = colNum; n > 0; n = (n - 1) / 26) {
			sb.append((char) ('A' + (n - 1) % 26));
		}
		return sb.reverse().toString();
	}

	/**
	 * Escapes text for an inline string of the sheet XML. Control characters, which XML 1.0 cannot
	 * hold even as references, become Excel's "_xHHHH_" escapes (so does an underscore that would
	 * otherwise read as one); the XML-special characters become entities.
	 */
	public static String escapeExcelXml11(String text) {
		StringBuilder sb = null;
		for (int i = 0; i < text.length(); ++i) {
			final char c = text.charAt(i);
			final boolean control = c < 0x20 && c != '\t' && c != '\n' && c != '\r';
			final boolean escapeLike = c == '_' && text.startsWith("_x", i) && i + 7 <= text.length()
					&& text.charAt(i + 6) == '_' && text.substring(i + 2, i + 6).matches("[0-9A-Fa-f]{4}");
			if (control || escapeLike) {
				if (null == sb) {
					sb = new StringBuilder(text.length() + 16).append(text, 0, i);
				}
				sb.append(String.format("_x%04X_", (int) c));
			} else if (null != sb) {
				sb.append(c);
			}
		}
		return Utils.escapeXml10(null == sb ? text : sb.toString());
	}

	/**
	 * Converts a date to Excel's serial date in the JVM's time zone: whole days since 1899-12-30,
	 * plus the time of day as a fraction. Dates before 1900 give -1, which callers take as "not
	 * representable". Serials before 1900-03-01 are one less, as Excel counts a 29 February 1900.
	 */
	public static double getExcelDate(Date date) {
		final LocalDateTime dateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()),
				ZoneId.systemDefault());
		if (dateTime.getYear() < 1900) {
			return -1;
		}
		final double days = ChronoUnit.DAYS.between(EXCEL_EPOCH, dateTime.toLocalDate())
				+ dateTime.toLocalTime().toNanoOfDay() / 86_400_000_000_000.0;
		return days < 61 ? days - 1 : days;
	}
}
