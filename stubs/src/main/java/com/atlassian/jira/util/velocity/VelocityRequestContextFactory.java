// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.util.velocity;

import javax.servlet.http.HttpServletRequest;

public interface VelocityRequestContextFactory {
    VelocityRequestContext getJiraVelocityRequestContext();

    void setVelocityRequestContext(String baseUrl, HttpServletRequest request);
}
