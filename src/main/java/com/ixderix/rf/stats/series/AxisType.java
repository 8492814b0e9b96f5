package com.ixderix.rf.stats.series;

import com.ixderix.rf.stats.base.BaseValue;
import com.ixderix.rf.stats.base.ValueSource;
import com.ixderix.rf.stats.base.ValueType;
import com.ixderix.rf.stats.vals.StatValOpt;
import com.ixderix.rf.stats.vals.StatisticValue;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Optional;

import org.codehaus.jackson.annotate.JsonValue;
import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Tells us the unit or domain of a statistical value.
 * 
 * <p>Some statistical values - since they cannot be compared esily due to
 * different scales or units - need their own axis on the various kinds of 
 * charts.  This is especially true for time series line charts, where the
 * y or value axis is numeric and fixed.
 * 
 * <p>Each AxisType has an axisLabel which may used as the name for 
 * chart axis.
 */
public enum AxisType {
	DURATION("duration"),
	ISSUE_COUNT("issue-count"), NUMERIC("numeric"), PERCENTAGE("percentage"), SLA_AVERAGE("sla-average"),
	TIME_TRACKING("time-tracking"), WORKLOG_COUNT("worklog-count");
	
	/**
	 * The full message key is this prefix plus the constant's key, so changing a key changes both
	 * its JSON form and its label lookup.
	 */
	private static final String AXIS_LABEL_PREFIX = "com.ixderix.qrf.time-series-chart.value.axis.label.";
	
	private final String key;
	private final Msg axisLabel;
		
	AxisType(String key) {
		this.key = key;
		this.axisLabel = Msg.of(AXIS_LABEL_PREFIX + key);
	}
	
	/**
	 * Get the key value that identifies this AxisType.
	 */
	@com.fasterxml.jackson.annotation.JsonValue
	@JsonValue
	public String getKey() {
		// Both Jackson annotations serialize the constant as this key, so stored configurations
		// depend on these strings staying stable.
		return key;
	}
	
	/**
	 * An i18n message that provides a user-readable label to be used for 
	 * an axis that is based on this kind of statistic values.
	 */
	public Msg getAxisLabel() {
		return axisLabel;
	}
	
	/**
	 * Get the AxisType for the given key value string, if possible.
	 */
	@NonNullByDefault({DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE})
	public static Optional<AxisType> forKey(String key) {
		// Exact, case-sensitive match. An unknown key gives an empty result, never an exception.
		for (AxisType type : AxisType.values()) {
			if (type.getKey().equals(key)) {
				return Optional.of(type);
			}
		}
		return Optional.empty();
	}
	
	/**
	 * @throws AssertionError which when thrown indicates a coding error, not
	 * an end user error.  This error will be thrown by the code if the 
	 * statVal's axis type isn't known through this AxisType enum, it'll be
	 * easiest to spot the problem during development. 
	 */
	public static AxisType forStatValOpt(StatValOpt statVal) {
		return forValueType(statVal.getValueType(),  statVal.getValueSource(), statVal);
	}

	public static AxisType forBaseValue(BaseValue baseValue) {
		return forValueType(baseValue.getValueType(), baseValue.getValueSource(), baseValue);
	}
	
	public static AxisType forStatVal(StatisticValue statVal) {
		return forValueType(statVal.getValueType(), statVal.getValueSource(), statVal);
	}
	
	/**
	 * @param errorSrc only used to provide additional info in the error
	 * thrown when the value type and source have no matching axis type
	 */
	public static AxisType forValueType(ValueType valType, ValueSource valSource, Object errorSrc) throws AssertionError {
		// A count is split by its entity source. Any other count source, or any value type not
		// listed, is an AssertionError carrying errorSrc.
		switch (valType) {
		case ENTITY_COUNT: {
			switch (valSource) {
			case ISSUE_ENTITY:
				return ISSUE_COUNT;
			case WORKLOG_ENTITY:
				return WORKLOG_COUNT;
			default:
				throw new AssertionError(errorSrc);
			}
		}
		case NUMERIC_VAL:
		case REQUEST_FEEDBACK: {
			return NUMERIC;
		}
		case TIME_TRACKING: {
			return TIME_TRACKING;
		}
		case SLA_PERCENTAGE: {
			return PERCENTAGE;
		}
		case SLA_DURATION: {
			// SLA durations get their own axis rather than sharing DURATION.
			return SLA_AVERAGE;
		}
		// Work ratio shares the PERCENTAGE axis with SLA percentages, so both can plot on one
		// chart axis.
		case WORK_RATIO: {
			return PERCENTAGE;
		}
		case TIME_DURATION: 
			return DURATION;
		default:
			throw new AssertionError(errorSrc);
		}
	}
}
