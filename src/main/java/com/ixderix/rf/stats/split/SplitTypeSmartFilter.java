/*
 * Splits statistics by the clauses of one smart filter. The filter's name serves as the display
 * name, the legend label and part of the axis name. The filter is kept in a protected field that
 * the stat axis built by makeStatAxis reads directly.
 */
package com.ixderix.rf.stats.split;

import com.ixderix.rf.config.filters.quick.SmartFilter;
import com.ixderix.rf.stats.vals.StatisticValue;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNullByDefault;

public final class SplitTypeSmartFilter extends SplitType {

	protected final SmartFilter smartFilter;

	public SplitTypeSmartFilter(final SmartFilter smartFilter){
		super(SplitTypeKey.smartFilter(smartFilter), true);

		// These checks run only with assertions enabled; they require labels, colours and at least
		// one valid clause, which SmartClauseSlice relies on when it applies Utils.nn to a
		// clause's label and colour.
		assert smartFilter.getTagTypes().hasLabels() : smartFilter;
		assert smartFilter.getTagTypes().hasColors() : smartFilter;
		assert !smartFilter.getValidFilterClauses().isEmpty() : smartFilter;

		this.smartFilter = smartFilter;
	}

	@Override
	public Msg getDisplayName() {

		return Msg.exact(smartFilter.getName());
	}

	@Override
	@NonNullByDefault(DefaultLocation.RETURN_TYPE)
	public Optional<Msg> getLegendLabel() {

		return Optional.of(Msg.exact(smartFilter.getName()));
	}

	@Override
	public Msg getAxisName(StatisticValue statVal) {
		return Msg.text("com.ixderix.qrf.axis.split.label",
				statVal.getName(), smartFilter.getName());
	}

	@Override
	public List<Slice> getEmptySlices() {
		// Nothing is pre-seeded as empty, matching the clause slices, which are not kept when
		// empty.
		return Collections.emptyList();
	}

	@Override
	public SplitTypeSmartFilterStatAxis makeStatAxis() {
		return new SplitTypeSmartFilterStatAxis(this);
	}
}
