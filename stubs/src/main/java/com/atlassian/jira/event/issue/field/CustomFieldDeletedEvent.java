// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.event.issue.field;

public class CustomFieldDeletedEvent {
    private final String customFieldId;
    private final CustomFieldDetails customField;

    public CustomFieldDeletedEvent(String customFieldId, CustomFieldDetails customField) {
        this.customFieldId = customFieldId;
        this.customField = customField;
    }

    public String getCustomFieldId() {
        return customFieldId;
    }

    public CustomFieldDetails getCustomField() {
        return customField;
    }
}
