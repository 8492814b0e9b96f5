/*
 * Splits statistics by the labelled clauses of a smart filter, turning each valid filter clause
 * into an axis item in the filter's own order, plus an optional none item chosen at construction.
 * The split clause for an item is read back from the item itself rather than looked up in the
 * filter.
 */
package com.ixderix.rf.stats.axis;

import com.ixderix.rf.config.filters.quick.SmartFilter;
import com.ixderix.rf.config.filters.quick.SmartFilterClause;
import com.ixderix.rf.query.QuickFilterClause;
import com.ixderix.rf.query.split.SplitClauseUnion;
import com.ixderix.rf.stats.axis.item.AxisItem;
import com.ixderix.rf.stats.axis.item.SmartClauseItem;
import com.ixderix.rf.stats.type.SmartStatType;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;

import java.util.List;
import java.util.Optional;

public final class SmartFilterStatAxis
		extends ReflectionToString
		implements ClausesStatAxis< SmartFilterClause, AxisItem< SmartFilterClause > > {
	
	private final SmartStatType statType;
	private final boolean includeNoneItem;
	
	/**
	 * The assertions run only when assertions are enabled; they require the filter to have labels
	 * and at least one valid clause, and they report this axis on failure.
	 */
	public SmartFilterStatAxis( final SmartStatType statType, final boolean includeNoneItem ) {
		this.statType = statType;
		this.includeNoneItem = includeNoneItem;
		final SmartFilter smartFilter = statType.getSmartFilter();
		assert smartFilter.getTagTypes().hasLabels() : this;
		assert !smartFilter.getValidFilterClauses().isEmpty() : this;
	}
	
	@Override
	public SmartStatType getStatType() {
		return statType;
	}
	
	@Override
	public Msg getAxisName() {
		return statType.getDisplayName();
	}
	
	public List< SmartFilterClause > getOrderedLabeledClauses() {
		return statType.getSmartFilter().getValidFilterClauses();
	}
	
	/**
	 * True when the split union of any valid clause holds worklog clauses.
	 */
	@Override
	public boolean hasWorklogClauses() {
		return statType.getSmartFilter().getValidFilterClauses()
				.stream()
				.map( SmartFilterClause::getSplitClause )
				.anyMatch( SplitClauseUnion::hasWorklogClauses );
	}
	
	@Override
	public boolean hasColors() {
		return statType.getSmartFilter().getTagTypes().hasColors();
	}
	
	/**
	 * Builds a new immutable list on each call.
	 */
	@Override
	public List< AxisItem< SmartFilterClause > > getOrderedClauseItems() {
		return getOrderedLabeledClauses()
				.stream()
				.map( AxisItem::smartClause )
				.collect( Utils.toImmutableList() );
	}
	
	@Override
	public Optional< AxisItem< SmartFilterClause > > optNoneItem() {
		if( includeNoneItem ) {
			return Optional.of( AxisItem.noSmartClause() );
		} else {
			return Optional.empty();
		}
	}
	
	/**
	 * Only a SmartClauseItem is accepted: any other item fails the assertion or, with assertions
	 * off, the cast.
	 */
	@Override
	public QuickFilterClause getSplitClause( final AxisItem< SmartFilterClause > axisItem ) {
		assert axisItem instanceof SmartClauseItem : axisItem;
		return ( ( SmartClauseItem ) axisItem ).getFilterClause();
	}
}
