// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.fields.config;

/** The one configuration of a custom field (the stand-in has no per-context configurations). */
public class FieldConfig {
    private final Long id;
    private final String fieldId;

    public FieldConfig(Long id, String fieldId) {
        this.id = id;
        this.fieldId = fieldId;
    }

    public Long getId() { return id; }

    public String getFieldId() { return fieldId; }
}
