// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.project.version;

import standin.data.JiraData;

public class VersionManager {
    private final JiraData data;

    public VersionManager(JiraData data) { this.data = data; }

    public Version getVersion(Long id) {
        return data.projects.stream().flatMap(p -> p.versions.stream()).filter(v -> v.getId().equals(id))
                .findFirst().orElse(null);
    }
}
