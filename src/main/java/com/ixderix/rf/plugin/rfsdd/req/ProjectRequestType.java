package com.ixderix.rf.plugin.rfsdd.req;

import com.ixderix.rf.util.cmp.CaseInsensitiveFirstComparator;

import java.util.Comparator;

import org.eclipse.jdt.annotation.Nullable;

/** Information on a Jira request type defined in a project and accessible through JQL (system metadata). */
public final class ProjectRequestType {

	/**
	 * nullsLast: request types without a name sort after named ones within a project.
	 */
	protected static final Comparator<@Nullable String> NAME_COMPARATOR
			= Comparator.<@Nullable String>nullsLast(
					CaseInsensitiveFirstComparator.NON_NULL);

	/**
	 * Same definition as NAME_COMPARATOR; request types without a project key sort after all that
	 * have one.
	 */
	protected static final Comparator<@Nullable String> PKEY_COMPARATOR
			= Comparator.<@Nullable String>nullsLast(
					CaseInsensitiveFirstComparator.NON_NULL);

	public static final Comparator<ProjectRequestType> STATISTICS_COMPARATOR = new Comparator<>() {
		@Override public final int compare(final ProjectRequestType o1, final ProjectRequestType o2) {
			// sort project keys case-insensitively first, tiebreak by name, then by JQL key
			final int pcmp = ProjectRequestType.PKEY_COMPARATOR.compare(o1.projectKey, o2.projectKey);
			if (pcmp != 0) { return pcmp; }  // different projects
			final int ncmp = ProjectRequestType.NAME_COMPARATOR.compare(o1.name, o2.name);
			if (ncmp != 0) { return ncmp; }  // same project, unequal names
			// Unlike the first two levels, String.compareTo is case-sensitive, so "B" sorts before
			// "a"; jqlKey is non-null, so no null check is needed.
			return o1.jqlKey.compareTo(o2.jqlKey);  // same project, same name
		}
	};


	public final String jqlKey;
	public final @Nullable String name;
	public final @Nullable String projectKey;
	public final @Nullable String iconId;

	public ProjectRequestType(
			final String jqlKey, final @Nullable String name, final @Nullable String projectKey,
			final @Nullable String iconId) {
		this.jqlKey = jqlKey;
		this.name = name;
		this.projectKey = projectKey;
		this.iconId = iconId;
	}

	/** Returns the JQL key to be used in queries for this Jira request type. */
	public String getKey() { return this.jqlKey; }

	/** Returns the name of this Jira request type, or null if not available. */
	public @Nullable String getName() { return this.name; }

	/** Returns the project key of this Jira request type, or null if not available. */
	public @Nullable String getProjectKey() { return this.projectKey; }

	/** Returns the icon ID of this Jira request type, or null if not available. */
	public @Nullable String getIconId() { return this.iconId; }

	@Override
	public String toString() {
		// The icon ID is printed even when null, as "Help / hk (null)"; without a name only the
		// JQL key appears.
		return (null != this.name)
				? this.name + " / " + this.jqlKey + " (" + this.iconId + ')'
				: this.jqlKey;
	}
}
