package com.ixderix.rf.stats.vals.sla;

import com.ixderix.rf.stats.base.ValueType;
import com.ixderix.rf.stats.series.AxisType;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Arrays;
import java.util.Optional;

/**
 * Service Level Agreement (SLA) summarised tally types.
 */
public enum SlaType
{
	// Counts
	/** count:done */
	COUNT_DONE("count:done", ValueType.ENTITY_COUNT, AxisType.ISSUE_COUNT),

	/** count:met */
	COUNT_MET("count:met", ValueType.ENTITY_COUNT, AxisType.ISSUE_COUNT),

	/** count:breached */
	COUNT_BREACHED("count:breached", ValueType.ENTITY_COUNT, AxisType.ISSUE_COUNT),

	// Percentages
	/** percent:met */
	PERCENT_MET("percent:met", ValueType.SLA_PERCENTAGE, AxisType.PERCENTAGE),

	/** percent:breached */
	PERCENT_BREACHED("percent:breached", ValueType.SLA_PERCENTAGE, AxisType.PERCENTAGE),

	// Duration
	/** average duration */
	AVERAGE("average", ValueType.SLA_DURATION, AxisType.SLA_AVERAGE),

	/** duration:sum */
	DURATION_SUM("duration:sum", ValueType.SLA_DURATION, AxisType.SLA_AVERAGE);

	private static final String LABEL_PREFIX = "com.ixderix.qrf.admin.rf.time-series.value.sla";
	private static final String STAT_NAME_PREFIX = "com.ixderix.qrf.gadget.pref.stat.vals.sla";

	private final String slaTypeKey;
	private final ValueType valueType;
	private final Msg displayName;
	private final String statValNameKey;
	private final AxisType axisType;

	SlaType(String keyString, ValueType valueType, AxisType axisType)
	{
		this.slaTypeKey = keyString;
		this.valueType = valueType;
		this.axisType = axisType;

		// Only "average" gets the extra ".duration." infix: "average" becomes ".duration.average",
		// while "count:done" becomes ".count.done".
		String keyInfix = ("average".equals(keyString)) //
				? ".duration." // .sla.duration.average
				: ".";// .sla.count.done .sla.count.met

		// Colons become dots so each part maps to a message key segment, e.g. "duration:sum" gives
		// LABEL_PREFIX + ".duration.sum".
		String keySuffix = keyInfix + keyString.replaceAll(":", ".");
		this.displayName = Msg.of(LABEL_PREFIX + keySuffix);
		this.statValNameKey = STAT_NAME_PREFIX + keySuffix;
	}

	/**
	 * @return the key string, used as direct prefix in a SlaValueKey
	 */
	public String keyString()
	{
		return slaTypeKey;
	}

	public ValueType getValueType()
	{
		return valueType;
	}

	public AxisType getAxisType()
	{
		return axisType;
	}

	public Msg getDisplayName()
	{
		return displayName;
	}

	/**
	 * @param slaFieldName field holding the SLA date
	 * @return StatValName for the SlaType and field
	 */
	public Msg getStatValName(Msg slaFieldName)
	{
		return Msg.text(statValNameKey, slaFieldName);
	}

	/**
	 * Finds the corresponding SlaType based on the SlaType.keyString()
	 *
	 * @param slaTypeKey
	 *            in the form "count:done", "duration:sum"
	 * @return a SlaType
	 */
	public static final Optional<SlaType> ofSlaTypeKey(String slaTypeKey)
	{
		// Each constant has a distinct key, so at most one matches. An unknown key, or a
		// SlaValueKey prefix that is not a type, gives an empty result.
		return Arrays.stream(values()).filter(t -> t.slaTypeKey.equals(slaTypeKey)).findAny();
	}
}
