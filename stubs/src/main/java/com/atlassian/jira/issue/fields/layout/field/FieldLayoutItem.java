// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.fields.layout.field;

/** A field's place in the one field layout; it only names the field. */
public class FieldLayoutItem {
    public FieldLayoutItem(String fieldId) { }
}
