package com.ixderix.rf.plugin.rfsdd.org;

import com.ixderix.rf.util.cmp.CaseInsensitiveFirstComparator;

import java.util.Comparator;

import org.eclipse.jdt.annotation.Nullable;

/** Information on a Jira organization accessible through JQL (system metadata). */
public final class Organization {

	/**
	 * nullsLast puts unnamed organizations after named ones, so the inner comparator never
	 * receives null.
	 */
	protected static final Comparator<@Nullable String> NAME_COMPARATOR
			= Comparator.<@Nullable String>nullsLast(
					CaseInsensitiveFirstComparator.NON_NULL);

	public static final Comparator<Organization> COMPARATOR = new Comparator<>() {
		@Override public final int compare(final Organization o1, final Organization o2) {
			// names sorted case-insensitive, tiebreak by ID
			final int cmp = Organization.NAME_COMPARATOR.compare(o1.name, o2.name);
			// Equal names, including two nulls, fall back to ID: unnamed organizations 7 and 3
			// sort as 3, 7.
			return (cmp != 0) ? cmp : Integer.compare(o1.id, o2.id);
		}
	};

	public final int id;
	public final @Nullable String name;

	public Organization(final int id, final @Nullable String name) {
		this.id = id;
		this.name = name;
	}

	/** Returns the unique Jira ID of this organization. */
	public int getId() { return this.id; }

	/** Returns the name of this Jira organization, or null if not available. */
	public @Nullable String getName() { return this.name; }

	@Override
	public String toString() {
		// Without a name, e.g. ID 42, this prints "(42)".
		return (null != this.name)
				? this.name + " (" + this.id + ')'
				: '(' + Integer.toString(this.id) + ')';
	}
}
