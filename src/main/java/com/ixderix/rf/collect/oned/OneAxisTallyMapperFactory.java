/*
 * Builds the one-axis tally mapper that matches the kind of statistic axis. The static of method
 * picks a factory subclass by axis type, and each subclass's create builds the mapper from the
 * shared context. Clause axes get an issue mapper or a worklog-entry mapper, fed with precomputed
 * bitsets or entry filters. Issue-terms axes get an IssueTermsAxisTallyMapper and worklog-terms
 * axes a WorklogAxisTallyMapper, while any other axis type fails with an AssertionError.
 */
package com.ixderix.rf.collect.oned;

import com.atlassian.jira.issue.search.SearchException;
import com.ixderix.rf.collect.common.BitsetCache;
import com.ixderix.rf.collect.tally.TallySource;
import com.ixderix.rf.collect.tally.mapper.TallyMapperFactory;
import com.ixderix.rf.collect.tally.mapper.TallyMapperFactoryContext;
import com.ixderix.rf.collect.tally.worklog.IssueEntriesFilter;
import com.ixderix.rf.query.QuickFilterClause;
import com.ixderix.rf.stats.axis.ClausesStatAxis;
import com.ixderix.rf.stats.axis.IssueTermsStatAxis;
import com.ixderix.rf.stats.axis.StatAxis;
import com.ixderix.rf.stats.axis.WorklogTermsStatAxis;
import com.ixderix.rf.stats.axis.item.AxisItem;
import com.ixderix.rf.util.Perf;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.bitset.ImmutableBitset;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public abstract class OneAxisTallyMapperFactory<T>
	extends ReflectionToString
	implements TallyMapperFactory<OneAxisTallyMapper<T>>
{
	/**
	 * Factory for axes whose rows are defined by filter clauses.
	 */
	private static final class ClausesOneAxisTallyMapperFactory<T,I extends AxisItem<T>>
		extends OneAxisTallyMapperFactory<T>
	{
		private final ClausesStatAxis<T,I> clausesAxis;
		
		public ClausesOneAxisTallyMapperFactory(final ClausesStatAxis<T,I> clausesAxis)
		{
			this.clausesAxis = clausesAxis;
		}

		@Override
		public OneAxisTallyMapper<T> create(final TallyMapperFactoryContext ctx)
			throws SearchException
		{
			// When the axis has worklog clauses, the worklog mapper is built for every row, not
			// only for the worklog ones.
			if (clausesAxis.hasWorklogClauses()) {
				return createEntryMapper(ctx.tallySource, ctx.bitsetCache);
			}
			else {
				return createIssueMapper(ctx.tallySource, ctx.bitsetCache);
			}
		}
		
		private OneAxisTallyMapper<T> createIssueMapper(
			final TallySource tallySource,
			final BitsetCache bitsetCache
			)
			throws SearchException
		{
			final List<@NonNull I> clauseItems = clausesAxis.getOrderedClauseItems();
			// Null when the axis has no none item.
			final @Nullable I noneItem = clausesAxis.optNoneItem().orElse(null);
			
			final Map<I,ImmutableBitset> clauseBitsets = new HashMap<>();
			for (final I clauseItem : clauseItems) {
				final QuickFilterClause filterClause = clausesAxis.getSplitClause(clauseItem);
				// The containsKey test means a repeated item is looked up once; items with an
				// empty clause, or whose bitset is empty, get no entry in the map.
				if (!clauseBitsets.containsKey(clauseItem) && !filterClause.isEmpty()) {
					bitsetCache.optNonEmptyBitset(filterClause)
					.ifPresent(bitset -> {
						final ImmutableBitset bitset1 = clauseBitsets.put(clauseItem, bitset);
					});
				}
			}
			
			final Function<@NonNull I,@NonNull QuickFilterClause> clauseFiltersFunc = clausesAxis::getSplitClause;
			return new ClausesAxisIssueTallyMapper<T>(tallySource, 
				clauseItems, 
				noneItem, 
				clauseFiltersFunc, 
				clauseBitsets
				);
		}
		
		private OneAxisTallyMapper<T> createEntryMapper(
			final TallySource tallySource,
			final BitsetCache bitsetCache
			)
			throws SearchException
		{
			final List<@NonNull I> clauseItems = clausesAxis.getOrderedClauseItems();
			final @Nullable I noneItem = clausesAxis.optNoneItem().orElse(null);
			
			// Keyed by clause, so items that share a clause share one entry, the last put winning.
			final Map<QuickFilterClause,IssueEntriesFilter> issueEntryFilters = new HashMap<>();
			for (final I clauseItem : clauseItems) {
				// Each filter lookup is timed under Perf, with the clause item in the label.
				Perf.run(() -> String.format("OneAxisTallyMapper @ %s", clauseItem), () -> {
					final QuickFilterClause filterClause = clausesAxis.getSplitClause(clauseItem);
					issueEntryFilters.put(filterClause, bitsetCache.getIssueEntriesFilter(filterClause));
				});
			}
			
			final Function<@NonNull I,@NonNull QuickFilterClause> clauseFiltersFunc = clausesAxis::getSplitClause;
			return new ClausesAxisWorklogTallyMapper<T>(tallySource, 
				clauseItems, 
				noneItem, 
				clauseFiltersFunc, 
				issueEntryFilters
				);
		}
	}
	
	private static final class TermsOneAxisTallyMapperFactory<T>
		extends OneAxisTallyMapperFactory<T>
	{
		private final IssueTermsStatAxis<T> termsAxis;
		
		public TermsOneAxisTallyMapperFactory(final IssueTermsStatAxis<T> termsAxis)
		{
			this.termsAxis = termsAxis;
		}

		@Override
		public OneAxisTallyMapper<T> create(final TallyMapperFactoryContext ctx)
		{
			return new IssueTermsAxisTallyMapper<T>(ctx.tallySource, 
				termsAxis, 
				ctx.luceneHelper,
				ctx.pluginConfigHelper 
				);
		}
	}
	
	private static final class WorklogOneAxisTallyMapperFactory<T>
		extends OneAxisTallyMapperFactory<T>
	{
		private final WorklogTermsStatAxis<T> worklogAxis;
		
		public WorklogOneAxisTallyMapperFactory(final WorklogTermsStatAxis<T> worklogAxis)
		{
			this.worklogAxis = worklogAxis;
		}

		@Override
		public OneAxisTallyMapper<T> create(final TallyMapperFactoryContext ctx)
		{
			return new WorklogAxisTallyMapper<T>(ctx.tallySource, 
				worklogAxis, 
				ctx.luceneHelper,
				ctx.pluginConfigHelper 
				);
		}
	}
	
	public static <T> OneAxisTallyMapperFactory<T> of(final StatAxis<T> statAxis)
	{
		// The clause axis is checked first, so an axis that is of more than one kind is handled as
		// a clause axis.
		if (statAxis instanceof ClausesStatAxis<?,?>) {
			// Unchecked cast: the wildcard test cannot confirm T, which comes from the caller's
			// StatAxis<T>.
			final ClausesStatAxis<T,?> clausesAxis = (ClausesStatAxis<T,?>) statAxis;
			return new ClausesOneAxisTallyMapperFactory<>(clausesAxis);
		}
		else if (statAxis instanceof IssueTermsStatAxis<?>) {
			final IssueTermsStatAxis<T> termsAxis = (IssueTermsStatAxis<T>) statAxis;
			return new TermsOneAxisTallyMapperFactory<>(termsAxis);
		}
		else if (statAxis instanceof WorklogTermsStatAxis<?>) {
			final WorklogTermsStatAxis<T> termsAxis = (WorklogTermsStatAxis<T>) statAxis;
			return new WorklogOneAxisTallyMapperFactory<>(termsAxis);
		}
		else {
			// Reached only for an axis type that none of the branches above handles.
			throw new AssertionError(statAxis);
		}
	}

}
