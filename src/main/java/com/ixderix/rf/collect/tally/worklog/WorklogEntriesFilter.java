/*
 * Represents the outcome of selecting worklog entries as one of three cases: every entry, no
 * entry, or a set given by two immutable bitsets of issue document ids and worklog ids. The
 * private constructor keeps the hierarchy closed to the nested classes. The all and none cases are
 * shared singletons returned by the static factories.
 */
package com.ixderix.rf.collect.tally.worklog;

import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.bitset.ImmutableBitset;

/**
 * Result of querying worklog entries.
 */
public abstract class WorklogEntriesFilter extends ReflectionToString {
	private static final WorklogEntriesFilter ALL_WORKLOG_ENTRIES = new AllWorklogEntriesFilter();
	private static final WorklogEntriesFilter NO_WORKLOG_ENTRIES = new NoWorklogEntriesFilter();

	public static WorklogEntriesFilter allWorklogEntries() {
		return ALL_WORKLOG_ENTRIES;
	}

	public static WorklogEntriesFilter noWorklogEntries() {
		return NO_WORKLOG_ENTRIES;
	}

	/**
	 * Package-private, so only code in this package can build a filtered result; each call makes a
	 * new instance.
	 */
	static FilteredWorklogEntries filtered(ImmutableBitset issueDocumentIds, ImmutableBitset worklogIds) {
		return new FilteredWorklogEntries(issueDocumentIds, worklogIds);
	}

	private WorklogEntriesFilter() {

	}

	public abstract boolean acceptsAllEntries();

	public abstract boolean acceptsNoEntries();

	/**
	 * Defined through acceptsNoEntries, so both the all case and the filtered case count as
	 * accepting some entries.
	 */
	public final boolean acceptsSomeEntries() {
		return !acceptsNoEntries();
	}

	public abstract String toShortDebugString();

	private static final class AllWorklogEntriesFilter extends WorklogEntriesFilter {
		private AllWorklogEntriesFilter() {
			// prevent outside instances
		}

		@Override
		public boolean acceptsAllEntries() {
			return true;
		}

		@Override
		public boolean acceptsNoEntries() {
			return false;
		}

		@Override
		public String toShortDebugString() {
			return "AllWorklogEntriesFilter";
		}
	}

	private static final class NoWorklogEntriesFilter extends WorklogEntriesFilter {
		private NoWorklogEntriesFilter() {
			// prevent outside instances
		}

		@Override
		public boolean acceptsAllEntries() {
			return false;
		}

		@Override
		public boolean acceptsNoEntries() {
			return true;
		}

		@Override
		public String toShortDebugString() {
			return "NoWorklogEntriesFilter";
		}
	}

	public static final class FilteredWorklogEntries extends WorklogEntriesFilter {
		private final ImmutableBitset issueDocumentIds;
		private final ImmutableBitset worklogIds;

		FilteredWorklogEntries(ImmutableBitset issueDocumentIds, ImmutableBitset worklogIds) {
			this.issueDocumentIds = issueDocumentIds;
			this.worklogIds = worklogIds;
		}

		public ImmutableBitset getIssueDocumentIds() {
			return issueDocumentIds;
		}

		public ImmutableBitset getWorklogIds() {
			return worklogIds;
		}

		/**
		 * Both checks return false, so callers must read the bitsets to learn which entries pass;
		 * even empty bitsets still report acceptsSomeEntries as true.
		 */
		@Override
		public boolean acceptsAllEntries() {
			return false;
		}

		@Override
		public boolean acceptsNoEntries() {
			return false;
		}

		@Override
		public String toShortDebugString() {
			// Example: 5 worklog ids over 2 issue documents gives FilteredWorklogEntries[5@2].
			return "FilteredWorklogEntries[" + worklogIds.cardinality() + '@' + issueDocumentIds.cardinality() + ']';
		}
	}
}
