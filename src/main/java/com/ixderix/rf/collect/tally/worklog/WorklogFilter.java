/*
 * Defines a closed set of worklog filters: the private constructor lets only the nested classes
 * extend it. The shared NO_WORKLOGS instance accepts nothing. FilteredWorklogs carries issue and
 * worklog bitsets. Neither variant reports accepting all entries.
 */
package com.ixderix.rf.collect.tally.worklog;

import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.bitset.ImmutableBitset;

public abstract class WorklogFilter extends ReflectionToString {

	private WorklogFilter() {
		// PRIVATE SUBCLASSING
	}

	public abstract boolean acceptsAllEntries();

	public abstract boolean acceptsNoEntries();

	/**
	 * Derived from acceptsNoEntries, so subclasses only define that one method.
	 */
	public final boolean acceptsSomeEntries() {
		return !acceptsNoEntries();
	}

	public abstract String toShortDebugString();

	public static WorklogFilter noWorklogs() {
		return NO_WORKLOGS;
	}

	/**
	 * Package-private factory; it creates a new instance on each call and does not check whether
	 * the bitsets are empty.
	 */
	static FilteredWorklogs filtered(ImmutableBitset issueIds, ImmutableBitset worklogIds) {
		return new FilteredWorklogs(issueIds, worklogIds);
	}

	public static final class NoWorklogFilter extends WorklogFilter {

		private NoWorklogFilter() {
			// ONLY STATIC INSTANCE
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
			return "NoWorklogFilter";
		}
	}

	public final static class FilteredWorklogs extends WorklogFilter {
		private final ImmutableBitset issueIds;
		private final ImmutableBitset worklogIds;

		FilteredWorklogs(ImmutableBitset issueIds, ImmutableBitset worklogIds) {
			this.issueIds = issueIds;
			this.worklogIds = worklogIds;
		}

		public ImmutableBitset getIssueIds() {
			return issueIds;
		}

		public ImmutableBitset getWorklogIds() {
			return worklogIds;
		}

		@Override
		public boolean acceptsAllEntries() {
			return false;
		}

		@Override
		public boolean acceptsNoEntries() {
			// Returns false whatever the bitsets hold, even when they are empty.
			return false;
		}

		@Override
		public String toShortDebugString() {
			// For example, 5 worklog ids across 2 issue ids print as FilteredWorklog[5@2].
			return "FilteredWorklog[" + worklogIds.cardinality() + "@" + issueIds.cardinality() + "]";
		}
	}

	/**
	 * Created once at class initialization, so noWorklogs returns this same instance on every
	 * call.
	 */
	private static final WorklogFilter NO_WORKLOGS = new NoWorklogFilter();

}
