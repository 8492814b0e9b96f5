// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;
import java.util.List;
import standin.data.JiraData;

public class CustomFieldManager {
    private final JiraData data;

    public CustomFieldManager(JiraData data) { this.data = data; }

    /** Takes the field id, e.g. {@code customfield_10100}. */
    public CustomField getCustomFieldObject(String id) {
        return data.customFields.stream().filter(f -> f.getId().equals(id)).findFirst().orElse(null);
    }

    public List<CustomField> getCustomFieldObjects() { return data.customFields; }
}
