/*
 * Converts one worklog ID term to a Long, which may be null.
 */
package com.ixderix.rf.collect.tally.worklog;

import org.eclipse.jdt.annotation.Nullable;

public interface WorklogIdParser {
	@Nullable Long parse( String worklogIdTerm );
}
