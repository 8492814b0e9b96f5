package com.ixderix.rf.plugin.rfsdd.req;

import org.eclipse.jdt.annotation.Nullable;

/** Information on a globally available Jira request type accessible through JQL (system metadata). */
public final class GlobalRequestType {

	/**
	 * Always set, since it is the only value printed when the name is null.
	 */
	public final String jqlKey;
	public final @Nullable String name;

	public GlobalRequestType(final String jqlKey, final String name) {
		this.jqlKey = jqlKey;
		this.name = name;
	}

	/** Returns the JQL key to be used in queries for this Jira request type. */
	public String getKey() { return this.jqlKey; }

	/** Returns the name of this Jira request type, or null if not available. */
	public @Nullable String getName() { return this.name; }

	@Override
	public String toString() {
		// A missing name yields the bare JQL key; otherwise name and key, as "Help / hk".
		return (null != this.name)
				? this.name + " / " + this.jqlKey
				: this.jqlKey;
	}
}
