package com.ixderix.rf.stats.series;

import com.atlassian.jira.issue.fields.CustomField;
import com.ixderix.rf.stats.base.ValueSource;
import com.ixderix.rf.stats.date.SlaTermsDateMapper;
import com.ixderix.rf.stats.vals.StatValsHelper;
import com.ixderix.rf.stats.vals.sla.SlaFieldStatVal;
import com.ixderix.rf.stats.vals.sla.SlaType;
import com.ixderix.rf.util.i18n.Msg;

/**
 * Represent process for computing a value from an SLA field.
 */
public final class SlaFieldSeriesValue extends SeriesValue {

	private final SlaType slaType;
	private final StatValsHelper.SlaStatValFunc statValFunc;
	
	public SlaFieldSeriesValue(SlaType slaType, StatValsHelper.SlaStatValFunc statValFunc) {
		// Key and axis both come from the SLA type, so two instances for the same type are equal
		// whatever their statValFunc.
		super(SeriesValueKey.ofSlaType(slaType), getAxisForSlaType(slaType));
		
		this.slaType = slaType;
		this.statValFunc = statValFunc;
	}
	
	public SlaType getSlaType() {
		return slaType;
	}
	
	@Override
	public ValueSource getStatValSource() {
		// SLA values always report this source, regardless of the SLA type.
		return ValueSource.SLA_FIELD;
	}
	
	/**
	 * Get the i18n name of this SLA value.
	 */
	@Override
	public Msg getDisplayName() {
		return slaType.getDisplayName();
	}
	
	/**
	 * Build the SLA stat val for the SLA field of the given date mapper.
	 */
	public SlaFieldStatVal getStatVal(SlaTermsDateMapper slaDateMapper) {
		CustomField slaField = slaDateMapper.getSlaField();
		// The stat val is built on every call from the mapper's SLA field, so one series value can
		// serve different SLA fields.
		return statValFunc.apply(slaField);
	}
	
	private static AxisType getAxisForSlaType(SlaType slaType) {
		return slaType.getAxisType();
	}
}
