package com.ixderix.rf.stats.series;

import com.ixderix.rf.stats.base.ValueSource;
import com.ixderix.rf.stats.vals.StatValOpt;
import com.ixderix.rf.stats.vals.sla.SlaType;
import com.ixderix.rf.util.i18n.Msg;

import org.eclipse.jdt.annotation.Nullable;

/**
 * An immutable description of a statistic value available for use in time series.
 * 
 * <p>This is particularly useful since we would like to provide the end user with
 * some information about a statistical value <em>before</em> we request chart
 * configuration details.  For example, this allows us to distinguish between sigma
 * and other types of values.
 */
public final class SeriesValOpt {
	private final SeriesValueKey key;
	private final Msg displayName;
	private final ValueSource source;
	private final AxisType type;
	private final boolean sigma;
	private final @Nullable SlaType slaType;
	
	/**
	 * Instances come from the two factories below. slaType is non-null only for SLA options.
	 */
	protected SeriesValOpt(SeriesValueKey key, Msg displayName, ValueSource source, AxisType type, boolean sigma, 
			@Nullable SlaType slaType) {
		this.key = key;
		this.displayName = displayName;
		this.source = source;
		this.type = type;
		this.sigma = sigma;
		this.slaType = slaType;
	}
	
	/**
	 * Create an instance that wraps the given stat val opt.
	 */
	public static SeriesValOpt statVal(StatValOpt statVal) {
		// forStatValOpt throws AssertionError for value types that have no axis. Only pass stat
		// vals already limited to supported types, as streamStatValOpts does.
		return new SeriesValOpt(SeriesValueKey.ofStatVal(statVal.getKey()), statVal.getDisplayName(), 
				statVal.getValueSource(), AxisType.forStatValOpt(statVal), statVal.isSigma(), 
				null);
	}
	
	/**
	 * Create an instance that wraps the given SLA value type.
	 */
	public static SeriesValOpt slaType(SlaType slaType) {
		// SLA options always use the SLA_FIELD source and are never sigma. Their axis comes from
		// the SLA type itself, not from the AxisType mapping.
		return new SeriesValOpt(SeriesValueKey.ofSlaType(slaType), slaType.getDisplayName(),
				ValueSource.SLA_FIELD,
				slaType.getAxisType(), false,
				slaType);
	}

	/**
	 * Get the unique key used for finding this instance in ordinary Map structures.
	 */
	public SeriesValueKey getKey() {
		return key;
	}
	
	/**
	 * Get the i18n message providing the name of the wrapped stat val opt.
	 */
	public Msg getDisplayName() {
		return displayName;
	}
	
	/**
	 * Get the inner source of the wrapped stat val opt.
	 */
	public ValueSource getStatValSource() {
		return source;
	}
	
	/**
	 * Get the axis type that matters for charts showing series of this instance.
	 */
	public AxisType getAxisType() {
		return type;
	}
	
	/**
	 * Whether the wrapped value is a sigma value.
	 */
	public boolean isSigma() {
		return sigma;
	}
	
	/**
	 * Get the SLA value type is this instance represents that, {@code null} 
	 * otherwise.
	 */
	public @Nullable SlaType getSlaType() {
		return slaType;
	}
}
