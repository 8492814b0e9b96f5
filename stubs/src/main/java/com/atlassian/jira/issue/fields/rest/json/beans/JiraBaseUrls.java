// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.fields.rest.json.beans;

public class JiraBaseUrls {
    private final String baseUrl;

    public JiraBaseUrls(String baseUrl) { this.baseUrl = baseUrl; }

    public String baseUrl() { return baseUrl; }
}
