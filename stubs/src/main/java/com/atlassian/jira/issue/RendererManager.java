// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;

/** Every field renders as escaped plain text. */
public class RendererManager {
    public JiraRendererPlugin getRendererForField(FieldLayoutItem item) { return new JiraRendererPlugin(); }
}
