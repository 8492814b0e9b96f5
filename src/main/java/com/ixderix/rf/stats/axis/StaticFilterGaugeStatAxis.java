/*
 * Turns one static filter into a gauge axis with a value item and a total item. The value item
 * filters by the static filter's clause, while the total item applies the empty filter clause, so
 * the value side is narrowed by the filter and the total side is not.
 */
package com.ixderix.rf.stats.axis;

import com.ixderix.rf.config.filters.quick.StaticFilter;
import com.ixderix.rf.query.QuickFilterClause;
import com.ixderix.rf.stats.axis.item.AxisItem;
import com.ixderix.rf.stats.axis.item.GaugeItem;
import com.ixderix.rf.stats.gauge.StaticFilterGaugeType;
import com.ixderix.rf.stats.type.SimpleStatType;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNullByDefault;

public final class StaticFilterGaugeStatAxis
		extends ReflectionToString
		implements ClausesStatAxis< Boolean, GaugeItem >, GaugeStatAxis {
	
	private final StaticFilter staticFilter;
	private final StaticFilterGaugeType gaugeType;
	
	/**
	 * Asserts, when assertions are enabled, that the filter has a non-blank label, which becomes
	 * the axis name, and a non-empty split clause.
	 */
	public StaticFilterGaugeStatAxis( StaticFilterGaugeType gaugeType ) {
		this.staticFilter = gaugeType.getStaticFilter();
		this.gaugeType = gaugeType;
		assert StringUtils.isNotBlank( staticFilter.getLabel() ) : staticFilter;
		assert staticFilter.getSplitClause().isNotEmpty() : staticFilter;
	}
	
	@Override
	public Msg getAxisName() {
		return Msg.exact( staticFilter.getLabel() );
	}
	
	/**
	 * This axis has no stat type, so this always throws; the inherited getStatTypeSource default
	 * calls it and throws as well.
	 */
	@Override
	public SimpleStatType< Boolean > getStatType() {
		throw new UnsupportedOperationException( toString() );
	}
	
	@Override
	public StaticFilterGaugeType getGaugeType() {
		return gaugeType;
	}
	
	@Override
	public boolean hasWorklogClauses() {
		return staticFilter.getSplitClause().hasWorklogClauses();
	}
	
	/**
	 * Only the value item is listed; the total item is reached through getGaugeTotalItem.
	 */
	@Override
	public List< GaugeItem > getOrderedClauseItems() {
		return Collections.singletonList( AxisItem.gaugeValue( gaugeType ) );
	}
	
	@Override
	public Optional< GaugeItem > optNoneItem() {
		return Optional.empty();
	}
	
	/**
	 * The item must belong to this gauge type; the check is only an assertion.
	 */
	@Override
	public QuickFilterClause getSplitClause( final GaugeItem axisItem ) {
		assert gaugeType.equals( axisItem.getGaugeType() );
		if( axisItem.isGaugeTotal() ) {
			return QuickFilterClause.EMPTY_FILTER_CLAUSE;
		} else {
			return QuickFilterClause.forStaticFilter( staticFilter );
		}
	}
	
	
	@NonNullByDefault( DefaultLocation.RETURN_TYPE )
	@Override
	public AxisItem< Boolean > getGaugeValueItem() {
		return AxisItem.gaugeValue( gaugeType );
	}
	
	@NonNullByDefault( DefaultLocation.RETURN_TYPE )
	@Override
	public AxisItem< Boolean > getGaugeTotalItem() {
		return AxisItem.total();
	}
}
