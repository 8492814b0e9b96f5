// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.CustomFieldType;

/** The type of the text fields. */
public class GenericTextCFType extends CustomFieldType<String, String> {
    public GenericTextCFType(String completeKey) { super(completeKey); }
}
