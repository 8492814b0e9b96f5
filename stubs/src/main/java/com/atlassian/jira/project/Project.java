// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.project;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.project.version.Version;
import java.util.ArrayList;
import java.util.List;

/** A project of the data file, with its components and versions. */
public class Project {
    private final Long id;
    private final String key;
    private final String name;
    private final String description;
    private final ProjectCategory projectCategory;
    public final List<ProjectComponent> components = new ArrayList<>();
    public final List<Version> versions = new ArrayList<>();

    public Project(Long id, String key, String name, String description, ProjectCategory projectCategory) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.description = description;
        this.projectCategory = projectCategory;
    }

    public Long getId() { return id; }

    public String getKey() { return key; }

    public String getName() { return name; }

    public String getDescription() { return description; }

    public ProjectCategory getProjectCategory() { return projectCategory; }

    @Override
    public String toString() { return key; }
}
