/*
 * Splits statistics by status category, with a constant message for the display name, the axis
 * name and the legend. It holds the StatusManager and TermReadersHelper that its stat axis needs.
 * It supplies no pre-seeded empty slices.
 */
package com.ixderix.rf.stats.split;

import com.atlassian.jira.config.StatusManager;
import com.ixderix.rf.collect.common.TermReadersHelper;
import com.ixderix.rf.stats.vals.StatisticValue;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNullByDefault;

public final class SplitTypeStatusCategory extends SplitType {

	private static final Msg NAME = Msg.of(
		"com.ixderix.qrf.gadget.pref.split-type.status-category.label");

	/**
	 * Read by the axis: readersHelper builds the status term reader, and statusManager is passed
	 * to the terms mapper.
	 */
	protected final StatusManager statusManager;
	protected final TermReadersHelper readersHelper;

	public SplitTypeStatusCategory(final StatusManager statusManager,
			final TermReadersHelper readersHelper) {

		super(SplitTypeKey.STATUS_CATEGORY, false);

		this.statusManager = statusManager;
		this.readersHelper = readersHelper;
	}

	@Override
	public Msg getDisplayName() {

		return NAME;
	}

	@Override
	public Msg getAxisName(final StatisticValue statVal) {

		return Msg.text("com.ixderix.qrf.axis.split.label", statVal.getName(), NAME);
	}

	@Override
	@NonNullByDefault(DefaultLocation.RETURN_TYPE)
	public Optional<Msg> getLegendLabel() {

		return Optional.of(NAME);
	}

	@Override
	public List<Slice> getEmptySlices() {

		return Collections.emptyList();
	}

	@Override
	public SplitTypeStatusCategoryStatAxis makeStatAxis() {

		return new SplitTypeStatusCategoryStatAxis(this);
	}
}
