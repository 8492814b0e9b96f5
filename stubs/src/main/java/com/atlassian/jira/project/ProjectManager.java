// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.project;

import standin.data.JiraData;

public class ProjectManager {
    private final JiraData data;

    public ProjectManager(JiraData data) { this.data = data; }

    public Project getProjectObj(Long id) {
        return data.projects.stream().filter(p -> p.getId().equals(id)).findFirst().orElse(null);
    }

    public Project getProjectObjByKeyIgnoreCase(String key) {
        return data.projects.stream().filter(p -> p.getKey().equalsIgnoreCase(key)).findFirst().orElse(null);
    }

    /** Project keys never change in the stand-in, so the current key is the key. */
    public Project getProjectByCurrentKey(String key) {
        return data.projects.stream().filter(p -> p.getKey().equals(key)).findFirst().orElse(null);
    }

    public Project getProjectObjByName(String name) {
        return data.projects.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public ProjectCategory getProjectCategory(Long id) {
        return data.projectCategories.stream().filter(c -> c.getId().equals(id)).findFirst().orElse(null);
    }

    public ProjectCategory getProjectCategoryForProject(Project project) { return project.getProjectCategory(); }
}
