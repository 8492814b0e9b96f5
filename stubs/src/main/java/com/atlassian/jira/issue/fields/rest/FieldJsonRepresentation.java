// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.fields.rest;

import com.atlassian.jira.issue.fields.rest.json.JsonData;

public class FieldJsonRepresentation {
    private final JsonData standardData;

    public FieldJsonRepresentation(JsonData standardData) { this.standardData = standardData; }

    public JsonData getStandardData() { return standardData; }
}
