/*
 * Builds the axis for a smart-filter split. Each valid clause of the filter becomes one
 * SmartClauseSlice item, in the filter's order, and a shared NoClauseSlice serves as the none
 * item. getSplitClause turns a value item back into a query clause by casting the slice's split
 * clause to QuickFilterClause. Overlap is reported because one issue can match several clauses.
 */
package com.ixderix.rf.stats.split;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.clause.Clause;
import com.ixderix.rf.config.filters.quick.SmartFilter;
import com.ixderix.rf.config.filters.quick.SmartFilterClause;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.query.QuickFilterClause;
import com.ixderix.rf.query.split.SplitClauseUnion;
import com.ixderix.rf.stats.axis.ClausesStatAxis;
import com.ixderix.rf.stats.axis.SplitTypeStatAxis;
import com.ixderix.rf.stats.axis.item.AxisItem;
import com.ixderix.rf.stats.axis.item.ValueItem;
import com.ixderix.rf.stats.type.SimpleStatType;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;

import java.util.List;
import java.util.Optional;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

@NonNullByDefault({DefaultLocation.FIELD, DefaultLocation.PARAMETER,
	DefaultLocation.RETURN_TYPE})
public final class SplitTypeSmartFilterStatAxis
extends ReflectionToString
implements ClausesStatAxis<Slice, AxisItem<Slice>>, SplitTypeStatAxis {

	// One slice per smart clause; equality by clause id lets the fresh instances made on each
	// getOrderedClauseItems call compare equal.
	public static final class SmartClauseSlice extends Slice {

		private final SmartFilterClause smartClause;

		public SmartClauseSlice(final SmartFilterClause smartClause) {

			super(Msg.exact(Utils.nn(smartClause.getLabel())),
				Utils.nn(smartClause.getCssColor()));
			this.smartClause = smartClause;
		}

		@Override
		public Optional<Msg> getHover(final JqlHelper jql,
			final @Nullable ApplicationUser user) {

			// The hover shows the clause's sanitized JQL for the given user; when that is empty, a
			// fixed message is shown instead.
			return Optional.of(Utils.ifEmptyGet(jql.optSanitizedClauseJql(
					smartClause.optJqlClause(), user).map(Msg::exact),
				() -> Msg.of(
					"com.ixderix.qrf.axis.split.smart-clause.empty-jql.hover")));
		}

		@Override
		public Optional<SplitClauseUnion> optSplitClauses() {

			return Optional.of(smartClause.getSplitClause());
		}

		@Override
		public @Nullable Clause clauses() {

			return smartClause.optJqlClause().orElse(null);
		}

		/**
		 * Clause slices with no issues are dropped from the result.
		 */
		@Override
		public boolean keepEmptySlice() {

			return false;
		}

		@Override
		public boolean equals(final @Nullable Object obj) {

			if (this == obj) {

				return true;
			} else if (obj instanceof SmartClauseSlice) {

				SmartClauseSlice other = (SmartClauseSlice) obj;
				return smartClause.getId().equals(other.smartClause.getId());
			}

			return false;
		}

		@Override
		public int hashCode() {

			// Derived from the clause id, so equal ids give equal hashes; for id 2 this is 1301387
			// * 2 + 1301701 = 3904475, and large values simply wrap.
			return 1301387 * smartClause.getId().intValue() + 1301701;
		}
	}

	public static final class NoClauseSlice extends Slice {

		/**
		 * A single shared instance, so identity equality and a constant hash are consistent.
		 */
		public static final NoClauseSlice SINGLETON = new NoClauseSlice();

		private NoClauseSlice() {

			super(Msg.of("com.ixderix.qrf.axis.split.none.label"), "#6B778C");
		}

		@Override
		public Optional<Msg> getHover(final JqlHelper jql,
			final @Nullable ApplicationUser user) {

			return Optional.of(Msg.of(
					"com.ixderix.qrf.axis.split.none.smart-clause.hover"));
		}

		@Override
		public Optional<SplitClauseUnion> optSplitClauses() {

			return Optional.empty();
		}

		@Override
		public @Nullable Clause clauses() {

			return null;
		}

		@Override
		public @Nullable String getClassName() {

			return "qrf-smart-clause-none";
		}

		@Override
		public boolean keepEmptySlice() {

			return false;
		}

		@Override
		public boolean equals(final @Nullable Object obj) {

			return this == obj;
		}

		@Override
		public int hashCode() {

			return 1302349;
		}
	}

	private final SplitTypeSmartFilter splitType;
	private final SmartFilter smartFilter;

	public SplitTypeSmartFilterStatAxis(final SplitTypeSmartFilter splitType) {

		this.splitType = splitType;
		smartFilter = splitType.smartFilter;
	}

	@Override
	public Msg getAxisName() {

		return Msg.exact(smartFilter.getName());
	}

	@Override
	public SimpleStatType<Slice> getStatType() {

		// This axis is used through its clause items, not a stat type; calling this always throws.
		throw new UnsupportedOperationException(toString());
	}

	@Override
	public SplitTypeSmartFilter getSplitType() {

		return splitType;
	}

	@Override
	public boolean hasWorklogClauses() {

		// True when the split clause of any valid filter clause has worklog clauses.
		return smartFilter.getValidFilterClauses().stream()
			.map(SmartFilterClause::getSplitClause)
			.anyMatch(SplitClauseUnion::hasWorklogClauses);
	}

	@Override
	public List<AxisItem<Slice>> getOrderedClauseItems() {

		// New slice objects are built on every call; they still match earlier ones through
		// id-based equality.
		return smartFilter.getValidFilterClauses().stream()
			.map(this::smartClauseSlice)
			.map(AxisItem::<Slice>optionValue)
			.collect(Utils.toImmutableList());
	}

	private SmartClauseSlice smartClauseSlice(
			final SmartFilterClause smartClause) {
		return new SmartClauseSlice(smartClause);
	}

	@Override
	public Optional<AxisItem<Slice>> optNoneItem() {

		return Optional.of(AxisItem.optionValue(NoClauseSlice.SINGLETON));
	}

	@Override
	public QuickFilterClause getSplitClause(final AxisItem<Slice> axisItem) {

		// Only value items are accepted; any other item raises AssertionError. The none item's
		// slice has no split clause, so get() throws for it, and the cast requires the smart
		// clause's split clause to be a QuickFilterClause.
		if (axisItem instanceof ValueItem) {

			ValueItem<Slice> sliceItem = (ValueItem<Slice>) axisItem;
			return (QuickFilterClause) sliceItem.getValue().optSplitClauses().get();
		}

		throw new AssertionError(axisItem);
	}

	@Override
	public boolean canHaveOverlap() {

		// Clauses are independent, so one issue can land in several slices.
		return true;
	}
}
