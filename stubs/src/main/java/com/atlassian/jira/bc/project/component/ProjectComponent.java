// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.bc.project.component;

import com.atlassian.jira.project.ProjectConstant;

public class ProjectComponent extends ProjectConstant {
    public ProjectComponent(Long id, String name, String description, Long projectId) {
        super(id, name, description, projectId);
    }
}
