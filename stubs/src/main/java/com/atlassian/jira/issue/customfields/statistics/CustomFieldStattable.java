// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.customfields.statistics;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.statistics.StatisticsMapper;

public interface CustomFieldStattable {
    StatisticsMapper<?> getStatisticsMapper(CustomField customField);
}
