package com.ixderix.rf.stats.vals;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.NavigableField;
import com.ixderix.rf.plugin.DebugTimingInfo;
import com.ixderix.rf.plugin.RichPluginKey;
import com.ixderix.rf.plugin.rfsdd.ServiceDeskDashboards;
import com.ixderix.rf.plugin.rfttd.TimeTrackingDashboards;
import com.ixderix.rf.plugin.rfttd.attr.WorklogAttribute;
import com.ixderix.rf.stats.base.TotalType;
import com.ixderix.rf.stats.base.ValueSource;
import com.ixderix.rf.stats.base.ValueType;
import com.ixderix.rf.stats.vals.issue.AggFieldSumStatVal;
import com.ixderix.rf.stats.vals.issue.IssueCountStatVal;
import com.ixderix.rf.stats.vals.issue.RequestFeedbackAvgStatVal;
import com.ixderix.rf.stats.vals.sla.SlaType;
import com.ixderix.rf.stats.vals.sla.SlaValueKey;
import com.ixderix.rf.stats.vals.worklog.WorklogAttrSumStatVal;
import com.ixderix.rf.stats.vals.worklog.WorklogCountStatVal;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;

import java.util.stream.Stream;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Representation of a value the user has the option to choose from as a "grouping option" or
 * table/statistic value from a selected JIRA field.
 */
public final class StatValOpt extends ReflectionToString
{
	private final StatValKey key;
	private final Msg displayName;
	private final ValueSource source;
	private final ValueType valueType;
	private final TotalType totalType;
	private final boolean sigma;
	private final Msg sortName;
	private final @Nullable SlaType slaType;

	public StatValOpt(StatValKey key, Msg displayName, ValueSource source, ValueType type, TotalType totalType, boolean sigma, Msg sortName, @Nullable SlaType slaType)
	{
		this.key = key;
		this.displayName = displayName;
		this.source = source;
		this.valueType = type;
		this.totalType = totalType;
		this.sigma = sigma;
		this.sortName = sortName;
		this.slaType = slaType;
	}

	private static StatValOpt countVal(StatisticValue statVal)
	{
		// Count options are never sigma and never SLA, and they sort by their display name.
		return new StatValOpt(statVal.getKey(), statVal.getName(), statVal.getValueSource(), statVal.getValueType(), statVal.getTotalType(), false, statVal.getName(), null);
	}

	private static StatValOpt fieldVal(NavigableField field, ValueType valueType, boolean sigma, @Nullable SlaType slaType, @Nullable TotalType totalType)
	{
		Msg fieldName = Msg.fieldName(field);

		ValueSource source;
		StatValKey key;
		Msg displayName;
		TotalType _totalType;

		// Only sla() passes a non-null slaType, and it only accepts a CustomField, so this cast
		// holds for every caller here.
		if(null != slaType)
		{
			CustomField slaField = (CustomField) field;
			source = ValueSource.SLA_FIELD;
			key = StatValKey.sla(SlaValueKey.of(slaType, slaField));
			// The display name is derived from the field name, to show that this is
			// a derivative of the field in question:
			displayName = slaType.getStatValName(fieldName);
			// Only these three SLA value types have a total. Any other value type is a programming
			// error.
			_totalType = switch(slaType.getValueType())
			{
				case ENTITY_COUNT -> TotalType.TOTAL_COUNT;
				case SLA_PERCENTAGE -> TotalType.TOTAL_RATIO;
				case SLA_DURATION -> TotalType.ISSUE_AVG;
				default -> throw new AssertionError(slaType);
			};
		}
		else
		{
			source = ValueSource.ISSUE_FIELD;
			// A null totalType is treated as TOTAL_SUM. Plain fields support just sigma sum, sum
			// and average, and any other type throws.
			switch(Utils.defaultIfNull(totalType, TotalType.TOTAL_SUM))
			{
				case SIGMA_SUM:
					// The sigma key is built from the field itself rather than from an existing
					// FieldSumStatVal.
					key = StatValKey.sigmaSum(field);
					displayName = AggFieldSumStatVal.getStatValName(fieldName);
					_totalType = TotalType.SIGMA_SUM;
					break;
				case TOTAL_SUM:
					key = StatValKey.formula(FormulaKey.SUM, field);
					displayName = fieldName;
					_totalType = TotalType.TOTAL_SUM;
					break;
				case ISSUE_AVG:
					key = StatValKey.formula(FormulaKey.AVG, field);
					displayName = fieldName;
					_totalType = TotalType.ISSUE_AVG;
					break;
				case TOTAL_COUNT:
				case TOTAL_RATIO:
				case MIN_VALUE:
				case MAX_VALUE:
				default:
					throw new AssertionError(totalType);
			}
		}

		// The sort name is always the bare field name, so SLA and sigma variants sort beside the
		// field they derive from.
		return new StatValOpt(key, displayName, source, valueType, _totalType, sigma, fieldName, slaType);
	}

	public static StatValOpt count(IssueCountStatVal statVal)
	{
		return countVal(statVal);
	}

	public static StatValOpt count(WorklogCountStatVal statVal)
	{
		return countVal(statVal);
	}

	/**
	 * @return the field sum value for the specified field.
	 */
	public static StatValOpt sum(NavigableField field, ValueType valueType)
	{
		return fieldVal(field, valueType, false, null, TotalType.TOTAL_SUM);
	}

	/**
	 * @return the sigma (aggregate) version of the sum value for the specified field.
	 */
	public static StatValOpt sigma(NavigableField field, ValueType valueType)
	{
		return fieldVal(field, valueType, true, null, TotalType.SIGMA_SUM);
	}

	/**
	 * @return both of the options (plain sum and sigma sum) for the sum value for the specified field.
	 */
	public static Stream<? extends StatValOpt> sums(NavigableField field, ValueType valueType)
	{
		return Stream.of(sum(field, valueType), sigma(field, valueType));
	}

	/**
	 * @return an SLA value for the specified field.
	 */
	public static StatValOpt sla(CustomField field, SlaType slaType)
	{
		return fieldVal(field, slaType.getValueType(), false, slaType, null);
	}

	/**
	 * @return a work ratio value for the specified field.
	 */
	public static StatValOpt workRatio(NavigableField field)
	{
		// Every work ratio option shares the single WORK_RATIO key, whatever the field, so they
		// are not told apart by key.
		return new StatValOpt(StatValKey.WORK_RATIO, Msg.fieldName(field), ValueSource.ISSUE_FIELD, ValueType.WORK_RATIO, TotalType.TOTAL_RATIO, false, Msg.fieldName(field), null);
	}

	/**
	 * @return the sum value for the specified worklog attribute.
	 */
	public static StatValOpt sum(WorklogAttribute attr, ValueType valueType)
	{
		// Nested as qoti, time tracking plugin, worklogs feature, then the SUM formula key for the
		// attribute.
		StatValKey key = StatValKey.plugin(RichPluginKey.RF_TIME_TRACKING, TimeTrackingDashboards.WORKLOGS_FEATURE, StatValKey.formula(FormulaKey.SUM, attr));

		Msg attrName = attr.getWorklogAttrName();
		// The display name is derived from the attribute name, to show that this is
		// a derivative of the attribute in question:
		Msg displayName = WorklogAttrSumStatVal.getStatValName(attrName);
		return new StatValOpt(key, displayName, ValueSource.WORKLOG_ATTR, valueType, TotalType.TOTAL_SUM, false, attrName, null);
	}

	/**
	 * @return an average for the specified Request Feedback {@code field}.
	 */
	public static StatValOpt requestFeedback(NavigableField field, ValueType valueType)
	{
		// Nested as qoti, service desk plugin, request feedback feature, then AVG over the field.
		// TotalRowValue.basedOn unwraps exactly this nesting.
		StatValKey key = StatValKey.plugin(RichPluginKey.RF_SERVICE_DESK, ServiceDeskDashboards.REQUEST_FEEDBACK_FEATURE, StatValKey.formula(FormulaKey.AVG, field));

		Msg displayName = RequestFeedbackAvgStatVal.getStatValName();
		// The name does not depend on the field, so it also serves as the sort name.
		return new StatValOpt(key, displayName, ValueSource.ISSUE_FIELD, valueType, TotalType.ISSUE_AVG, false, displayName, null);
	}

	public static StatValOpt debug(DebugTimingInfo.DebugGroup group, Msg pluginName)
	{
		// Sorting by plugin name keeps the debug groups of one plugin together.
		return new StatValOpt(group.key, Msg.exact(group.label), ValueSource.DEBUG, ValueType.DEBUG_VAL, TotalType.ISSUE_AVG, false, pluginName, null);
	}

	public StatValKey getKey()
	{
		return key;
	}

	public Msg getDisplayName()
	{
		return displayName;
	}

	public ValueSource getValueSource()
	{
		return source;
	}

	public ValueType getValueType()
	{
		return valueType;
	}

	public TotalType getTotalType()
	{
		return totalType;
	}

	public boolean isSigma()
	{
		return sigma;
	}

	public Msg getSortName()
	{
		return sortName;
	}

	public @Nullable SlaType getSlaType()
	{
		return slaType;
	}
}
