// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.plugin.customfield.CustomFieldTypeModuleDescriptor;
import java.util.Collections;
import java.util.Map;

/** A custom field type, known by its module key, e.g. {@code com.atlassian.jira.plugin.system.customfieldtypes:select}. */
public class CustomFieldType<T, S> {
    private final CustomFieldTypeModuleDescriptor descriptor;

    public CustomFieldType(String completeKey) { this.descriptor = new CustomFieldTypeModuleDescriptor(completeKey, this); }

    public String getKey() { return descriptor.getCompleteKey(); }

    public CustomFieldTypeModuleDescriptor getDescriptor() { return descriptor; }

    @SuppressWarnings("unchecked")
    public T getValueFromIssue(CustomField field, Issue issue) { return (T) issue.getCustomFieldValue(field); }

    /** The host's own types hand no extra template parameters. */
    public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem item) {
        return Collections.emptyMap();
    }
}
