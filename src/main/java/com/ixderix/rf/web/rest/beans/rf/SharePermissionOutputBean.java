/*
 * Describes Jira share permissions as JSON objects. Three shared constants carry only a type
 * string, while the nested subclasses add a label, an optional description and an optional icon
 * URL taken from a user, group, project role or project. Every variant emits a "type" field, and
 * the project variant nests its optional role as a further object. Each field carries both Jackson
 * 1 (codehaus) and Jackson 2 (fasterxml) annotations, so either mapper writes the same property
 * names.
 */
package com.ixderix.rf.web.rest.beans.rf;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.sharing.type.ShareType;
import com.atlassian.jira.user.ApplicationUser;
import com.ixderix.rf.util.ReflectionToString;

import org.codehaus.jackson.annotate.JsonProperty;
import org.eclipse.jdt.annotation.Nullable;

public class SharePermissionOutputBean extends ReflectionToString
{
    /**
     * Shared instances whose only content is the type, for example {"type":"public"}; they cannot
     * change, because the field is final and the constructor is private.
     */
    public static final SharePermissionOutputBean UNKNOWN = new SharePermissionOutputBean("project_unknown");
    public static final SharePermissionOutputBean ORGANIZATION = new SharePermissionOutputBean("organization");
    public static final SharePermissionOutputBean PUBLIC = new SharePermissionOutputBean("public");

    @JsonProperty
    @com.fasterxml.jackson.annotation.JsonProperty
    private final String type;

    /**
     * Private, so outside code gets instances only through the constants above or the nested
     * subclasses.
     */
    private SharePermissionOutputBean(String type)
    {
        this.type = type;
    }

    /**
     * Adds display data to the type; description and iconUrl may be null, and the constructor
     * stores them without checks.
     */
    public static class CustomSharePermissionOutputBean extends SharePermissionOutputBean
    {
        @JsonProperty
        @com.fasterxml.jackson.annotation.JsonProperty
        private final String label;

        @JsonProperty
        @com.fasterxml.jackson.annotation.JsonProperty
        private final String description;

        @JsonProperty
        @com.fasterxml.jackson.annotation.JsonProperty
        private final String iconUrl;

        public CustomSharePermissionOutputBean(String type, String label, @Nullable String description,
                                               @Nullable String iconUrl)
        {
            super(type);
            this.label = label;
            this.description = description;
            this.iconUrl = iconUrl;
        }
    }

    public static final class UserSharePermissionOutputBean extends CustomSharePermissionOutputBean
    {
        /**
         * applicationUser is the viewer handed to the avatar service as the remote user, while
         * user supplies both the label and the avatar. The resulting URI is turned into a string.
         */
        public UserSharePermissionOutputBean(@Nullable ApplicationUser applicationUser,
                                             ApplicationUser user, AvatarService avatarService)
        {
            super(ShareType.Name.USER.toString(),
                    user.getDisplayName(),
                    null, // no description
                    avatarService.getAvatarURL(applicationUser, user, Avatar.Size.SMALL).toString());
        }
    }

    public static final class GroupSharePermissionOutputBean extends CustomSharePermissionOutputBean
    {
        public GroupSharePermissionOutputBean(Group group)
        {
            super(ShareType.Name.GROUP.toString(),
                    group.getName(),
                    null, // no description
                    null);  //no icon url
        }

        /**
         * A project role is reported with the same "group" type as a plain group; it differs only
         * by carrying the role's description.
         */
        public GroupSharePermissionOutputBean(ProjectRole role)
        {
            super(ShareType.Name.GROUP.toString(),
                    role.getName(),
                    role.getDescription(),
                    null); //no icon url
        }
    }

    public static final class ProjectSharePermissionOutputBean extends CustomSharePermissionOutputBean
    {
        /**
         * Set only when the project share is limited to a role, and reuses the group bean's role
         * constructor; otherwise it is serialized as null.
         */
        @JsonProperty
        @com.fasterxml.jackson.annotation.JsonProperty
        final GroupSharePermissionOutputBean role;  // This can be null

        public ProjectSharePermissionOutputBean(Project project,
                                                @Nullable ProjectRole role,
                                                AvatarService avatarService)
        {
            super(ShareType.Name.PROJECT.toString(),
                    project.getName(),
                    project.getDescription(),
                    avatarService.getProjectAvatarURL(project, Avatar.Size.SMALL).toString());
            this.role = role != null
                    ? new GroupSharePermissionOutputBean(role)
                    : null;
        }
    }
}
