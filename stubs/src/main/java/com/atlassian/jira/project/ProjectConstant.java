// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.project;

import com.atlassian.jira.util.Named;

/** What versions and components share: an id, a name and the project they belong to. */
public abstract class ProjectConstant implements Named {
    private final Long id;
    private final String name;
    private final String description;
    private final Long projectId;

    protected ProjectConstant(Long id, String name, String description, Long projectId) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.projectId = projectId;
    }

    public Long getId() { return id; }

    @Override
    public String getName() { return name; }

    public String getDescription() { return description; }

    public Long getProjectId() { return projectId; }

    @Override
    public String toString() { return name; }
}
