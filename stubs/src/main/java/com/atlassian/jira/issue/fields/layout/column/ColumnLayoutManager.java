// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.fields.layout.column;

import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.user.ApplicationUser;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Users' navigator columns kept in memory, starting with those the data names (field ids by user name); a user
 * without columns of their own sees the default ones. Filters have no columns of their own.
 */
public class ColumnLayoutManager {
    private static final List<String> DEFAULT_COLUMNS = List.of("issuetype", "issuekey", "summary", "assignee",
            "reporter", "priority", "status", "resolution", "created", "updated", "duedate");
    private final FieldManager fieldManager;
    private final Map<String, List<NavigableField>> userColumns = new ConcurrentHashMap<>();

    public ColumnLayoutManager(FieldManager fieldManager, Map<String, List<String>> named) {
        this.fieldManager = fieldManager;
        named.forEach((user, ids) -> userColumns.put(user, fields(ids)));
    }

    public EditableUserColumnLayout getEditableUserColumnLayout(ApplicationUser user) {
        return new EditableUserColumnLayout(user, columns(user));
    }

    public void storeEditableUserColumnLayout(EditableUserColumnLayout layout) throws ColumnLayoutStorageException {
        userColumns.put(key(layout.getUser()), layout.getColumns());
    }

    public void restoreUserColumnLayout(ApplicationUser user) throws ColumnLayoutStorageException {
        userColumns.remove(key(user));
    }

    public boolean hasColumnLayout(SearchRequest filter) { return false; }

    /** Whether the user has stored columns of their own. */
    public boolean hasColumnLayout(ApplicationUser user) { return userColumns.containsKey(key(user)); }

    public ColumnLayout getColumnLayout(ApplicationUser user, SearchRequest filter) throws ColumnLayoutStorageException {
        return new ColumnLayout(columns(user).stream().map(ColumnLayoutItem::new).collect(Collectors.toList()));
    }

    private List<NavigableField> columns(ApplicationUser user) {
        return userColumns.getOrDefault(key(user), fields(DEFAULT_COLUMNS));
    }

    private List<NavigableField> fields(List<String> ids) {
        return ids.stream().map(fieldManager::getNavigableField).filter(Objects::nonNull).collect(Collectors.toList());
    }

    private static String key(ApplicationUser user) { return user == null ? "" : user.getKey(); }
}
