// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.issue.Issue;

public class FieldLayoutManager {
    private final FieldLayout layout = new FieldLayout();

    public FieldLayout getFieldLayout(Issue issue) { return layout; }
}
