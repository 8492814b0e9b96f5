package com.ixderix.rf.web.rest.beans.gadget;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.rest.RequestCtx;

import java.util.Optional;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Bean describing missing index data, the affected projects and an optional recovery URL.
 */
public final class IndexWarningBean extends ReflectionToString {
    /**
     * The warning message.
     */
    @JsonSerialize( include = JsonSerialize.Inclusion.NON_EMPTY )
    @JsonProperty( "message" )
    @com.fasterxml.jackson.annotation.JsonProperty( "message" )
    @JsonInclude( JsonInclude.Include.NON_EMPTY )
    public final String warningMsg;

    /**
     * Set of project keys for which index data is missing. May be {@code null}, which means all projects visible to the
     * current user are affected.
     */
    @JsonSerialize( include = JsonSerialize.Inclusion.NON_EMPTY )
    @JsonProperty( "projectKeys" )
    @com.fasterxml.jackson.annotation.JsonProperty( "projectKeys" )
    @JsonInclude( JsonInclude.Include.NON_EMPTY )
    public final @Nullable Set< String > projectKeys;

    /**
     * Recovery URL. If null, there is currently no way to recover the missing data.
     */
    @JsonSerialize( include = JsonSerialize.Inclusion.NON_EMPTY )
    @JsonProperty( "recoveryUrl" )
    @com.fasterxml.jackson.annotation.JsonProperty( "recoveryUrl" )
    @JsonInclude( JsonInclude.Include.NON_EMPTY )
    public final @Nullable String recoveryUrl;

    /**
     * Constructor.
     *
     * @param warningMsg warning message
     * @param projectKeys set of project keys for which index data is missing.
     * @param recoveryUrl recovery URL. Null if there is currently no way to recover the missing data.
     */
    private IndexWarningBean( final String warningMsg, final @Nullable Set< String > projectKeys,
            final @Nullable String recoveryUrl ) {
        // All three fields use NON_EMPTY. An empty message, empty set or empty URL is omitted, and
        // an empty set looks the same on the wire as null.
        this.warningMsg = warningMsg;
        this.projectKeys = projectKeys;
        this.recoveryUrl = recoveryUrl;
    }

    public String getWarningMsg() {
        return warningMsg;
    }

    /**
     * Create a new instance of {@code IndexWarningBean} indicating that all data for all projects is missing.
     *
     * @param warning warning message
     * @param recoveryUrl recovery URL.
     * @param ctx request context
     * @return a new instance of {@code IndexWarningBean}
     */
    @NonNullByDefault( { DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE } )
    public static IndexWarningBean unscoped( final Msg warning, final Optional< String > recoveryUrl,
            final RequestCtx ctx ) {
        // A null projectKeys means every project visible to the current user is affected. The
        // message text is resolved once here against the request context.
        return new IndexWarningBean( warning.get( ctx ), null, recoveryUrl.orElse( null ) );
    }

    /**
     * Create a new instance of {@code IndexWarningBean} indicating that all data for a set of projects is missing.
     *
     * @param warning warning message
     * @param visibleProjectKeys set of project keys for which index data is missing
     * @param recoveryUrl recovery URL. Empty if there is currently no way to recover the missing data.
     * @param ctx request context
     * @return a new instance of {@code IndexWarningBean}
     */
    @NonNullByDefault( { DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE } )
    public static IndexWarningBean forProjects( final Msg warning, final Set< @NonNull String > visibleProjectKeys,
            final Optional< String > recoveryUrl, final RequestCtx ctx ) {
        // The caller's set is stored by reference, so later changes to that set show up in this
        // bean.
        return new IndexWarningBean( warning.get( ctx ), visibleProjectKeys, recoveryUrl.orElse( null ) );
    }
}
