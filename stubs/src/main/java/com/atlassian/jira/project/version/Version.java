// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.project.version;

import com.atlassian.jira.project.ProjectConstant;
import java.util.Date;

public class Version extends ProjectConstant {
    private final Long sequence;
    private final boolean released;
    private final boolean archived;

    public Version(Long id, String name, String description, Long projectId, long sequence, boolean released,
            boolean archived, Date releaseDate) {
        super(id, name, description, projectId);
        this.sequence = sequence;
        this.released = released;
        this.archived = archived;
    }

    public Long getSequence() { return sequence; }

    public boolean isReleased() { return released; }

    public boolean isArchived() { return archived; }
}
