// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.search;

import com.atlassian.jira.sharing.SharePermission;
import com.atlassian.jira.sharing.SharedEntity;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;

import java.util.ArrayList;
import java.util.List;

/** A saved filter: a query with an id, name, owner and share permissions. */
public class SearchRequest implements SharedEntity {
    private Long id;
    private String name;
    private String description;
    private ApplicationUser owner;
    private Query query;
    private boolean useColumns;
    /**
     * Permissions go straight into this public list, and getPermissions returns that same list,
     * whereas Jira's SearchRequest takes and returns a SharePermissions set through setPermissions
     * and getPermissions.
     */
    public final List<SharePermission> permissions = new ArrayList<>();

    public SearchRequest() {
        this(new QueryImpl());
    }

    public SearchRequest(Query query) {
        this.query = query;
    }

    public SearchRequest(Query query, ApplicationUser owner, String name, String description, Long id) {
        this.query = query;
        this.owner = owner;
        this.name = name;
        this.description = description;
        this.id = id;
    }

    @Override
    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public ApplicationUser getOwner() {
        return owner;
    }

    public Query getQuery() {
        return query;
    }

    public void setQuery(Query query) {
        this.query = query;
    }

    public boolean useColumns() {
        return useColumns;
    }

    public void setUseColumns(boolean useColumns) {
        this.useColumns = useColumns;
    }

    @Override
    public Iterable<SharePermission> getPermissions() {
        return permissions;
    }
}
