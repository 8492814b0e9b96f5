// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.fields.rest.json.beans;

/** Progress of an issue: time spent against time spent plus remaining estimate. */
public class ProgressJsonBean {
    private final Long percent;

    public ProgressJsonBean(Long percent) { this.percent = percent; }

    public Long getPercent() { return percent; }
}
