/*
 * Contract for a column whose cell values are statistics: `setIssueValues` receives a map of Long
 * keys to numbers, and `getIssueValue` builds a StatisticValue using the helper and an optional
 * user.
 */
package com.ixderix.rf.collect.export.results;

import com.atlassian.jira.user.ApplicationUser;
import com.ixderix.rf.exceptions.plugin.RichPluginException;
import com.ixderix.rf.stats.vals.StatValsHelper;
import com.ixderix.rf.stats.vals.StatisticValue;

import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;

public interface ValuesColumnHandler {
	StatisticValue getIssueValue(StatValsHelper statValsHelper, @Nullable ApplicationUser contextUser)
		throws RichPluginException;

	void setIssueValues(Map<Long, Number> issueValues);
}
