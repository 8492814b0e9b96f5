package com.ixderix.rf.web.rest.beans.gadget;

import com.atlassian.jira.user.ApplicationUser;
import com.ixderix.rf.collect.common.IssuesGadgetResults;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.query.BaseQuery;
import com.ixderix.rf.query.GadgetQuery;
import com.ixderix.rf.query.JqlQuery;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;

import org.codehaus.jackson.annotate.JsonProperty;
import org.eclipse.jdt.annotation.Nullable;

/**
 * URLs of various JIRA pages relevant to a gadget's current state.
 */
public class GadgetUrlsBean extends ReflectionToString {
    /**
     * URL of this gadget's Jira filter, which always reflects the full set of issues in the underlying gadget before any
     * quick filters / working query / worklog query has been applied.
     */
    @JsonProperty( "jiraFilterUrl" )
    @com.fasterxml.jackson.annotation.JsonProperty( "jiraFilterUrl" )
    public final String jiraFilterUrl;

    /**
     * URL of this gadget's current Jira filter, which includes the underlying gadget's Jira filter <b>and</b> all active
     * quick filters <b>and</b> working query.
     */
    @JsonProperty( "totalFilteredUrl" )
    @com.fasterxml.jackson.annotation.JsonProperty( "totalFilteredUrl" )
    public final String totalFilteredUrl;

    /**
     * Create a new gadget urls bean.
     *
     * @param jiraFilterUrl Jira filter URL
     * @param totalFilteredUrl total filtered URL
     */
    protected GadgetUrlsBean( final String jiraFilterUrl, final String totalFilteredUrl ) {
        this.jiraFilterUrl = jiraFilterUrl;
        this.totalFilteredUrl = totalFilteredUrl;
    }

    /**
     * Return a new {@code GadgetUrlsBean}.
     *
     * @param gadgetQuery the gadget query
     * @param jql Jira jql service
     * @param user current Jira user
     * @return newly-generated instance
     */
    private static GadgetUrlsBean of( final GadgetQuery gadgetQuery, final JqlHelper jql,
            final @Nullable ApplicationUser user ) {
        final BaseQuery baseQuery = gadgetQuery.getBaseQuery();
        // This is a relative URL, and the filter ID is appended without encoding.
        final String jiraFilterUrl = "/issues/?filter=" + baseQuery.getJiraFilterId();
        final JqlQuery jiraFilterQuery = baseQuery.getJiraFilterQuery();
        final JqlQuery filteredQuery = gadgetQuery.getJqlQuery();
        final String totalFilteredUrl;
        // An empty filtered query still produces an explicit jql parameter, sorted by key in
        // descending order.
        if ( JqlHelper.isEmptyQuery( filteredQuery ) )
            totalFilteredUrl = jiraFilterUrl + "&jql=" + Utils.urlEncode( "ORDER BY key DESC" );
        else if ( JqlHelper.queriesEqual( jiraFilterQuery, filteredQuery ) )
            totalFilteredUrl = jiraFilterUrl;
        else
            totalFilteredUrl = jiraFilterUrl + "&jql=" + Utils.urlEncode( jql.getSanitizedQueryString(
                    filteredQuery, user ) );
        return new GadgetUrlsBean( jiraFilterUrl, totalFilteredUrl );
    }

    /**
     * Return a new {@code GadgetUrlsBean}.
     *
     * @param results the query results
     * @param jql Jira jql service
     * @param user current Jira user
     * @return newly-generated instance
     */
    public static GadgetUrlsBean of( final IssuesGadgetResults results, final JqlHelper jql,
            final @Nullable ApplicationUser user ) {
        return of( results.getGadgetQuery(), jql, user );
    }
}
