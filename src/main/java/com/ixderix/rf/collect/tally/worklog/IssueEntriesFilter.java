/*
 * Decides whether a worklog entry, given by its issue's global doc id and its worklog id, passes a
 * filter. Two shared singletons accept nothing or everything. One variant accepts every entry of
 * the issues in a doc-id bitset, another accepts only entries whose worklog id is in a bitset, and
 * a mixed variant accepts an entry when either of those two does. Static factories build the
 * bitset-backed variants, and rejectsWorklogEntry is simply the negation of allowsWorklogEntry.
 */
package com.ixderix.rf.collect.tally.worklog;

import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.bitset.ImmutableBitset;

public abstract class IssueEntriesFilter
		extends ReflectionToString {

	public static final IssueEntriesFilter NO_ISSUES_NO_ENTRIES = new NoIssueEntriesFilter();

	public static final IssueEntriesFilter ALL_ISSUES_ALL_ENTRIES = new AllIssueEntriesFilter();

	private static final class NoIssueEntriesFilter
			extends IssueEntriesFilter {

		private NoIssueEntriesFilter() {
			super();
		}

		/**
		 * @see com.ixderix.rf.collect.tally.worklog.IssueEntriesFilter#allowsWorklogEntry(long,
		 *      long)
		 */
		@Override
		public boolean allowsWorklogEntry( final long issueGlobalDocId,
				final long worklogId ) {
			return false;
		}
	}

	private static final class AllIssueEntriesFilter
			extends IssueEntriesFilter {

		private AllIssueEntriesFilter() {
			super();
		}

		/**
		 * @see com.ixderix.rf.collect.tally.worklog.IssueEntriesFilter#allowsWorklogEntry(long,
		 *      long)
		 */
		@Override
		public boolean allowsWorklogEntry( final long issueGlobalDocId,
				final long worklogId ) {
			return true;
		}
	}

	public static final class FilteredIssuesAllEntriesFilter
			extends IssueEntriesFilter {

		/**
		 * Global doc ids of the issues whose worklog entries all pass.
		 */
		private final ImmutableBitset issueDocIds;

		/**
		 * Private, so instances come only from filteredIssuesAllEntries.
		 */
		private FilteredIssuesAllEntriesFilter( final ImmutableBitset issueDocIds ) {
			this.issueDocIds = issueDocIds;
		}

		public ImmutableBitset getIssueDocIds() {
			return this.issueDocIds;
		}

		/**
		 * @see com.ixderix.rf.collect.tally.worklog.IssueEntriesFilter#allowsWorklogEntry(long,
		 *      long)
		 */
		@Override
		public boolean allowsWorklogEntry( final long issueGlobalDocId,
				final long worklogId ) {
			return this.issueDocIds.get( issueGlobalDocId );
		}
	}

	public static final class FilteredIssuesAndEntriesFilter
			extends IssueEntriesFilter {

		/**
		 * Doc ids of issues that own passing entries; allowsWorklogEntry only asserts against it.
		 */
		private final ImmutableBitset filteredEntriesIssueDocIds;
		/**
		 * Worklog ids that pass, whatever issue they belong to.
		 */
		private final ImmutableBitset filteredEntriesWorklogIds;

		public FilteredIssuesAndEntriesFilter(
				final ImmutableBitset filteredEntriesIssueDocIds,
				final ImmutableBitset filteredEntriesWorklogIds ) {

			this.filteredEntriesIssueDocIds = filteredEntriesIssueDocIds;
			this.filteredEntriesWorklogIds = filteredEntriesWorklogIds;
		}

		public ImmutableBitset getIssueDocIds() {
			return this.filteredEntriesIssueDocIds;
		}

		public ImmutableBitset getWorklogIds() {
			return this.filteredEntriesWorklogIds;
		}

		/**
		 * @see com.ixderix.rf.collect.tally.worklog.IssueEntriesFilter#allowsWorklogEntry(long,
		 *      long)
		 */
		@Override
		public boolean allowsWorklogEntry( final long issueGlobalDocId,
				final long worklogId ) {
			// A passing worklog id is expected to belong to an issue in the issue bitset, but the
			// decision rests on the worklog id alone.
			assert !this.filteredEntriesWorklogIds.get( worklogId ) || this.filteredEntriesIssueDocIds.get( issueGlobalDocId );
			return this.filteredEntriesWorklogIds.get( worklogId );
		}
	}

	public static final class MixedIssuesAndEntriesFilter
			extends IssueEntriesFilter {

		private final FilteredIssuesAllEntriesFilter filteredIssuesAllEntries;

		private final FilteredIssuesAndEntriesFilter filteredIssuesAndEntries;

		public MixedIssuesAndEntriesFilter(
				final FilteredIssuesAllEntriesFilter filteredIssuesAllEntries,
				final FilteredIssuesAndEntriesFilter filteredIssuesAndEntries ) {

			this.filteredIssuesAllEntries = filteredIssuesAllEntries;
			this.filteredIssuesAndEntries = filteredIssuesAndEntries;
		}

		public FilteredIssuesAllEntriesFilter getFilteredIssuesAllEntries() {
			return this.filteredIssuesAllEntries;
		}

		public FilteredIssuesAndEntriesFilter getFilteredIssuesAndEntries() {
			return this.filteredIssuesAndEntries;
		}

		/**
		 * @see com.ixderix.rf.collect.tally.worklog.IssueEntriesFilter#allowsWorklogEntry(long,
		 *      long)
		 */
		@Override
		public boolean allowsWorklogEntry( final long issueGlobalDocId,
				final long worklogId ) {
			// For example, an issue in the all-entries set passes every worklog. An issue outside
			// it passes worklog 42 only if 42 is set in the worklog bitset.
			return this.filteredIssuesAllEntries.allowsWorklogEntry( issueGlobalDocId, worklogId )
					|| this.filteredIssuesAndEntries.allowsWorklogEntry( issueGlobalDocId, worklogId );
		}
	}

	public static FilteredIssuesAllEntriesFilter filteredIssuesAllEntries(
			final ImmutableBitset issueDocIds ) {

		return new FilteredIssuesAllEntriesFilter( issueDocIds );
	}

	public static FilteredIssuesAndEntriesFilter filteredIssuesAndEntries(
			final ImmutableBitset filteredEntriesIssueDocIds,
			final ImmutableBitset filteredEntriesWorklogIds ) {

		return new FilteredIssuesAndEntriesFilter( filteredEntriesIssueDocIds, filteredEntriesWorklogIds );
	}

	/**
	 * An entry passes if its issue is in the first bitset, or if its worklog id is in the third.
	 */
	public static MixedIssuesAndEntriesFilter complexFilter(
			final ImmutableBitset allEntriesIssueDocIds,
			final ImmutableBitset filteredEntriesIssueDocIds,
			final ImmutableBitset filteredEntriesWorklogIds ) {

		return new MixedIssuesAndEntriesFilter( IssueEntriesFilter.filteredIssuesAllEntries( allEntriesIssueDocIds ),
				IssueEntriesFilter.filteredIssuesAndEntries( filteredEntriesIssueDocIds, filteredEntriesWorklogIds ) );
	}

	public abstract boolean allowsWorklogEntry( long issueGlobalDocId,
			long worklogId );

	/**
	 * Final, so it always stays the exact negation of allowsWorklogEntry.
	 */
	public final boolean rejectsWorklogEntry( final long issueGlobalDocId,
			final long worklogId ) {
		return !this.allowsWorklogEntry( issueGlobalDocId, worklogId );
	}

}
