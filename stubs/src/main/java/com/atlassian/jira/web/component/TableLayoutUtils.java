// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.web.component;

import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItem;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

public interface TableLayoutUtils {
    List<ColumnLayoutItem> getColumns(ApplicationUser user, List<String> fieldIds);
}
