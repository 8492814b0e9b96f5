// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.bc.project.component;

import standin.data.JiraData;

public class ProjectComponentManager {
    private final JiraData data;

    public ProjectComponentManager(JiraData data) { this.data = data; }

    public ProjectComponent getProjectComponent(Long id) {
        return data.projects.stream().flatMap(p -> p.components.stream()).filter(c -> c.getId().equals(id))
                .findFirst().orElse(null);
    }
}
