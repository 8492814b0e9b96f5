// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.avatar;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.net.URI;

public interface AvatarService {
    URI getAvatarURL(ApplicationUser remoteUser, ApplicationUser avatarUser, Avatar.Size size);

    URI getProjectAvatarURL(Project project, Avatar.Size size);
}
