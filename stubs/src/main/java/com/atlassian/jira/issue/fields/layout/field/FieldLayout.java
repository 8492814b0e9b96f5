// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.fields.layout.field;

/** The one field layout of the stand-in: every field is shown. */
public class FieldLayout {
    public FieldLayoutItem getFieldLayoutItem(String fieldId) { return new FieldLayoutItem(fieldId); }

    public boolean isFieldHidden(String fieldId) { return false; }
}
