// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.plugin.customfield;

import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.fields.CustomField;
import standin.data.JiraData;
import standin.data.ModuleDescriptorBase;

public class CustomFieldSearcherModuleDescriptor extends ModuleDescriptorBase<CustomFieldSearcher> {
    public CustomFieldSearcherModuleDescriptor(String completeKey, CustomFieldSearcher searcher) {
        super(completeKey, searcher);
    }

    /** The HTML of one statistics value (an option, a user, a number...) of the field. */
    public String getStatHtml(CustomField field, Object value, String urlPrefix) { return JiraData.html(value); }
}
