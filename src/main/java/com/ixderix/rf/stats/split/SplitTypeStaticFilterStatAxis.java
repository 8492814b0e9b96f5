/*
 * Stat axis for a static-filter split, with exactly one clause item (the split type's matching
 * slice), no none item and no overlap. getSplitClause maps the total item to an empty filter
 * clause and the matching item to the filter's quick-filter clause.
 */
package com.ixderix.rf.stats.split;

import com.ixderix.rf.config.filters.quick.StaticFilter;
import com.ixderix.rf.query.QuickFilterClause;
import com.ixderix.rf.stats.axis.ClausesStatAxis;
import com.ixderix.rf.stats.axis.SplitTypeStatAxis;
import com.ixderix.rf.stats.axis.item.AxisItem;
import com.ixderix.rf.stats.axis.item.ValueItem;
import com.ixderix.rf.stats.type.SimpleStatType;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public final class SplitTypeStaticFilterStatAxis
extends ReflectionToString
implements ClausesStatAxis<Slice, AxisItem<Slice>>, SplitTypeStatAxis {

	private final StaticFilter staticFilter;
	private final SplitTypeStaticFilter splitType;

	public SplitTypeStaticFilterStatAxis(
			final SplitTypeStaticFilter splitType) {

		this.splitType = splitType;
		this.staticFilter = splitType.staticFilter;

		// Checked only with assertions enabled: the filter needs a non-blank label and a non-empty
		// split clause.
		assert StringUtils.isNotBlank(staticFilter.getLabel()) : staticFilter;
		assert staticFilter.getSplitClause().isNotEmpty() : staticFilter;
	}

	@Override
	public Msg getAxisName() {

		return Msg.exact(staticFilter.getLabel());
	}

	@Override
	public SimpleStatType<Slice> getStatType() {

		throw new UnsupportedOperationException(toString());
	}

	@Override
	public SplitTypeStaticFilter getSplitType() {

		return splitType;
	}

	@Override
	public boolean hasWorklogClauses() {

		return staticFilter.getSplitClause().hasWorklogClauses();
	}

	@Override
	public List<AxisItem<Slice>> getOrderedClauseItems() {

		return Collections.singletonList(AxisItem.optionValue(
				splitType.matchingSlice));
	}

	@Override
	public Optional<AxisItem<Slice>> optNoneItem() {

		return Optional.empty();
	}

	@Override
	public QuickFilterClause getSplitClause(final AxisItem<Slice> axisItem) {

		// The total item adds no restriction, so it gets the empty filter clause.
		if (AxisItem.<Slice>total().equals(axisItem)) {

			return QuickFilterClause.EMPTY_FILTER_CLAUSE;
		}

		assert axisItem instanceof ValueItem : axisItem;

		ValueItem<Slice> v = (ValueItem<Slice>) axisItem;
		Slice slice = v.getValue();

		// Only the shared matching slice is expected; the check is an assertion, so without
		// assertions any value item gets the filter clause.
		assert slice == splitType.matchingSlice : slice;

		return QuickFilterClause.forStaticFilter(staticFilter);
	}

	@Override
	public boolean canHaveOverlap() {

		// With a single slice, no issue can be counted twice.
		return false;
	}
}
