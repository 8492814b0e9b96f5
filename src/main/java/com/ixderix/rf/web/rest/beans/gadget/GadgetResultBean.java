package com.ixderix.rf.web.rest.beans.gadget;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.collect.common.IssuesGadgetResults;
import com.ixderix.rf.collect.common.ResultError;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.web.rest.base.RichRequestCtx;

import java.util.Optional;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Base Gadget result bean.
 */
@JsonPropertyOrder( { "richFilter", "locale" } )
@com.fasterxml.jackson.annotation.JsonPropertyOrder( { "richFilter", "locale" } )
public abstract class GadgetResultBean extends ReflectionToString {
    /** Configuration data for the active rich filter. */
    @JsonProperty( "richFilter" )
    @com.fasterxml.jackson.annotation.JsonProperty( "richFilter" )
    public final RichFilterBean richFilter;

    /** Locale data. */
    @JsonProperty( "locale" )
    @com.fasterxml.jackson.annotation.JsonProperty( "locale" )
    public final LocaleData locale;

    /** The effective query results. */
    @JsonProperty( "query" )
    @com.fasterxml.jackson.annotation.JsonProperty( "query" )
    public final GadgetQueryBean query;

    /** The hit counts, if available. */
    @JsonProperty( "hitCounts" )
    @com.fasterxml.jackson.annotation.JsonProperty( "hitCounts" )
    public final HitCountsBean hitCounts;

    /** Information about any temporary gaps in RF's index, null if none. */
    @JsonSerialize( include = JsonSerialize.Inclusion.NON_NULL )
    @JsonProperty( "indexWarning" )
    @com.fasterxml.jackson.annotation.JsonProperty( "indexWarning" )
    @JsonInclude( JsonInclude.Include.NON_NULL )
    public final @Nullable IndexWarningBean indexWarning;

    /** JIRA's base URL. */
    @JsonProperty( "jiraBaseUrl" )
    @com.fasterxml.jackson.annotation.JsonProperty( "jiraBaseUrl" )
    public final String jiraBaseUrl;

    /** Error, if any. */
    @JsonSerialize( include = JsonSerialize.Inclusion.NON_NULL )
    @JsonProperty( "resultError" )
    @com.fasterxml.jackson.annotation.JsonProperty( "resultError" )
    @JsonInclude( JsonInclude.Include.NON_NULL )
    public final @Nullable ResultError error;

    /**
     * Constructor.
     *
     * @param ctx rich request context
     * @param indexWarning index warning, if any
     * @param results query results
     * @param jql Jira JQL help
     */
    protected GadgetResultBean( final RichRequestCtx< ? > ctx, final Optional< IndexWarningBean > indexWarning,
            final IssuesGadgetResults results, final JqlHelper jql ) {
        // The request context must carry a rich filter by the time a result bean is built.
        this.richFilter = new RichFilterBean( Utils.nn( ctx.richFilter ) );
        this.locale = new LocaleData( ctx );
        // The query and the hit counts are both derived from the same results, so they describe
        // the same run. ctx.user may be null.
        this.query = GadgetQueryBean.of( results, jql, ctx.user );
        this.hitCounts = HitCountsBean.of( results, ctx.i18n );
        // An empty Optional becomes null, and the NON_NULL settings then leave indexWarning out of
        // the JSON.
        this.indexWarning = indexWarning.orElse( null );
        this.jiraBaseUrl = ctx.canonicalBaseURL.toString();
        // Null when there is no error, and it is then left out of the JSON.
        this.error = results.getError();
    }

    /** Returns any index warning. */
    public @Nullable IndexWarningBean getIndexWarning() {
        return indexWarning;
    }

    /** Append information for logging. */
    public StringBuilder appendLogInfo( final StringBuilder sb ) {
        // Logs "42/100 issues" when an unfiltered count exists, otherwise "42 issues".
        // HitCountsBean keeps the unfiltered count only when it is larger, so equal counts log the
        // short form.
        sb.append( hitCounts.filteredHitCount );
        final Long unfiltered = hitCounts.unfilteredHitCount;
        if ( null != unfiltered )
            sb.append( "/" ).append( unfiltered.longValue() );
        return sb.append( " issues" );
    }

    /**
     * Return the hit counts.
     *
     * @return the hit counts from this result.
     */
    public HitCountsBean getHitCounts() {
        return hitCounts;
    }
}
