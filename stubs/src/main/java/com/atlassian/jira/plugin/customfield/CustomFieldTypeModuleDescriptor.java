// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.plugin.customfield;

import com.atlassian.jira.issue.customfields.CustomFieldType;
import standin.data.ModuleDescriptorBase;

public class CustomFieldTypeModuleDescriptor extends ModuleDescriptorBase<CustomFieldType<?, ?>> {
    public CustomFieldTypeModuleDescriptor(String completeKey, CustomFieldType<?, ?> type) { super(completeKey, type); }

    /** The host's own types have view and column-view templates. */
    public boolean isViewTemplateExists() { return true; }

    public boolean isColumnViewTemplateExists() { return true; }
}
