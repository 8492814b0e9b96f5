// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.sharing.type;

public interface ShareType {
    ShareTypePermissionChecker getPermissionsChecker();

    /** The kind of a share; {@link #toString()} gives its lower-case name. */
    final class Name {
        public static final Name USER = new Name("user");
        public static final Name GROUP = new Name("group");
        public static final Name PROJECT = new Name("project");
        public static final Name GLOBAL = new Name("global");
        public static final Name AUTHENTICATED = new Name("authenticated");
        public static final Name PROJECT_UNKNOWN = new Name("project-unknown");
        public static final Name USER_UNKNOWN = new Name("user-unknown");
        public static final Name GROUP_UNKNOWN = new Name("group-unknown");

        private final String name;

        private Name(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
