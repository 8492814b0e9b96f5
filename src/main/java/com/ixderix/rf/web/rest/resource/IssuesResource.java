/*
 * Provides issue lookups under /issues: a picker search bounded by a rich filter's base query, and
 * a summary lookup for a dot-separated list of issue keys. Both run inside loggedRequest from
 * AbstractResource, answer through createResponseOk, and delegate to IssuesSearchService with the
 * current user taken from the request context.
 */
package com.ixderix.rf.web.rest.resource;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.ixderix.rf.collect.issues.IssuePickerIssue;
import com.ixderix.rf.collect.issues.IssuesSearchService;
import com.ixderix.rf.config.filters.RichFilterDef;
import com.ixderix.rf.helpers.RequestContextHelper;
import com.ixderix.rf.query.BaseQuery;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.web.rest.base.AbstractResource;
import com.ixderix.rf.web.rest.prefs.PreferencesHelper;
import com.ixderix.rf.web.rest.prefs.PreferencesValidator;

import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;

@Produces({
    MediaType.APPLICATION_JSON,
})
@UnrestrictedAccess
@AnonymousAllowed
@Path("/issues")
public final class IssuesResource extends AbstractResource {

    private static final Logger log = Utils.getLogger(IssuesResource.class);
    // Result cap for the picker search only; the summaries endpoint passes no limit.
    private static final int MAX_ISSUE_COUNT = 100;

    private final PreferencesHelper prefsHelper;
    private final IssuesSearchService searchService;

    @Inject
    public IssuesResource(
        RequestContextHelper requestHelper,
        PreferencesHelper prefsHelper,
        IssuesSearchService searchService
    ) {
        super(requestHelper);
        this.prefsHelper = prefsHelper;
        this.searchService = searchService;
    }

    @GET
    @Path("/picker")
    public Response getIssues(
        @QueryParam("rfid") @Nullable String richFilterId,
        @QueryParam("q") @Nullable String pickerQuery
    ) throws Exception {
        return loggedRequest(
            log,
            null,
            ctx -> {
                // A fresh validator is built from the request context, and the license is checked
                // before anything else.
                PreferencesValidator validator = prefsHelper.makeValidator(ctx).validateLicense();
                @Nullable
                final RichFilterDef richFilter = validator.validateRichFilter(
                    "rfid",
                    richFilterId
                );
                @Nullable
                final BaseQuery baseQuery = validator.validateBaseQuery("rfid", richFilter);
                // Must sit after both checks and before the search, so that failed checks end the
                // request before searchIssues is called.
                validator.throwBadRequestOnErrors();

                // The assert is evaluated only when assertions are enabled, and only records what
                // the preceding call leaves true.
                assert null != baseQuery;

                // Searches within the base query's Jira filter query using the picker text q,
                // returning at most 100 issues, on behalf of the requesting user.
                final List<IssuePickerIssue> result = searchService.searchIssues(
                    baseQuery.getJiraFilterQuery(),
                    pickerQuery,
                    MAX_ISSUE_COUNT,
                    ctx.user
                );

                return createResponseOk(result);
            }
        );
    }

    @GET
    @Path("/summaries")
    public Response getSummaries(@QueryParam("keys") @Nullable String issueKeyStr)
        throws SearchException {
        return loggedRequest(
            log,
            null,
            ctx -> {
                List<IssuePickerIssue> results;
                // A null, empty or whitespace-only keys value yields an empty list without calling
                // the service.
                if (StringUtils.isNotBlank(issueKeyStr)) {
                    // split takes a regex, so the dot is quoted; an unquoted dot would match every
                    // character and leave an empty array. For ABC-1.ABC-2 the service receives
                    // ABC-1 and ABC-2, and split drops trailing empty pieces, so ABC-1. gives just
                    // ABC-1.
                    results = searchService.getIssues(issueKeyStr.split(Pattern.quote(".")), ctx.user);
                } else {
                    results = Collections.emptyList();
                }
                return createResponseOk(results);
            }
        );
    }
}
