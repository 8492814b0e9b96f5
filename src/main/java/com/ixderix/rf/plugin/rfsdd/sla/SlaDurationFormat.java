package com.ixderix.rf.plugin.rfsdd.sla;

import com.atlassian.jira.user.ApplicationUser;

import org.eclipse.jdt.annotation.Nullable;

/** Provides a configurable method to format a Jira SLA duration based on user preferences. */
@FunctionalInterface
public interface SlaDurationFormat {

	/**
	 * Formats the given duration for display, adapting to the given user's preferences
	 * (null user means generic / anonymous settings).
	 * @param durationMillis the SLA duration
	 * @param user the application user or null
	 * @return the formatted duration
	 */
	String format(Long durationMillis, @Nullable ApplicationUser user);
}
