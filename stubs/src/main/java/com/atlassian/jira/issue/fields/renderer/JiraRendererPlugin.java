// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.fields.renderer;

import org.apache.commons.lang3.StringEscapeUtils;

/** The plain-text renderer: escapes HTML and keeps line breaks. */
public class JiraRendererPlugin {
    public String render(String text, IssueRenderContext context) {
        return text == null ? "" : StringEscapeUtils.escapeHtml4(text).replace("\n", "<br/>");
    }
}
