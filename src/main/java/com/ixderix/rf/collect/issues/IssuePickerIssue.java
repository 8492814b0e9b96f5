/*
 * JSON bean holding an issue's id, key and summary for the issue picker. Each field carries both
 * the codehaus and the fasterxml Jackson annotation, so either mapper writes the same property
 * names. Its toString comes from ReflectionToString.
 */
package com.ixderix.rf.collect.issues;

import com.atlassian.jira.issue.Issue;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;

import org.codehaus.jackson.annotate.JsonProperty;

public final class IssuePickerIssue extends ReflectionToString
{
    @JsonProperty("id")
    @com.fasterxml.jackson.annotation.JsonProperty("id")
    private final Long id;

    @JsonProperty("key")
    @com.fasterxml.jackson.annotation.JsonProperty("key")
    private final String key;

    @JsonProperty("summary")
    @com.fasterxml.jackson.annotation.JsonProperty("summary")
    private final String summary;

    private IssuePickerIssue(Long id, String key, String summary) {
        this.id = id;
        this.key = key;
        this.summary = summary;
    }

    public IssuePickerIssue(Issue issue) {
        // Each of the three values is passed through Utils.nn before it is stored.
        this(Utils.nn(issue.getId()), Utils.nn(issue.getKey()), Utils.nn(issue.getSummary()));
    }
}
