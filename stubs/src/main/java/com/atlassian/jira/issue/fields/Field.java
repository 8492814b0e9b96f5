// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.fields;

/** A field. The name key is the display name itself, so an i18n lookup of it falls back to the name. */
public class Field {
    private final String id;
    private final String name;

    public Field(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() { return id; }

    public String getName() { return name; }

    public String getNameKey() { return name; }

    @Override
    public String toString() { return id; }
}
