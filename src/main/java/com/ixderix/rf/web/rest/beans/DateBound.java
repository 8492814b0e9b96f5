/*
 * Parses a trimmed, lowercased string into a bound that is either a relative duration such as "-1w
 * 2d" or a calendar date in dash or slash form, and writes it back as that same string. valueOf
 * tries the duration pattern first, then the strict dash format, then the strict slash format, and
 * keeps a LocalDate only for the two date types. nextDay moves a date bound forward one day and
 * keeps its separator style.
 */
package com.ixderix.rf.web.rest.beans;

import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.json.JsonExceptionWrapper;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonValue;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;

public final class DateBound
{
	private static final Logger log = Utils.getLogger(DateBound.class);

	public static enum BoundType
	{
		DATE_DASHES, DATE_SLASHES, DURATION
	}

	/**
	 * One duration piece is a whole or decimal number, possibly with no integer part, followed by
	 * a unit letter w, d, h or m; for example "1.5d" or ".5h".
	 */
	private static final String PIECE_REGEX = "(?:(?:\\d+(?:\\.\\d+)?|\\.\\d+)[wdhm])";
	/**
	 * An optional leading minus, then one or more pieces separated by whitespace, so "-2w 3d"
	 * matches the whole string but "2w-3d" does not.
	 */
	private static final String FULL_REGEX = "-?" + PIECE_REGEX + "(?:\\s+" + PIECE_REGEX + ")*";

	private static final Pattern DURATION_PATTERN = Pattern.compile(FULL_REGEX);

	/**
	 * STRICT resolving rejects dates such as 2021-02-30, and uuuu is used because strict mode
	 * cannot resolve yyyy without an era.
	 */
	private static final DateTimeFormatter DATE_FORMAT_DASHES = DateTimeFormatter
		.ofPattern("uuuu'-'MM'-'dd", Locale.ROOT).withResolverStyle(ResolverStyle.STRICT);

	private static final DateTimeFormatter DATE_FORMAT_SLASHES = DateTimeFormatter
		.ofPattern("uuuu'/'MM'/'dd", Locale.ROOT).withResolverStyle(ResolverStyle.STRICT);

	@JsonCreator
	@com.fasterxml.jackson.annotation.JsonCreator
	public static DateBound valueOf(final @Nullable String inputString) throws JsonExceptionWrapper.QotiJsonException
	{
		// Lowercasing lets input such as "2D" match the duration pattern; null, empty and
		// whitespace-only input all become null here.
		final @Nullable String trimmed = StringUtils.lowerCase(StringUtils.trimToNull(inputString));

		if(null == trimmed)
			throw new JsonExceptionWrapper.QotiJsonException("Blank string cannot be converted to DateBound.");

		@Nullable LocalDate dateValue;

		// Durations carry no LocalDate, so date stays null for this type.
		if(DURATION_PATTERN.matcher(trimmed).matches())
			return new DateBound(trimmed, BoundType.DURATION, null);

		try
		{
			dateValue = LocalDate.parse(trimmed, DATE_FORMAT_DASHES);
			return new DateBound(trimmed, BoundType.DATE_DASHES, dateValue);
		}
		catch(final DateTimeParseException e)
		{
			try
			{
				dateValue = LocalDate.parse(trimmed, DATE_FORMAT_SLASHES);
				return new DateBound(trimmed, BoundType.DATE_SLASHES, dateValue);
			}
			catch(final DateTimeParseException e1)
			{
				if(log.isWarnEnabled())
					log.warn("Exception parsing date bound '" + trimmed + "'", e1);

				// The message quotes the original input rather than the trimmed, lowercased text.
				throw new JsonExceptionWrapper.QotiJsonException("String '" + inputString + "' is not a valid DateBound.");
			}
		}
	}

	public final String stringValue;
	public final BoundType type;
	public final @Nullable LocalDate date;

	private DateBound(final String stringValue, final BoundType type, final @Nullable LocalDate date)
	{
		// Both asserts hold for the callers shown: valueOf passes trimmed text and nextDay passes
		// formatter output.
		assert StringUtils.isNotBlank(stringValue) : "'" + stringValue + "'";
		assert stringValue.trim().equals(stringValue) : "'" + stringValue + "'";

		this.stringValue = stringValue;
		this.type = type;
		this.date = date;
	}

	public boolean hasDate()
	{
		return type == BoundType.DATE_DASHES || type == BoundType.DATE_SLASHES;
	}

	public boolean hasDuration()
	{
		return type == BoundType.DURATION;
	}

	public DateBound nextDay()
	{
		final DateTimeFormatter format;

		switch(type)
		{
			case DATE_DASHES:
				format = DATE_FORMAT_DASHES;
				break;

			case DATE_SLASHES:
				format = DATE_FORMAT_SLASHES;
				break;

			case DURATION:
				throw new UnsupportedOperationException("Durations cannot be advanced");

			default:
				throw new AssertionError(this);
		}

		// Date types always carry a date from valueOf or from an earlier nextDay. Example:
		// "2021/12/31" gives 2022-01-01, formatted back as "2022/01/01".
		final LocalDate nextDate = Utils.nn(this.date).plusDays(1);

		return new DateBound(nextDate.format(format), type, nextDate);
	}

	/**
	 * Jackson 1 and Jackson 2 annotations together let either mapper write the bound as its plain
	 * string and read it back through valueOf.
	 */
	@JsonValue
	@com.fasterxml.jackson.annotation.JsonValue
	@Override public String toString()
	{
		return stringValue;
	}
}
