package com.ixderix.rf.stats.series;

import com.ixderix.rf.stats.base.ValueSource;
import com.ixderix.rf.stats.vals.CustomStatVal;
import com.ixderix.rf.stats.vals.issue.AggFieldSumStatVal;
import com.ixderix.rf.stats.vals.issue.FieldSumStatVal;
import com.ixderix.rf.stats.vals.issue.IssueCountStatVal;
import com.ixderix.rf.stats.vals.issue.RequestFeedbackAvgStatVal;
import com.ixderix.rf.stats.vals.worklog.WorklogAttrSumStatVal;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Objects;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Contains everything required to extract line points for each time
 * bin of a time series chart.
 * 
 * <p>The class also provides default <code>equals()</code> and 
 * <code>hashCode()</code> implementation, that only include the 
 * <code>key</code> value.  Those methods exist to allow 
 * <code>SeriesValue</code> instances to be 'unique' within containers,
 * such as <code>Set<SeriesValue></code>.
 * 
 * <p>Finally, to improve logging and debugging, a default <code>toString()</code>
 * is also provided.
 */
public abstract class SeriesValue extends ReflectionToString {
	/**
	 * The key alone defines identity in equals and hashCode. The axis type is not compared.
	 */
	private final SeriesValueKey key;
	private final AxisType axisType;

	/**
	 * Create the most basic possible instance of a SeriesValue, 
	 * using an issue count instance.
	 */
	public static StatValSeriesValue ofIssueCount(IssueCountStatVal statVal) {
		// Each factory accepts a single stat val kind, so only kinds with a matching
		// StatValSeriesValue constructor can become series values.
		return new StatValSeriesValue(statVal);
	}
	
	/**
	 * Create a wrapped stat val for the given fieldSumStatVal.
	 */
	public static StatValSeriesValue ofFieldSum(FieldSumStatVal statVal) {
		return new StatValSeriesValue(statVal);
	}
	
	/**
	 * Create a wrapped sigma stat val for the given stat val.
	 */
	public static StatValSeriesValue ofSigmaSum(AggFieldSumStatVal statVal) {
		return new StatValSeriesValue(statVal);
	}
	
	/**
	 * Create a wrapped stat val for the given worklog attribute sum stat val.
	 */
	public static StatValSeriesValue ofWorklogAttr(WorklogAttrSumStatVal statVal) {
		return new StatValSeriesValue(statVal);
	}
	
	/**
	 * Create a wrapped stat val for the given ratingAvg stat val.
	 */
	public static StatValSeriesValue ofRequestFeedbackRating(RequestFeedbackAvgStatVal statVal) {
		return new StatValSeriesValue(statVal);
	}
	
	/**
	 * Create a wrapped stat val for the given CustomStatVal instance.
	 */
	public static StatValSeriesValue ofCustomStatVal(CustomStatVal statVal) {
		return new StatValSeriesValue(statVal);
	}
	
	/**
	 * Create a generic form of <code>SeriesValue</code>.
	 */
	/*package*/ SeriesValue(SeriesValueKey key, AxisType axisType) {
		this.key = key;
		this.axisType = axisType;
	}
	
	/**
	 * Get the unique key for this <code>SeriesValue</code> which can also be used, should
	 * it be necessary, for reparsing this instance from a string.
	 */
	public final SeriesValueKey getKey() {
		return key;
	}
	
	/**
	 * Get the i18n display name for the wrapped value.
	 */
	public abstract Msg getDisplayName();
	
	/**
	 * Get the axis type that matters for charts displaying this series value.
	 */
	public AxisType getAxisType() {
		return axisType;
	}
	
	/**
	 * Return the <code>ValueSource</code> of the contained value.
	 * 
	 * <p>Implementations must provide this method.
	 */
	public abstract ValueSource getStatValSource();
	
	@Override
	public final boolean equals(@Nullable Object obj) {
		// The subclass is ignored: any two series values with equal keys are equal, and null never
		// is.
		if (obj instanceof SeriesValue) {
			SeriesValue other = (SeriesValue)obj;
			return this.key.equals(other.key);
		}
		return false;
	}
	
	@Override
	public final int hashCode() {
		// Mixing in the fixed class keeps the hash consistent with equals across subclasses. Both
		// methods are final so subclasses cannot break that contract.
		return Objects.hash(SeriesValue.class, key);
	}

}
