// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.entity.property;

public final class EntityPropertyType {
    private EntityPropertyType() {
    }

    /** The stand-in host has no entity properties, so no clause name is one. */
    public static boolean isJqlClause(String clauseName) {
        return false;
    }
}
