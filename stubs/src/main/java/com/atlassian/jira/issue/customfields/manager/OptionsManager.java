// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.customfields.manager;

import com.atlassian.jira.issue.customfields.option.Option;
import standin.data.JiraData;

public class OptionsManager {
    private final JiraData data;

    public OptionsManager(JiraData data) { this.data = data; }

    public Option findByOptionId(Long id) { return data.options.get(id); }
}
