/*
 * Wraps one StatisticValue as a time series value. Each package-private constructor takes one
 * supported stat val kind, derives its axis through AxisType.forStatVal and hands both to the
 * private constructor, which builds the key from the stat val. The display name and source are
 * read from the wrapped value on each call.
 */
package com.ixderix.rf.stats.series;

import com.ixderix.rf.stats.base.ValueSource;
import com.ixderix.rf.stats.vals.CustomStatVal;
import com.ixderix.rf.stats.vals.StatisticValue;
import com.ixderix.rf.stats.vals.issue.AggFieldSumStatVal;
import com.ixderix.rf.stats.vals.issue.FieldSumStatVal;
import com.ixderix.rf.stats.vals.issue.IssueCountStatVal;
import com.ixderix.rf.stats.vals.issue.RequestFeedbackAvgStatVal;
import com.ixderix.rf.stats.vals.worklog.WorklogStatVal;
import com.ixderix.rf.util.i18n.Msg;

/**
 * Represent a value computed from an underlying <code>StatisticValue</code>.
 */
public final class StatValSeriesValue extends SeriesValue {

	private final StatisticValue statVal;
	
	private StatValSeriesValue(StatisticValue statVal, AxisType axisType) {
		// Equality and hashing in SeriesValue use only this key, so two wrappers are equal
		// whenever their keys are equal.
		super(SeriesValueKey.ofStatVal(statVal), axisType);
		
		this.statVal = statVal;
	}
	
	/*package*/ StatValSeriesValue(IssueCountStatVal statVal) {
		// AxisType.forStatVal throws AssertionError when the type and source map to no axis, so an
		// unsupported value fails here.
		this(statVal, AxisType.forStatVal(statVal));
	}
	
	/*package*/ StatValSeriesValue(FieldSumStatVal statVal) {
		this(statVal, AxisType.forStatVal(statVal));
	}
	
	/*package*/ StatValSeriesValue(AggFieldSumStatVal statVal) {
		this(statVal, AxisType.forStatVal(statVal));
	}
	
	/*package*/ StatValSeriesValue(CustomStatVal statVal) {
		this(statVal, AxisType.forStatVal(statVal));
	}

	/*package*/ StatValSeriesValue(WorklogStatVal statVal) {
		// This accepts any WorklogStatVal, which is wider than the WorklogAttrSumStatVal that
		// SeriesValue.ofWorklogAttr passes.
		this(statVal, AxisType.forStatVal(statVal));
	}
	
	/*package*/ StatValSeriesValue(RequestFeedbackAvgStatVal statVal) {
		this(statVal, AxisType.forStatVal(statVal));
	}
	
	@Override
	public Msg getDisplayName() {
		return statVal.getName();
	}

	@Override
	public ValueSource getStatValSource() {
		return statVal.getValueSource();
	}
	
	/**
	 * Get the wrapped StatisticValue instance.
	 */
	public StatisticValue getStatVal() {
		return statVal;
	}
}
