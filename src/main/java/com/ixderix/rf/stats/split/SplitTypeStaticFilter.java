/*
 * Splits statistics by one static filter into a single "matching" slice for the issues its clause
 * selects. The slice is built once in the constructor and exposed through a protected field. The
 * stat axis compares that field by identity, and getEmptySlices seeds it so it appears even when
 * empty. The filter label names the split, and no legend label is given.
 */
package com.ixderix.rf.stats.split;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.clause.Clause;
import com.ixderix.rf.config.filters.quick.StaticFilter;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.query.split.SplitClauseUnion;
import com.ixderix.rf.stats.vals.StatisticValue;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

public final class SplitTypeStaticFilter extends SplitType {

	protected final StaticFilter staticFilter;
	protected final Slice matchingSlice;

	public SplitTypeStaticFilter(final StaticFilter staticFilter) {

		super(SplitTypeKey.staticFilter(staticFilter), true);

		// Checked only with assertions enabled; the filter's split clause must not be empty.
		assert staticFilter.getSplitClause().isNotEmpty() : staticFilter;

		this.staticFilter = staticFilter;
		// Built once so that the axis and getEmptySlices share the same instance.
		this.matchingSlice = new MatchingStaticFilterSlice(staticFilter);
	}

	@NonNullByDefault({DefaultLocation.FIELD, DefaultLocation.PARAMETER,
			DefaultLocation.RETURN_TYPE})
	private static final class MatchingStaticFilterSlice extends Slice {

		private final StaticFilter staticFilter;

		public MatchingStaticFilterSlice(final StaticFilter staticFilter) {

			// Falls back to the colour "#abd2fb" when the filter defines none.
			super(Msg.exact(staticFilter.getLabel()), Utils.defaultIfNull(
					staticFilter.getColor(), "#abd2fb"));
			this.staticFilter = staticFilter;
		}

		@SuppressWarnings("null")
		@Override
		public Optional<Msg> getHover(final JqlHelper jql,
			final @Nullable ApplicationUser user) {

			// The hover shows the filter's sanitized JQL for the user, or a fixed message when
			// that is empty.
			return Optional.of(Utils.ifEmptyGet(jql.optSanitizedClauseJql(
				staticFilter.optJqlClause(), user).map(Msg::exact), () -> Msg.of(
				"com.ixderix.qrf.axis.split.static-filter.empty-jql.hover")));
		}

		@Override
		public Optional<SplitClauseUnion> optSplitClauses() {

			return Optional.of(staticFilter.getSplitClause());
		}

		@Override
		public @Nullable Clause clauses() {

			return staticFilter.optJqlClause().orElse(null);
		}

		@Override
		public @NonNull String getClassName()
		{
			return "qrf-matching";
		}

		// The matching slice stays visible with a zero count.
		@Override
		public boolean keepEmptySlice()
		{
			return true;
		}

		// Equal by static filter id, not by identity.
		@Override
		public boolean equals(final @Nullable Object obj) {

			if (this == obj) {

				return true;
			} else if (obj instanceof MatchingStaticFilterSlice) {

				MatchingStaticFilterSlice other = (MatchingStaticFilterSlice) obj;
				return staticFilter.getId().equals(other.staticFilter.getId());
			}

			return false;
		}

		@Override
		public int hashCode() {

			// For filter id 7 this gives 105871 + 7 = 105878.
			return 105871 + staticFilter.getId().intValue();
		}
	}

	@Override
	public Msg getDisplayName() {

		return Msg.exact(staticFilter.getLabel());
	}

	@Override
	@NonNullByDefault(DefaultLocation.RETURN_TYPE)
	public Optional<Msg> getLegendLabel() {

		// No legend label is shown for this split.
		return Optional.empty();
	}

	@Override
	public Msg getAxisName(final StatisticValue statVal) {

		return Msg.text("com.ixderix.qrf.axis.split.label", statVal.getName(),
				staticFilter.getLabel());
	}

	@Override
	public List<Slice> getEmptySlices() {

		return Collections.singletonList(matchingSlice);
	}

	@Override
	public SplitTypeStaticFilterStatAxis makeStatAxis() {

		return new SplitTypeStaticFilterStatAxis(this);
	}
}
