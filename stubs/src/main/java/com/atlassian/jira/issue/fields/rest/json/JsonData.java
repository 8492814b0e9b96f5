// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.fields.rest.json;

public class JsonData {
    private final Object data;

    public JsonData(Object data) { this.data = data; }

    public Object getData() { return data; }
}
