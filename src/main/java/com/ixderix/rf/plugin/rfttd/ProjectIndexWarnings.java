package com.ixderix.rf.plugin.rfttd;

import com.ixderix.rf.util.Immutable;

import java.util.Set;

/** Index warnings of a given type for a set of projects. */
public class ProjectIndexWarnings {

	private final IndexWarningType type;
	private final Set<String> projectIds;

	/**
	 * Type and project IDs are fixed at construction; the class has no setters.
	 */
	public ProjectIndexWarnings(final IndexWarningType type, final Set<String> projectIds) {
		this.type = type;
		this.projectIds = Immutable.immutableSetCopy(projectIds);
	}

	public IndexWarningType getType() { return this.type; }

	public Set<String> getProjectIds() { return this.projectIds; }
}
