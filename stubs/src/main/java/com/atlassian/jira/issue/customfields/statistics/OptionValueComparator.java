// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.customfields.statistics;

import com.atlassian.jira.issue.customfields.option.Option;

public class OptionValueComparator extends OptionComparator {
}
