package com.ixderix.rf.web.rest.resource;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.portal.PortalPage;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.ixderix.rf.config.filters.queue.RichQueueViewDef;
import com.ixderix.rf.config.filters.quick.SmartFilterClauseDef;
import com.ixderix.rf.config.filters.quick.SmartFilterDef;
import com.ixderix.rf.config.filters.value.CustomValueColor;
import com.ixderix.rf.config.manage.QrfSearchRequestManager;
import com.ixderix.rf.config.manage.RichFiltersManager;
import com.ixderix.rf.exceptions.BadRequestException;
import com.ixderix.rf.exceptions.UnauthorizedException;
import com.ixderix.rf.exceptions.missing.NoSuchCustomRatioException;
import com.ixderix.rf.exceptions.missing.NoSuchCustomValueException;
import com.ixderix.rf.exceptions.missing.NoSuchDynamicFilterException;
import com.ixderix.rf.exceptions.missing.NoSuchRichFilterException;
import com.ixderix.rf.exceptions.missing.NoSuchRichQueueException;
import com.ixderix.rf.exceptions.missing.NoSuchRichViewColumnException;
import com.ixderix.rf.exceptions.missing.NoSuchRichViewException;
import com.ixderix.rf.exceptions.missing.NoSuchSmartFilterClauseException;
import com.ixderix.rf.exceptions.missing.NoSuchSmartFilterException;
import com.ixderix.rf.exceptions.missing.NoSuchStaticFilterException;
import com.ixderix.rf.exceptions.missing.NoSuchTimeSeriesException;
import com.ixderix.rf.exceptions.validation.ColorValidationException;
import com.ixderix.rf.exceptions.validation.DynamicFilterValidationException;
import com.ixderix.rf.exceptions.validation.NameValidationException;
import com.ixderix.rf.exceptions.validation.RichQueueValidationException;
import com.ixderix.rf.exceptions.validation.RichViewValidationException;
import com.ixderix.rf.exceptions.validation.SmartFilterValidationException;
import com.ixderix.rf.helpers.DashboardsHelper;
import com.ixderix.rf.helpers.LicensingHelper;
import com.ixderix.rf.helpers.PermissionsHelper;
import com.ixderix.rf.helpers.RequestContextHelper;
import com.ixderix.rf.query.JqlQuery;
import com.ixderix.rf.query.QuickFilterClause;
import com.ixderix.rf.query.WorkingQuery;
import com.ixderix.rf.stats.base.BaseValKey;
import com.ixderix.rf.stats.base.BaseValue;
import com.ixderix.rf.stats.base.RatioBaseValue;
import com.ixderix.rf.stats.base.TotalType;
import com.ixderix.rf.stats.base.ValueType;
import com.ixderix.rf.stats.date.DateMapper;
import com.ixderix.rf.stats.series.SeriesValue;
import com.ixderix.rf.stats.vals.display.DisplayKey;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.data.TimedValidation;
import com.ixderix.rf.util.data.ValidColor;
import com.ixderix.rf.util.data.ValidDescription;
import com.ixderix.rf.util.data.ValidName;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.base.AbstractResource;
import com.ixderix.rf.web.rest.beans.ErrorBean;
import com.ixderix.rf.web.rest.beans.LicenseStatusBean;
import com.ixderix.rf.web.rest.beans.rf.CustomRatioInputBean;
import com.ixderix.rf.web.rest.beans.rf.CustomValueInputBean;
import com.ixderix.rf.web.rest.beans.rf.CustomValueOutputBean;
import com.ixderix.rf.web.rest.beans.rf.DashboardOutputBean;
import com.ixderix.rf.web.rest.beans.rf.DynamicFilterInputBean;
import com.ixderix.rf.web.rest.beans.rf.DynamicFilterOutputBean;
import com.ixderix.rf.web.rest.beans.rf.FindDashboardsResultBean;
import com.ixderix.rf.web.rest.beans.rf.ReorderInputBean;
import com.ixderix.rf.web.rest.beans.rf.RichFilterInputBean;
import com.ixderix.rf.web.rest.beans.rf.RichFilterListBean;
import com.ixderix.rf.web.rest.beans.rf.RichQueueInputBean;
import com.ixderix.rf.web.rest.beans.rf.RichQueueOutputBean;
import com.ixderix.rf.web.rest.beans.rf.RichQueueViewInputBean;
import com.ixderix.rf.web.rest.beans.rf.RichQueueViewOutputBean;
import com.ixderix.rf.web.rest.beans.rf.RichViewColumnInputBean;
import com.ixderix.rf.web.rest.beans.rf.RichViewColumnOutputBean;
import com.ixderix.rf.web.rest.beans.rf.RichViewInputBean;
import com.ixderix.rf.web.rest.beans.rf.RichViewOutputBean;
import com.ixderix.rf.web.rest.beans.rf.SharePermissionOutputBean;
import com.ixderix.rf.web.rest.beans.rf.SmartFilterClauseInputBean;
import com.ixderix.rf.web.rest.beans.rf.SmartFilterClauseOutputBean;
import com.ixderix.rf.web.rest.beans.rf.SmartFilterInputBean;
import com.ixderix.rf.web.rest.beans.rf.SmartFilterOutputBean;
import com.ixderix.rf.web.rest.beans.rf.StaticFilterInputBean;
import com.ixderix.rf.web.rest.beans.rf.StaticFilterOutputBean;
import com.ixderix.rf.web.rest.beans.rf.TimeSeriesInputBean;
import com.ixderix.rf.web.rest.beans.rf.TimeSeriesOutputBean;
import com.ixderix.rf.web.rest.beans.rf.ValidationResultBean;
import com.ixderix.rf.web.rest.config.ConfigHelper;
import com.ixderix.rf.web.rest.service.RichFilterHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import lombok.val;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;

@Produces(MediaType.APPLICATION_JSON)
@UnrestrictedAccess
@AnonymousAllowed
@Path("/rich-filters")
public final class RichFiltersResource extends AbstractResource {
    @SuppressWarnings("unused")
    private static final Logger log = Utils.getLogger(RichFiltersResource.class);

    /**
     * Field ids that seed the columns of createExampleRichView. Each id is run through
     * validateNavigableField, and ids that come back null are filtered out, so the example view
     * gets only the fields the validator accepts and may end up with fewer than these seven
     * columns.
     */
    private static final List<String> EXAMPLE_VIEW_COLUMNS = Immutable.immutableList(
            "issuetype", "issuekey", "priority", "summary", "assignee", "status", "resolution"
    );

    /**
     * Upper bound on the page size of findRichFilters. A larger maxResults is clamped rather than
     * rejected, so 2000 becomes 500. The clamp runs before the negative check, so -3 stays -3 and
     * is rejected there.
     */
    private static final int MAX_FILTER_RESULTS = 500;

    private final QrfSearchRequestManager searchRequestManager;
    /**
     * Receives nearly every read and write below. Most calls pass the ids taken from the path
     * together with the caller's user.
     */
    private final RichFiltersManager richFiltersManager;
    private final PermissionsHelper permissionsHelper;
    private final DashboardsHelper dashboardsHelper;
    private final LicensingHelper licensingHelper;
    private final ConfigHelper configHelper;
    private final RichFilterHelper richFilterHelper;

    /**
     * requestHelper is handed to AbstractResource. The other collaborators are stored in final
     * fields that every handler of this instance shares.
     */
    @Inject
    public RichFiltersResource(
            RequestContextHelper requestHelper,
            QrfSearchRequestManager searchRequestManager,
            RichFiltersManager richFiltersManager,
            PermissionsHelper permissionsHelper,
            DashboardsHelper dashboardsHelper,
            LicensingHelper licensingHelper,
            ConfigHelper configHelper,
            RichFilterHelper richFilterHelper
    ) {
        super(requestHelper);
        this.searchRequestManager = searchRequestManager;
        this.richFiltersManager = richFiltersManager;
        this.permissionsHelper = permissionsHelper;
        this.dashboardsHelper = dashboardsHelper;
        this.licensingHelper = licensingHelper;
        this.configHelper = configHelper;
        this.richFilterHelper = richFilterHelper;
    }

    /**
     * Reports the plugin license state without building a request context. A non-null error key
     * from LicensingHelper wins and yields an invalid status that carries that key. Otherwise the
     * status is valid and carries the value of getPluginLicenseExpirationDateMillis, which may
     * itself be null. Both outcomes go out through createResponseOk, so a caller must read the
     * bean rather than the HTTP status to tell them apart.
     */
    @GET
    @Path("license-status")
    public Response checkLicenseStatus()
    {
        @Nullable String licenseErrorKey = licensingHelper.getPluginLicenseErrorKey();
        if (null != licenseErrorKey) {
            return createResponseOk(LicenseStatusBean.invalid(licenseErrorKey));
        } else {
            @Nullable Long licenseExpiration = licensingHelper.getPluginLicenseExpirationDateMillis();
            return createResponseOk(LicenseStatusBean.valid(licenseExpiration));
        }
    }

    /**
     * Checks a single JQL clause with the validator's no-timeout variant and wraps the outcome in
     * a timed ValidationResultBean. Unless the validator throws, the handler always answers
     * through createResponseOk, so the verdict for a null or bad jql travels inside the bean, not
     * in the status code.
     */
    @GET
    @Path("validate-jql-clause")
    public Response validateJqlClause(@QueryParam("jql") final @Nullable String jql)
    {
        val ctx = makeRequest();
        val validator = configHelper.makeValidator(ctx);
        val result = validator.validateJqlClauseNoTimeout("jql", jql);
        val bean = ValidationResultBean.timed(result);
        return createResponseOk(bean);
    }

    /**
     * Same flow as validateJqlClause, but validates a whole queue query. validateLength is
     * forwarded as the raw query string, so how it is parsed, and what an absent value means, is
     * left to the validator.
     */
    @GET
    @Path("validate-jql-query")
    public Response validateJqlQuery(
            @QueryParam("jql") final @Nullable String jql,
            @QueryParam("validateLength") final @Nullable String validateLength)
    {
        val ctx = makeRequest();
        val validator = configHelper.makeValidator(ctx);
        val result = validator.validateQueueQueryNoTimeout("jql", jql, validateLength);
        val bean = ValidationResultBean.timed(result);
        return createResponseOk(bean);
    }

    /**
     * Pages through the rich filters that match q. Unless showTotal is true, one row more than
     * maxResults is requested, and the presence of that extra row alone sets hasMoreElements, so
     * no total has to be counted. With showTotal the manager is asked for the total and for
     * exactly maxResults rows. The numbers arrive as strings and are parsed here, so a non-numeric
     * value becomes a field error in the ErrorBean.
     */
    @GET
    @Path("search")
    public Response findRichFilters(
            @QueryParam("q") final @Nullable String query,
            @QueryParam("startAt") final @DefaultValue("0") String startAtStr,
            @QueryParam("access") final @DefaultValue("query") String access,
            @QueryParam("maxResults") final @DefaultValue("50") String maxResultsStr,
            @QueryParam("showTotal") final @DefaultValue("false") String showTotalStr,
            @QueryParam("advancedSearch") final @DefaultValue("false") String advancedSearchStr
    ) throws BadRequestException
    {
        val ctx = makeRequest();
        val errors = new ErrorBean(ctx);
        // Any access value other than exactly "edit" selects queryable filters. That includes the
        // default "query" and a differently cased "Edit".
        final boolean queryable = ObjectUtils.notEqual(access, "edit");
        final int maxResults, startAt;
        final boolean showTotal = Boolean.parseBoolean(showTotalStr);
        final boolean advancedSearch = Boolean.parseBoolean(advancedSearchStr);

        // parseInt reports a failure as a NumberFormatException whose message is the parameter
        // name, and that name becomes the error key. maxResults is parsed first, so when both
        // values are malformed only maxResults is reported. The clamp to MAX_FILTER_RESULTS
        // happens inside the same expression.
        try {
            maxResults = Math.min(parseInt(maxResultsStr, "maxResults"), MAX_FILTER_RESULTS);
            startAt = parseInt(startAtStr, "startAt");
        } catch (NumberFormatException ex) {
            errors.addError(Utils.nn(ex.getMessage()), Msg.of("com.ixderix.qrf.error.invalid-numeric-parameter"));
            return createResponseBadRequest(errors);
        }

        // Negative values are collected rather than thrown one by one, so startAt=-1 with
        // maxResults=-1 yields a single bad request naming both fields. Zero passes: maxResults=0
        // without showTotal requests one row, returns an empty page, and sets hasMoreElements when
        // that row exists.
        if (maxResults < 0) errors.addError("maxResults", Msg.of("com.ixderix.qrf.error.invalid-numeric-parameter"));
        if (startAt < 0) errors.addError("startAt", Msg.of("com.ixderix.qrf.error.invalid-numeric-parameter"));
        errors.throwBadRequestOnErrors();

        // In probe mode the limit is maxResults plus one, e.g. 51 for the default of 50. The final
        // argument converts each match through toJiraFilterSearchResultFunction, using this
        // request's ctx.
        final var results = richFiltersManager.findRichFilters(
                query,
                queryable,
                startAt,
                showTotal ? maxResults : maxResults + 1,
                showTotal,
                advancedSearch,
                ctx.user,
                f -> richFilterHelper.toJiraFilterSearchResultFunction.apply(f, ctx)
        );

        // The sublist drops the probe row. The min guards short pages: 30 results with
        // maxResults=50 are kept whole, while 51 results are cut to 50.
        val rfBuilder = new RichFilterListBean.Builder(
                results.richFilters.subList(0, Math.min(maxResults, results.richFilters.size())),
                maxResults,
                startAt,
                query
        );

        // With showTotal the builder gets the manager's total. Otherwise more elements exist
        // exactly when the probe row came back, e.g. a list of size 51 against a maxResults of 50.
        if (showTotal) rfBuilder.total(results.total); else rfBuilder.hasMoreElements(results.richFilters.size() > maxResults);

        return createResponseOk(rfBuilder.build());
    }

    /**
     * Returns one rich filter in the same search-result shape that findRichFilters uses. The user
     * is ctx.user rather than getUserOrThrow, so the call is made even when nobody is logged in,
     * and access is decided by the manager. The assert only fires when JVM assertions are enabled.
     */
    @GET
    @Path("search/{id}")
    public Response findRichFilter(
            final @PathParam("id") Long richFilterId
    ) throws NoSuchRichFilterException
    {
        assert null != richFilterId;
        val ctx = makeRequest();
        final var results = richFiltersManager.findRichFilter(
                richFilterId,
                ctx.user,
                f -> richFilterHelper.toJiraFilterSearchResultFunction.apply(f, ctx)
        );
        return createResponseOk(results);
    }

    /**
     * Loads the rich filter, then the Jira search request it points to, looked up as the caller.
     * The last-used date is touched only when updateUsedDate is literally true; null and false
     * both skip it. Because both lookups come first, a missing rich filter throws before any usage
     * is recorded.
     */
    @GET
    @Path("{id}")
    public Response getRichFilter(
            final @PathParam("id") Long richFilterId,
            final @QueryParam("updateUsedDate") @Nullable Boolean updateUsedDate
    ) throws NoSuchRichFilterException
    {
        assert null != richFilterId;
        val ctx = makeRequest();
        val richFilter = richFiltersManager.getRichFilter(richFilterId, ctx.user);
        final var searchRequest = searchRequestManager.getSearchRequestById(ctx.user, richFilter.getJiraFilterId());
        if (TRUE.equals(updateUsedDate)) {
            richFiltersManager.updateRichFilterLastUsage(richFilterId);
        }
        return createResponseOk(richFilterHelper.makeRichFilterBean(richFilter, searchRequest, ctx));
    }

    /**
     * Lists the dashboards found for a rich filter and is limited to Jira administrators. The
     * admin check runs before the rich filter is loaded, so a non-admin gets UnauthorizedException
     * even for an id that does not exist.
     */
    @GET
    @Path("{id}/dashboards")
    public Response findRichFilterDashboards(
            final @PathParam("id") Long richFilterId
    ) throws UnauthorizedException, NoSuchRichFilterException
    {
        assert null != richFilterId;
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();
        if (! permissionsHelper.isJiraAdmin(user)) {
            throw new UnauthorizedException(Msg.of("com.ixderix.qrf.error.message.search-dashboards.admin-only"));
        }
        val richFilter = richFiltersManager.getRichFilter(richFilterId, user);
        // findDashboards returns a pair. Its right side is the dashboard list converted below, and
        // its left side is passed unchanged as the second argument of FindDashboardsResultBean.
        val findDashboardsResult = dashboardsHelper.findDashboards(richFilter.getId());
        val dashboards = findDashboardsResult.getRight();
        final List<DashboardOutputBean> beans;
        // An empty result reuses the immutable empty list instead of allocating one. Otherwise the
        // list is sized to the dashboard count and filled by makeDashboardBean in the order the
        // helper returned.
        if (dashboards.isEmpty()) {
            beans = Immutable.immutableList();
        } else {
            beans = new ArrayList<>(dashboards.size());
            for (val dashboard : dashboards) beans.add(makeDashboardBean(dashboard, ctx));
        }
        return createResponseOk(new FindDashboardsResultBean(beans, findDashboardsResult.getLeft()));
    }

    /**
     * Creates a rich filter on top of an existing Jira filter. The name, the description and the
     * Jira filter are all validated before throwBadRequestOnErrors, so one response lists every
     * bad field. The validated SearchRequest is reused for the response bean instead of being
     * looked up again.
     */
    @POST
    public Response createRichFilter(RichFilterInputBean input)
            throws UnauthorizedException, BadRequestException
    {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();

        final var validator = configHelper.makeValidator(ctx);
        final var name = validator.validateName("name", input.name);
        final var description = validator.validateDescription("description", input.description);
        final var jiraFilter = validator.validateJiraFilter("jiraFilter", input.jiraFilterId);
        validator.throwBadRequestOnErrors();

        final var created = richFiltersManager.createRichFilter(Utils.nn(name), description, Utils.nn(jiraFilter), user);
        return createResponseCreated(richFilterHelper.makeRichFilterBean(created, jiraFilter, ctx));
    }

    /**
     * Partial update. Each input field the client left null is passed to the manager as null, and
     * only the fields that are present are validated. advancedOptions is passed through without
     * validation here.
     */
    @PUT
    @Path("{rid}")
    public Response updateRichFilter(
            final @PathParam("rid") Long richFilterId,
            final RichFilterInputBean updates
    ) throws UnauthorizedException, NoSuchRichFilterException, BadRequestException
    {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();

        final var validator = configHelper.makeValidator(ctx);
        final ValidName nameUpdate =
                Optional.ofNullable(updates.name)
                .map(update -> validator.validateName("name", update))
                .orElse(null);
        final ValidDescription descriptionUpdate =
                Optional.ofNullable(updates.description)
                .map(update -> validator.validateDescription("description", update))
                .orElse(null);
        final SearchRequest filterUpdate =
                Optional.ofNullable(updates.jiraFilterId)
                .map(update -> validator.validateJiraFilter("jiraFilter", update))
                .orElse(null);
        // adminUserNames is resolved into a set of users by validateUsers, with its errors keyed
        // admins. A null list passes null to the manager.
        final Set<ApplicationUser> adminsUpdate =
                Optional.ofNullable(updates.adminUserNames)
                .map(update -> validator.validateUsers("admins", update))
                .orElse(null);
        final var optionsUpdate = updates.advancedOptions;
        validator.throwBadRequestOnErrors();

        final var updated = richFiltersManager.updateRichFilter(richFilterId, nameUpdate, descriptionUpdate,
                filterUpdate, adminsUpdate, optionsUpdate, user);

        // Reuses the search request validated above when the Jira filter was part of the update.
        // Otherwise it is fetched as the caller, using the id stored on the updated rich filter.
        final var searchRequest = (null != filterUpdate)
                ? filterUpdate
                : searchRequestManager.getSearchRequestById(user, updated.getJiraFilterId());
        return createResponseUpdated(richFilterHelper.makeRichFilterBean(updated, searchRequest, ctx));
    }

    /**
     * Loads the filter first, so a wrong id raises NoSuchRichFilterException before anything is
     * deleted. The manager then deletes the loaded object on behalf of the caller.
     */
    @DELETE
    @Path("{id}")
    public Response deleteRichFilter(
            final @PathParam("id") Long richFilterId
    ) throws NoSuchRichFilterException, UnauthorizedException
    {
        assert null != richFilterId;
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();
        val filter = richFiltersManager.getRichFilter(richFilterId, user);
        richFiltersManager.deleteRichFilter(filter, user);
        return createResponseDeleted();
    }

    /**
     * Copies a rich filter under a new name; only input.name is read from the body. A null id
     * yields an untranslated 400 before any validation. Unlike most handlers, a
     * NoSuchRichFilterException raised inside the try is caught and answered as a bad request
     * instead of being propagated.
     */
    @POST
    @Path("{id}/copy")
    public Response copyRichFilter(@PathParam("id") @Nullable Long copiedRichFilterId, RichFilterInputBean input)
            throws UnauthorizedException, BadRequestException {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();
        if (null == copiedRichFilterId)
            return createResponseBadRequestUntranslated("Missing ID parameter.", ctx);

        try {
            final var validator = configHelper.makeValidator(ctx);
            val copyName = validator.validateName("name", input.name);
            validator.throwBadRequestOnErrors();

            assert null != copyName;
            val copy = richFiltersManager.copyRichFilter(copiedRichFilterId, copyName, user);
            // The response bean needs the copy's Jira filter, which is fetched as the caller by
            // the id stored on the copy.
            val jiraFilter = searchRequestManager.getSearchRequestById(user, copy.getJiraFilterId());

            return createResponseCreated(richFilterHelper.makeRichFilterBean(copy, jiraFilter, ctx));
        } catch (NoSuchRichFilterException e) {
            return createResponseBadRequest(e, ctx);
        }
    }

    /**
     * Returns all three quick-filter kinds of a rich filter in one map with the keys smartFilters,
     * staticFilters and dynamicFilters, each holding an array in the manager's order. Each list
     * comes from its own manager call with ctx.user, so a missing rich filter fails on the first
     * call, the smart filters.
     */
    @GET
    @Path("{id}/quick-filters")
    public Response listQuickFilters(
            final @PathParam("id") Long richFilterId
    ) throws NoSuchRichFilterException
    {
        val ctx = makeRequest();
        val smartFilters = richFiltersManager
                .listSmartFilters(richFilterId, ctx.user)
                .stream()
                .map(filter -> richFilterHelper.makeSmartFilterBean(filter, ctx))
                .toArray(SmartFilterOutputBean[]::new);
        val staticFilters = richFiltersManager
                .listStaticFilters(richFilterId, ctx.user)
                .stream()
                .map(filter -> richFilterHelper.makeStaticFilterBean(filter, ctx))
                .toArray(StaticFilterOutputBean[]::new);
        val dynamicFilters = richFiltersManager
                .listDynamicFilters(richFilterId, ctx.user)
                .stream()
                .map(filter -> richFilterHelper.makeDynamicFilterBean(filter, ctx))
                .toArray(DynamicFilterOutputBean[]::new);
        final Map<String, Object> result = new HashMap<>();
        result.put("smartFilters", smartFilters);
        result.put("staticFilters", staticFilters);
        result.put("dynamicFilters", dynamicFilters);
        return createResponseOk(result);
    }

    /**
     * Static filters of one rich filter, as an array of beans in the manager's order. A rich
     * filter without any yields an empty array.
     */
    @GET
    @Path("{id}/static-filters")
    public Response listStaticFilters(
            final @PathParam("id") Long richFilterId
    ) throws NoSuchRichFilterException
    {
        val ctx = makeRequest();
        val beans = richFiltersManager
                .listStaticFilters(richFilterId, ctx.user)
                .stream()
                .map(filter -> richFilterHelper.makeStaticFilterBean(filter, ctx))
                .toArray(StaticFilterOutputBean[]::new);
        return createResponseOk(beans);
    }

    /**
     * Reads one static filter. Both path ids go to the manager, and the declared
     * NoSuchRichFilterException and NoSuchStaticFilterException cover the two ways the lookup can
     * miss.
     */
    @GET
    @Path("{rid}/static-filters/{sid}")
    public Response getStaticFilter(
            final @PathParam("rid") Long richFilterId,
            final @PathParam("sid") Integer staticFilterId
    ) throws NoSuchRichFilterException, NoSuchStaticFilterException
    {
        val ctx = makeRequest();
        val filter = richFiltersManager.getStaticFilter(richFilterId, staticFilterId, ctx.user);
        val bean = richFilterHelper.makeStaticFilterBean(filter, ctx);
        return createResponseOk(bean);
    }

    /**
     * Creates a static filter from label, cssColor and jql. The label is validated under the error
     * key name. The jql is fully validated: its result is what gets stored, and the whole
     * validation object is also given to the bean builder. A NameValidationException raised by the
     * manager after the validator has passed is answered as a 400 on name.
     */
    @POST
    @Consumes(APPLICATION_JSON)
    @Path("{id}/static-filters")
    public Response createStaticFilter(
            final @PathParam("id") Long richFilterId,
            StaticFilterInputBean input
    ) throws UnauthorizedException, NoSuchRichFilterException, BadRequestException
    {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();

        final var validator = configHelper.makeValidator(ctx);
        final var name = validator.validateName("name", input.label);
        final var color = validator.validateColor("cssColor", input.cssColor);
        final var clauseValidation = validator.validateFilterClauseFully("jql", input.jql);
        validator.throwBadRequestOnErrors();

        try {
            final var created = richFiltersManager.createStaticFilter(richFilterId, Utils.nn(name), Utils.nn(color), Utils.nn(clauseValidation.result), user);
            final var bean = richFilterHelper.makeStaticFilterBean(created, clauseValidation, ctx);
            return createResponseCreated(bean);
        } catch (NameValidationException e) {
            return createResponseBadRequest("name", e, ctx);
        }
    }

    /**
     * Partial update of a static filter. Each field is validated only when present, and errors on
     * the label use the key label. The jql validation is kept as an Optional, so its result goes
     * to the manager and the validation itself to the bean builder, both null when jql was
     * omitted. A name the manager rejects becomes a 400 on label.
     */
    @PUT
    @Path("{rid}/static-filters/{sid}")
    public Response updateStaticFilter(
            final @PathParam("rid") Long richFilterId,
            final @PathParam("sid") Integer staticFilterId,
            final StaticFilterInputBean updates
    ) throws NoSuchRichFilterException, NoSuchStaticFilterException, UnauthorizedException, BadRequestException
    {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();

        final var validator = configHelper.makeValidator(ctx);
        final ValidName nameUpdate = Optional.ofNullable(updates.label)
                .map(update -> validator.validateName("label", update)).orElse(null);
        final ValidColor colorUpdate = Optional.ofNullable(updates.cssColor)
                .map(update -> validator.validateColor("cssColor", update))
                .orElse(null);
        Optional<TimedValidation<QuickFilterClause>> jqlUpdate = Optional.ofNullable(updates.jql)
                .map(update -> validator.validateFilterClauseFully("jql", update));
        validator.throwBadRequestOnErrors();

        try {
            final var updated = richFiltersManager.updateStaticFilter(richFilterId, staticFilterId, nameUpdate, colorUpdate,
                    jqlUpdate.map(v -> v.result).orElse(null), user);
            val bean = richFilterHelper.makeStaticFilterBean(updated, jqlUpdate.orElse(null), ctx);
            return createResponseUpdated(bean);
        } catch (NameValidationException e) {
            return createResponseBadRequest("label", e, ctx);
        }

    }

    /**
     * Deletes a static filter as the caller. Only NoSuchRichFilterException is declared, so
     * whether a missing static filter id counts as an error is up to the manager.
     */
    @DELETE
    @Consumes(APPLICATION_JSON)
    @Path("{rid}/static-filters/{sid}")
    public Response deleteStaticFilter(
            final @PathParam("rid") Long richFilterId,
            final @PathParam("sid") Integer staticFilterId
    ) throws UnauthorizedException, NoSuchRichFilterException
    {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();
        richFiltersManager.deleteStaticFilter(richFilterId, staticFilterId, user);
        return createResponseDeleted();
    }

    /**
     * Reorders a static filter. When op.isFirst() is true the target id is null, which places the
     * filter first. Otherwise op.urlAfter must name the sibling to place it after, and the numeric
     * id is taken from that URL.
     */
    @POST
    @Consumes(APPLICATION_JSON)
    @Path("{rid}/static-filters/{sid}/move")
    public Response moveStaticFilter(
            final ReorderInputBean op,
            final @PathParam("rid") Long richFilterId,
            final @PathParam("sid") Integer staticFilterId)
            throws UnauthorizedException, NoSuchRichFilterException, NoSuchStaticFilterException
    {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();
        final Integer afterId;
        if (op.isFirst()) {
            afterId = null;
        } else {
            // The prefix is quoted so that its slashes and the rich filter id match literally.
            // find() searches anywhere in the string, so a full URL works, and with no end anchor,
            // trailing segments after the id are tolerated. Example: with richFilterId 7,
            // ".../rich-filters/7/static-filters/12/" gives afterId 12, while a URL under rich
            // filter 8 does not match and gets an untranslated 400.
            final String regex = Pattern.quote("/rich-filters/" + richFilterId + "/static-filters/") + "([0-9]+)/?";
            final Pattern p = Pattern.compile(regex);
            final Matcher matcher = p.matcher(Utils.nn(op.urlAfter));
            if (! matcher.find()) {
                return createResponseBadRequestUntranslated("Invalid destination: " + op.urlAfter, ctx);
            }
            afterId = Integer.valueOf(Utils.nn(matcher.group(1)), 10);
        }

        richFiltersManager.moveStaticFilter(richFilterId, staticFilterId, afterId, user);
        return createResponseMoved();
    }

    /**
     * Dynamic filters of one rich filter, as an array of beans, in the same shape as
     * listStaticFilters.
     */
    @GET
    @Path("{id}/dynamic-filters")
    public Response listDynamicFilters(
            final @PathParam("id") Long richFilterId
    ) throws NoSuchRichFilterException
    {
        val ctx = makeRequest();
        val beans = richFiltersManager
                .listDynamicFilters(richFilterId, ctx.user)
                .stream()
                .map(filter -> richFilterHelper.makeDynamicFilterBean(filter, ctx))
                .toArray(DynamicFilterOutputBean[]::new);
        return createResponseOk(beans);
    }

    /**
     * Reads one dynamic filter scoped by both path ids; either lookup may miss, as the declared
     * exceptions show.
     */
    @GET
    @Path("{rid}/dynamic-filters/{sid}")
    public Response getDynamicFilter(
            final @PathParam("rid") Long richFilterId,
            final @PathParam("sid") Integer dynamicFilterId
    ) throws NoSuchRichFilterException, NoSuchDynamicFilterException
    {
        val ctx = makeRequest();
        val filter = richFiltersManager.getDynamicFilter(richFilterId, dynamicFilterId, ctx.user);
        val bean = richFilterHelper.makeDynamicFilterBean(filter, ctx);
        return createResponseOk(bean);
    }

    /**
     * Creates a dynamic filter from input.key alone, which the validator turns into a handler. If
     * the manager refuses that handler, it throws DynamicFilterValidationException, which is
     * answered as a 400 on key.
     */
    @POST
    @Consumes(APPLICATION_JSON)
    @Path("{id}/dynamic-filters")
    public Response createDynamicFilter(
            final @PathParam("id") Long richFilterId,
            final DynamicFilterInputBean input
    ) throws UnauthorizedException, NoSuchRichFilterException, BadRequestException
    {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();

        final var validator = configHelper.makeValidator(ctx);
        final var handler = validator.validateDynamicFilterHandler("key", input.key);
        validator.throwBadRequestOnErrors();

        assert null != handler;
        try {
            final var created = richFiltersManager.createDynamicFilter(richFilterId, handler, user);
            return createResponseCreated(richFilterHelper.makeDynamicFilterBean(created, ctx));
        } catch (DynamicFilterValidationException e) {
            return createResponseBadRequest("key", e, ctx);
        }
    }

    /**
     * Updates a dynamic filter without a validator. Each flag becomes true only when it equals
     * TRUE, so an omitted flag is sent as false, not as unchanged. The options are passed to the
     * manager as received.
     */
    @PUT
    @Path("{rid}/dynamic-filters/{sid}")
    public Response updateDynamicFilter(
            final @PathParam("rid") Long richFilterId,
            final @PathParam("sid") Integer dynamicFilterId,
            final DynamicFilterInputBean updates
    ) throws UnauthorizedException, NoSuchRichFilterException, NoSuchDynamicFilterException
    {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();
        final boolean sortUpdate = updates.isNaturallySorted == TRUE;
        final boolean direction = updates.reverseOptionsOrder == TRUE;
        final var updated = richFiltersManager.updateDynamicFilter(
                richFilterId, dynamicFilterId, sortUpdate, direction, updates.options, user);
        return createResponseUpdated(richFilterHelper.makeDynamicFilterBean(updated, ctx));
    }

    /**
     * Deletes a dynamic filter as the caller; a missing dynamic filter id is left to the manager.
     */
    @DELETE
    @Path("{rid}/dynamic-filters/{sid}")
    public Response deleteDynamicFilter(
            final @PathParam("rid") Long richFilterId,
            final @PathParam("sid") Integer dynamicFilterId
    ) throws UnauthorizedException, NoSuchRichFilterException
    {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();
        richFiltersManager.deleteDynamicFilter(richFilterId, dynamicFilterId, user);
        return createResponseDeleted();
    }

    /**
     * Same reorder scheme as moveStaticFilter, using the dynamic-filters segment. For example,
     * ".../rich-filters/7/dynamic-filters/4" gives afterId 4.
     */
    @POST
    @Consumes(APPLICATION_JSON)
    @Path("{rid}/dynamic-filters/{sid}/move")
    public Response moveDynamicFilter(
            final ReorderInputBean op,
            final @PathParam("rid") Long richFilterId,
            final @PathParam("sid") Integer dynamicFilterId)
            throws UnauthorizedException, NoSuchRichFilterException, NoSuchDynamicFilterException
    {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();
        final Integer afterId;
        if (op.isFirst()) {
            afterId = null;
        } else {
            final String regex = Pattern.quote("/rich-filters/" + richFilterId + "/dynamic-filters/") + "([0-9]+)/?";
            final Pattern p = Pattern.compile(regex);
            final Matcher matcher = p.matcher(Utils.nn(op.urlAfter));
            if (! matcher.find()) {
                return createResponseBadRequestUntranslated("Invalid destination: " + op.urlAfter, ctx);
            }
            afterId = Integer.valueOf(Utils.nn(matcher.group(1)), 10);
        }

        richFiltersManager.moveDynamicFilter(richFilterId, dynamicFilterId, afterId, user);
        return createResponseMoved();
    }

    /**
     * Smart filters of one rich filter as an array of beans, read with ctx.user.
     */
    @GET
    @Path("{rid}/smart-filters")
    public Response listSmartFilters(
            final @PathParam("rid") Long richFilterId
    ) throws NoSuchRichFilterException
    {
        val ctx = makeRequest();
        val beans = richFiltersManager.listSmartFilters(richFilterId, ctx.user)
                .stream()
                .map(filter -> richFilterHelper.makeSmartFilterBean(filter, ctx))
                .toArray(SmartFilterOutputBean[]::new);
        return createResponseOk(beans);
    }

    /**
     * Reads one smart filter and converts it to its bean.
     */
    @GET
    @Path("{rid}/smart-filters/{sid}")
    public Response getSmartFilter(
            final @PathParam("rid") Long richFilterId,
            final @PathParam("sid") Integer smartFilterId
    ) throws NoSuchRichFilterException, NoSuchSmartFilterException
    {
        val ctx = makeRequest();
        val smartFilter = richFiltersManager.getSmartFilter(richFilterId, smartFilterId, ctx.user);
        val bean = richFilterHelper.makeSmartFilterBean(smartFilter, ctx);
        return createResponseOk(bean);
    }

    /**
     * Creates a smart filter from a name and the two flags hasColors and hasLabels. The flags are
     * validated together into TagTypes under the key tag-types. A name the manager rejects after
     * validation becomes a 400 on name.
     */
    @POST
    @Consumes(APPLICATION_JSON)
    @Path("{rid}/smart-filters")
    public Response createSmartFilter(
            final @PathParam("rid") Long richFilterId,
            final SmartFilterInputBean input
    ) throws UnauthorizedException, NoSuchRichFilterException, BadRequestException
    {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();

        final var validator = configHelper.makeValidator(ctx);
        final var name = validator.validateName("name", input.name);
        final var tagTypes = validator.validateTagTypes("tag-types", input.hasColors, input.hasLabels);
        validator.throwBadRequestOnErrors();

        try {
            assert null != name;
            assert null != tagTypes;
            final var created = richFiltersManager.createSmartFilter(richFilterId, name, tagTypes, user);
            val bean = richFilterHelper.makeSmartFilterBean(created, ctx);
            return createResponseCreated(bean);
        } catch (NameValidationException e) {
            return createResponseBadRequest("name", e, ctx);
        }
    }

    /**
     * Updates a smart filter. The name is optional, but the tag types are always validated from
     * hasColors and hasLabels. Omitting both flags therefore still produces a TagTypes value, or
     * an error, that is sent to the manager.
     */
    @PUT
    @Path("{rid}/smart-filters/{sid}")
    public Response updateSmartFilter(
            final @PathParam("rid") Long richFilterId,
            final @PathParam("sid") Integer smartFilterId,
            final SmartFilterInputBean updates
    ) throws UnauthorizedException, NoSuchRichFilterException, NoSuchSmartFilterException, BadRequestException
    {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();

        final var validator = configHelper.makeValidator(ctx);
        final ValidName nameUpdate =
                Optional.ofNullable(updates.name)
                        .map(update -> validator.validateName("name", update))
                        .orElse(null);
        final SmartFilterDef.TagTypes tagTypesUpdate = validator.validateTagTypes("tag-types", updates.hasColors, updates.hasLabels);
        validator.throwBadRequestOnErrors();

        try {
            final var updated = richFiltersManager.updateSmartFilter(
                    richFilterId,
                    smartFilterId,
                    nameUpdate,
                    tagTypesUpdate,
                    user
            );
            val bean = richFilterHelper.makeSmartFilterBean(updated, ctx);
            return createResponseUpdated(bean);
        } catch (NameValidationException e) {
            return createResponseBadRequest("label", e, ctx);
        }
    }

    /**
     * Deletes a smart filter as the caller.
     */
    @DELETE
    @Path("{rid}/smart-filters/{sid}")
    public Response deleteSmartFilter(
            final @PathParam("rid") Long richFilterId,
            final @PathParam("sid") Integer smartFilterId
    ) throws UnauthorizedException, NoSuchRichFilterException
    {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();
        richFiltersManager.deleteSmartFilter(richFilterId, smartFilterId, user);
        return createResponseDeleted();
    }

    /**
     * Same reorder scheme as moveStaticFilter, using the smart-filters segment. op.urlAfter must
     * name a smart filter of this rich filter.
     */
    @POST
    @Consumes(APPLICATION_JSON)
    @Path("{rid}/smart-filters/{sid}/move")
        public Response moveSmartFilter(
            final ReorderInputBean op,
            final @PathParam("rid") Long richFilterId,
            final @PathParam("sid") Integer smartFilterId)
            throws UnauthorizedException, NoSuchRichFilterException, NoSuchSmartFilterException
    {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();
        final Integer afterId;
        if (op.isFirst()) {
            afterId = null;
        } else {
            final String regex = Pattern.quote("/rich-filters/" + richFilterId + "/smart-filters/") + "([0-9]+)/?";
            final Pattern p = Pattern.compile(regex);
            final Matcher matcher = p.matcher(Utils.nn(op.urlAfter));
            if (! matcher.find()) {
                return createResponseBadRequestUntranslated("Invalid destination: " + op.urlAfter, ctx);
            }
            afterId = Integer.valueOf(Utils.nn(matcher.group(1)), 10);
        }

        richFiltersManager.moveSmartFilter(richFilterId, smartFilterId, afterId, user);
        return createResponseMoved();
    }

    /**
     * Copies a smart filter under a new name, with tag types taken from the request rather than
     * from the source. Validation runs inside the try, and a name the manager rejects becomes a
     * 400 on name.
     */
    @POST
    @Consumes(APPLICATION_JSON)
    @Path("{rid}/smart-filters/{sid}/copy")
    public Response copySmartFilter(
            final @PathParam("rid") Long richFilterId,
            final @PathParam("sid") Integer smartFilterId,
            final SmartFilterInputBean input
    ) throws UnauthorizedException, NoSuchRichFilterException, NoSuchSmartFilterException, BadRequestException
    {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();

        final var validator = configHelper.makeValidator(ctx);
        try {
            val copyName = validator.validateName("name", input.name);
            val copyTags = validator.validateTagTypes("tag-types", input.hasColors, input.hasLabels);
            validator.throwBadRequestOnErrors();

            assert null != copyName;
            val copy = richFiltersManager.copySmartFilter(richFilterId, smartFilterId, copyName, copyTags, user);
            val bean = richFilterHelper.makeSmartFilterBean(copy, ctx);
            return createResponseCreated(bean);
        } catch (NameValidationException e) {
            return createResponseBadRequest("name", e, ctx);
        }
    }

    /**
     * Lists the clauses directly from the loaded smart filter instead of making a separate manager
     * call. Each bean gets the parent smart filter and no validation result.
     */
    @GET
    @Path("{rid}/smart-filters/{sid}/clauses")
    public Response listSmartFilterClauses(
            final @PathParam("rid") Long richFilterId,
            final @PathParam("sid") Integer smartFilterId
    ) throws NoSuchRichFilterException, NoSuchSmartFilterException
    {
        val ctx = makeRequest();
        val smartFilter = richFiltersManager.getSmartFilter(richFilterId, smartFilterId, ctx.user);
        final SmartFilterClauseOutputBean[] beans = smartFilter
                .getSmartFilterClauses()
                .stream()
                .map(clause -> richFilterHelper.makeSmartFilterClauseBean(smartFilter, Utils.nn(clause), null, ctx))
                .toArray(SmartFilterClauseOutputBean[]::new);
        return createResponseOk(beans);
    }

    /**
     * Creates a clause in a smart filter. The parent is loaded before the clause is created, so a
     * wrong id fails before anything is written, and the bean builder needs the parent. The
     * manager takes color before name. Rejections from the manager are mapped: name and color
     * errors go to their fields, and any other SmartFilterValidationException becomes a 400
     * without a field.
     */
    @POST
    @Consumes(APPLICATION_JSON)
    @Path("{rid}/smart-filters/{sid}/clauses")
    public Response createSmartFilterClause(
            final @PathParam("rid") Long richFilterId,
            final @PathParam("sid") Integer smartFilterId,
            final SmartFilterClauseInputBean input
    ) throws UnauthorizedException, NoSuchRichFilterException, NoSuchSmartFilterException, BadRequestException
    {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();

        final var validator = configHelper.makeValidator(ctx);
        final var name = validator.validateName("name", input.label);
        final var color = validator.validateColor("color", input.color);
        final var clauseValidation = validator.validateFilterClauseFully("jql", input.jql);
        validator.throwBadRequestOnErrors();

        try {
            final var smartFilter = richFiltersManager.getSmartFilter(richFilterId, smartFilterId, user);
            final var created = richFiltersManager.createSmartFilterClause(richFilterId, smartFilterId,
                    Utils.nn(color), Utils.nn(name), Utils.nn(clauseValidation.result), user);
            final var bean = richFilterHelper.makeSmartFilterClauseBean(smartFilter, created, clauseValidation, ctx);
            return createResponseCreated(bean);
        } catch (NameValidationException e) {
            return createResponseBadRequest("name", e, ctx);
        } catch (ColorValidationException e) {
            return createResponseBadRequest("color", e, ctx);
        } catch (SmartFilterValidationException e) {
            return createResponseBadRequest(e, ctx);
        }
    }

    /**
     * Partial update of a clause. The parent smart filter is loaded before validation, so a wrong
     * smart filter id throws before any field errors are gathered. An omitted jql, color or label
     * becomes a null argument, and the jql validation, when there is one, goes to the bean
     * builder.
     */
    @PUT
    @Path("{rid}/smart-filters/{sid}/clauses/{cid}")
    public Response updateSmartFilterClause(
            final @PathParam("rid") Long richFilterId,
            final @PathParam("sid") Integer smartFilterId,
            final @PathParam("cid") Integer smartFilterClauseId,
            final SmartFilterClauseInputBean updates
    ) throws UnauthorizedException, NoSuchRichFilterException, NoSuchSmartFilterException, NoSuchSmartFilterClauseException, BadRequestException
    {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();

        final var validator = configHelper.makeValidator(ctx);
        final SmartFilterDef smartFilter = richFiltersManager.getSmartFilter(richFilterId, smartFilterId, user);
        final Optional<TimedValidation<QuickFilterClause>> jqlUpdate =
                Optional.ofNullable(updates.jql)
                        .map(update -> validator.validateFilterClauseFully("jql", update));
        final @Nullable ValidColor colorUpdate = Optional.ofNullable(updates.color)
                .map(update -> validator.validateColor("color", update))
                .orElse(null);
        final @Nullable ValidName nameUpdate =
                Optional.ofNullable(updates.label)
                        .map(update -> validator.validateName("name", update))
                        .orElse(null);
        validator.throwBadRequestOnErrors();

        try {
            final SmartFilterClauseDef updated = richFiltersManager.updateSmartFilterClause(
                    richFilterId, smartFilterId, smartFilterClauseId,
                    colorUpdate,
                    nameUpdate,
                    jqlUpdate.map(v -> v.result).orElse(null),
                    user
            );
            val bean = richFilterHelper.makeSmartFilterClauseBean(smartFilter, updated, jqlUpdate.orElse(null), ctx);
            return createResponseCreated(bean);
        } catch (NameValidationException e) {
            return createResponseBadRequest("label", e, ctx);
        } catch (ColorValidationException e) {
            return createResponseBadRequest("color", e, ctx);
        }
    }

    /**
     * The destination URL must include both this rich filter and this smart filter. For example,
     * ".../rich-filters/7/smart-filters/3/clauses/9" gives afterId 9, while a clause URL under
     * another smart filter is rejected.
     */
    @POST
    @Consumes(APPLICATION_JSON)
    @Path("{rid}/smart-filters/{sid}/clauses/{cid}/move")
    public Response moveSmartFilterClause(
            final ReorderInputBean op,
            final @PathParam("rid") Long richFilterId,
            final @PathParam("sid") Integer smartFilterId,
            final @PathParam("cid") Integer smartFilterClauseId
    ) throws UnauthorizedException, NoSuchRichFilterException, NoSuchSmartFilterClauseException
    {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();
        final Integer afterId;
        if (op.isFirst()) {
            afterId = null;
        } else {
            final String regex = Pattern.quote(
                    "/rich-filters/" + richFilterId +
                            "/smart-filters/" + smartFilterId +
                            "/clauses/") + "([0-9]+)/?";
            final Pattern p = Pattern.compile(regex);
            final Matcher matcher = p.matcher(Utils.nn(op.urlAfter));
            if (! matcher.find()) {
                return createResponseBadRequestUntranslated("Invalid destination: " + op.urlAfter, ctx);
            }
            afterId = Integer.valueOf(Utils.nn(matcher.group(1)), 10);
        }

        richFiltersManager.moveSmartFilterClause(
                richFilterId, smartFilterId, smartFilterClauseId, afterId, user);
        return createResponseMoved();
    }

    /**
     * Deletes a clause as the caller. Only a missing rich filter is declared as an exception.
     */
    @DELETE
    @Path("{rid}/smart-filters/{sid}/clauses/{cid}")
    public Response deleteSmartFilterClause(
            final @PathParam("rid") Long richFilterId,
            final @PathParam("sid") Integer smartFilterId,
            final @PathParam("cid") Integer smartFilterClauseId
    ) throws UnauthorizedException, NoSuchRichFilterException
    {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();
        richFiltersManager.deleteSmartFilterClause(richFilterId, smartFilterId, smartFilterClauseId, user);
        return createResponseDeleted();
    }

    /**
     * The rich filter is loaded once and shared by every view bean. Loading it first also makes a
     * wrong id fail before the views are listed.
     */
    @GET
    @Path("{rid}/rich-views")
    public Response listRichViews(
            final @PathParam("rid") Long richFilterId
    ) throws NoSuchRichFilterException
    {
        val ctx = makeRequest();
        val richFilter = richFiltersManager.getRichFilter(richFilterId, ctx.user);
        final RichViewOutputBean[] beans = richFiltersManager.listRichViews(richFilterId, ctx.user).stream()
                .map(view -> richFilterHelper.makeRichViewBean(Utils.nn(view), richFilter, ctx))
                .toArray(RichViewOutputBean[]::new);
        return createResponseOk(beans);
    }

    /**
     * Loads the view and then its rich filter, both as ctx.user, because the view bean is built
     * from both.
     */
    @GET
    @Path("{rid}/rich-views/{pid}")
    public Response getRichView(
            final @PathParam("rid") Long richFilterId,
            final @PathParam("pid") Integer richViewId
    ) throws NoSuchRichFilterException, NoSuchRichViewException
    {
        val ctx = makeRequest();
        val view = richFiltersManager.getRichView(richFilterId, richViewId, ctx.user);
        val richFilter = richFiltersManager.getRichFilter(richFilterId, ctx.user);
        val bean = richFilterHelper.makeRichViewBean(view, richFilter, ctx);
        return createResponseOk(bean);
    }

    /**
     * Creates an empty rich view with no columns. showTotalsRow is false unless the request sets
     * it. The rich filter is read after the create so it can be passed to the bean builder.
     */
    @POST
    @Consumes(APPLICATION_JSON)
    @Path("{rid}/rich-views")
    public Response createRichView(
            final @PathParam("rid") Long richFilterId,
            final RichViewInputBean input
    ) throws UnauthorizedException, NoSuchRichFilterException, BadRequestException
    {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();

        final var validator = configHelper.makeValidator(ctx);
        final var name = validator.validateName("name", input.name);
        final boolean showTotalsRow = Utils.defaultIfNull(input.showTotalsRow, FALSE);
        validator.throwBadRequestOnErrors();

        assert null != name;
        try {
            final var created = richFiltersManager.createRichView(
                    richFilterId,
                    name,
                    showTotalsRow,
                    Collections.emptyList(),
                    user
            );
            val richFilter = richFiltersManager.getRichFilter(richFilterId, user);
            val bean = richFilterHelper.makeRichViewBean(created, richFilter, ctx);
            return createResponseCreated(bean);
        } catch (NameValidationException e) {
            return createResponseBadRequest("name", e, ctx);
        }
    }

    /**
     * Works like createRichView, but seeds the view with EXAMPLE_VIEW_COLUMNS. Those columns are
     * validated under the key _ and after the last throwBadRequestOnErrors, so a field the
     * validator rejects is dropped from the view instead of failing the request.
     */
    @POST
    @Consumes(APPLICATION_JSON)
    @Path("{rid}/rich-views/example")
    public Response createExampleRichView(
            final @PathParam("rid") Long richFilterId,
            final RichViewInputBean input
    ) throws UnauthorizedException, NoSuchRichFilterException, BadRequestException
    {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();

        final var validator = configHelper.makeValidator(ctx);
        final var name = validator.validateName("name", input.name);
        final boolean showTotalsRow = Utils.defaultIfNull(input.showTotalsRow, FALSE);
        validator.throwBadRequestOnErrors();

        try {
            final var exampleCols = EXAMPLE_VIEW_COLUMNS
                    .stream()
                    .map(c -> validator.validateNavigableField("_", c))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            final var created = richFiltersManager.createRichView(richFilterId, Utils.nn(name), showTotalsRow, exampleCols, user);
            val richFilter = richFiltersManager.getRichFilter(richFilterId, user);
            val bean = richFilterHelper.makeRichViewBean(created, richFilter, ctx);
            return createResponseCreated(bean);
        } catch (NameValidationException e) {
            return createResponseBadRequest("name", e, ctx);
        }
    }

    /**
     * Partial update of a rich view. showTotalsRow is forwarded as a nullable Boolean, so null
     * reaches the manager as is. A name the manager rejects becomes a 400 on name.
     */
    @PUT
    @Path("{rid}/rich-views/{pid}")
    public Response updateRichView(
            final @PathParam("rid") Long richFilterId,
            final @PathParam("pid") Integer richViewId,
            final RichViewInputBean updates
    ) throws UnauthorizedException, NoSuchRichFilterException, NoSuchRichViewException, BadRequestException
    {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();

        final var validator = configHelper.makeValidator(ctx);
        final ValidName nameUpdate =
                Optional.ofNullable(updates.name)
                        .map(update -> validator.validateName("name", update))
                        .orElse(null);
        final @Nullable Boolean showTotalsUpdate = updates.showTotalsRow;
        validator.throwBadRequestOnErrors();

        try {
            final var updated = richFiltersManager.updateRichView(
                    richFilterId,
                    richViewId,
                    nameUpdate,
                    showTotalsUpdate,
                    user
            );
            val richFilter = richFiltersManager.getRichFilter(richFilterId, user);
            val bean = richFilterHelper.makeRichViewBean(updated, richFilter, ctx);
            return createResponseUpdated(bean);
        } catch (NameValidationException e) {
            return createResponseBadRequest("name", e, ctx);
        }
    }

    /**
     * Same reorder scheme as moveStaticFilter, using the rich-views segment. For example,
     * ".../rich-filters/7/rich-views/2" gives afterId 2.
     */
    @POST
    @Consumes(APPLICATION_JSON)
    @Path("{rid}/rich-views/{pid}/move")
    public Response moveRichView(
            final ReorderInputBean op, 
            final @PathParam("rid") Long richFilterId,
            final @PathParam("pid") Integer richViewId
    ) throws UnauthorizedException, NoSuchRichFilterException, NoSuchRichViewException
    {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();;
        final Integer afterId;
        if (op.isFirst()) {
            afterId = null;
        } else {
            final String regex = Pattern.quote("/rich-filters/" + richFilterId + "/rich-views/") + "([0-9]+)/?";
            final Pattern p = Pattern.compile(regex);
            final Matcher matcher = p.matcher(Utils.nn(op.urlAfter));
            if (! matcher.find()) {
                return createResponseBadRequestUntranslated("Invalid destination: " + op.urlAfter, ctx);
            }
            afterId = Integer.valueOf(Utils.nn(matcher.group(1)), 10);
        }

        richFiltersManager.moveRichView(richFilterId, richViewId, afterId, user);
        return createResponseMoved();
    }

    /**
     * Deletes a rich view as the caller.
     */
    @DELETE
    @Path("{rid}/rich-views/{pid}")
    public Response deleteRichView(
            final @PathParam("rid") Long richFilterId,
            final @PathParam("pid") Integer richViewId
    ) throws UnauthorizedException, NoSuchRichFilterException
    {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();
        richFiltersManager.deleteRichView(richFilterId, richViewId, user);
        return createResponseDeleted();
    }

    /**
     * Copies a rich view under a new name. showTotalsRow is forwarded as given, including null,
     * whereas createRichView turns null into false.
     */
    @POST
    @Consumes(APPLICATION_JSON)
    @Path("{rid}/rich-views/{pid}/copy")
    public Response copyRichView(
            final @PathParam("rid") Long richFilterId,
            final @PathParam("pid") Integer richViewId,
            final RichViewInputBean input
    ) throws UnauthorizedException, NoSuchRichFilterException, NoSuchRichViewException, BadRequestException
    {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();

        try {
            final var validator = configHelper.makeValidator(ctx);
            val copyName = validator.validateName("name", input.name);
            val showTotalsRow = input.showTotalsRow;
            validator.throwBadRequestOnErrors();

            assert null != copyName;
            val copy = richFiltersManager.copyRichView(richFilterId, richViewId, copyName, showTotalsRow, user);
            val richFilter = richFiltersManager.getRichFilter(richFilterId, user);
            val bean = richFilterHelper.makeRichViewBean(copy, richFilter, ctx);
            return createResponseCreated(bean);
        } catch (NameValidationException e) {
            return createResponseBadRequest("name", e, ctx);
        }
    }

    /**
     * Lists a view's columns. The rich filter is loaded first because the column beans need it,
     * and only NoSuchRichFilterException is declared, so a wrong view id is handled by the
     * manager.
     */
    @GET
    @Path("{rid}/rich-views/{pid}/columns")
    public Response listRichViewColumns(
            final @PathParam("rid") Long richFilterId,
            final @PathParam("pid") Integer richViewId
    ) throws NoSuchRichFilterException
    {
        val ctx = makeRequest();
        val richFilter = richFiltersManager.getRichFilter(richFilterId, ctx.user);
        final RichViewColumnOutputBean[] beans = richFiltersManager
                .listRichViewColumns(richFilterId, richViewId, ctx.user)
                .stream()
                .map(column -> richFilterHelper.makeRichViewColumnBean(Utils.nn(column), richFilter, ctx))
                .toArray(RichViewColumnOutputBean[]::new);
        return createResponseOk(beans);
    }

    /**
     * Adds one column to a rich view. The kind of column depends on which of fieldId,
     * smartFilterId, customValueId or specialColumnTypeId is set, checked in that order, and each
     * branch also requires every property after it to be null. Example: fieldId together with
     * smartFilterId fails in the fieldId branch, and smartFilterId 3 with customValueId 5 fails in
     * the smartFilterId branch. A RichViewValidationException from the manager becomes a 400 on
     * the property that chose the branch.
     */
    @POST
    @Consumes(APPLICATION_JSON)
    @Path("{rid}/rich-views/{pid}/columns")
    public Response createRichViewColumn(
            final @PathParam("rid") Long richFilterId,
            final @PathParam("pid") Integer richViewId,
            final RichViewColumnInputBean input
    ) throws UnauthorizedException, NoSuchRichFilterException, NoSuchRichViewException, NoSuchSmartFilterException, NoSuchCustomValueException, BadRequestException, RichViewValidationException
    {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();
        final String fieldId = input.fieldId;
        final Integer smartFilterId = input.smartFilterId;
        final Integer customValueId = input.customValueId;
        final String specialColumnTypeId = input.specialColumnTypeId;
        // Field columns are the only kind whose id is validated here, as a navigable field, before
        // the manager is called.
        if (null != fieldId) {
            if (null == smartFilterId && null == customValueId && null == specialColumnTypeId) {
                final var validator = configHelper.makeValidator(ctx);
                final var field = validator.validateNavigableField("fieldId", fieldId);
                validator.throwBadRequestOnErrors();
                // The assert message carries the whole input bean, so a failed assert shows what
                // the client sent.
                assert null != field : input;
                try {
                    final var created = richFiltersManager.createRichViewFieldColumn(richFilterId, richViewId, field, user);
                    val richFilter = richFiltersManager.getRichFilter(richFilterId, user);
                    val bean = richFilterHelper.makeRichViewColumnBean(created, richFilter, ctx);
                    return createResponseCreated(bean);
                } catch (RichViewValidationException e) {
                    return createResponseBadRequest("fieldId", e, ctx);
                }
            } else {
                return createResponseBadRequestUntranslated("Only one of fieldId, smartFilterId, customValueId or specialColumnTypeId properties must be specified.", ctx);
            }
        } else if (null != smartFilterId) {
            if (null == customValueId && null == specialColumnTypeId) {
                try {
                    final var created = richFiltersManager.createRichViewSmartColumn(richFilterId, richViewId, smartFilterId, user);
                    val richFilter = richFiltersManager.getRichFilter(richFilterId, user);
                    val bean = richFilterHelper.makeRichViewColumnBean(created, richFilter, ctx);
                    return createResponseCreated(bean);
                } catch (RichViewValidationException e) {
                    return createResponseBadRequest("smartFilterId", e, ctx);
                }
            } else {
                return createResponseBadRequestUntranslated("Only one of smartFilterId, customValueId or specialColumnTypeId properties must be specified.", ctx);
            }
        } else if (null != customValueId) {
            if (null == specialColumnTypeId) {
                try {
                    final var created = richFiltersManager.createRichViewCustomColumn(richFilterId, richViewId, customValueId, user);
                    val richFilter = richFiltersManager.getRichFilter(richFilterId, user);
                    val bean = richFilterHelper.makeRichViewColumnBean(created, richFilter, ctx);
                    return createResponseCreated(bean);
                } catch (RichViewValidationException e) {
                    return createResponseBadRequest("customValueId", e, ctx);
                }
            } else {
                return createResponseBadRequestUntranslated("Only one of customValueId or specialColumnTypeId properties must be specified.", ctx);
            }
        } else if (null != specialColumnTypeId) {
            final var validator = configHelper.makeValidator(ctx);
            final var specialColumnType = validator.validateSpecialColumn(specialColumnTypeId);
            validator.throwBadRequestOnErrors();
            try {
                final var created = richFiltersManager.createRichViewSpecialColumn(richFilterId, richViewId, Utils.nn(specialColumnType),
                        user);
                val richFilter = richFiltersManager.getRichFilter(richFilterId, user);
                val bean = richFilterHelper.makeRichViewColumnBean(created, richFilter, ctx);
                return createResponseCreated(bean);
            } catch (RichViewValidationException e) {
                return createResponseBadRequest("specialColumnTypeId", e, ctx);
            }
        } else {
            return createResponseBadRequestUntranslated("Request must specify exactly one of the properties fieldId, smartFilterId or customValueId .", ctx);
        }
    }

    /**
     * The destination URL must include both this rich filter and this view. For example,
     * ".../rich-filters/7/rich-views/2/columns/15" gives afterId 15.
     */
    @POST
    @Consumes(APPLICATION_JSON)
    @Path("{rid}/rich-views/{pid}/columns/{cid}/move")
    public Response moveRichViewColumn(
            final ReorderInputBean op,
            final @PathParam("rid") Long richFilterId,
            final @PathParam("pid") Integer richViewId,
            final @PathParam("cid") Integer richViewColumnId
    ) throws UnauthorizedException, NoSuchRichFilterException, NoSuchRichViewColumnException
    {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();;
        final Integer afterId;
        if (op.isFirst()) {
            afterId = null;
        } else {
            final String regex = Pattern.quote(
                    "/rich-filters/" + richFilterId + "/rich-views/" + richViewId + "/columns/") + "([0-9]+)/?";
            final Pattern p = Pattern.compile(regex);
            final Matcher matcher = p.matcher(Utils.nn(op.urlAfter));
            if (! matcher.find()) {
                return createResponseBadRequestUntranslated("Invalid destination: " + op.urlAfter, ctx);
            }
            afterId = Integer.valueOf(Utils.nn(matcher.group(1)), 10);
        }

        richFiltersManager.moveRichViewColumn(richFilterId, richViewId, richViewColumnId, afterId, user);
        return createResponseMoved();
    }

    /**
     * Deletes a column as the caller; a missing view or column id is left to the manager.
     */
    @DELETE
    @Path("{rid}/rich-views/{pid}/columns/{cid}")
    public Response deleteRichViewColumn(
            final @PathParam("rid") Long richFilterId,
            final @PathParam("pid") Integer richViewId,
            final @PathParam("cid") Integer richViewColumnId
    ) throws UnauthorizedException, NoSuchRichFilterException
    {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();
        richFiltersManager.deleteRichViewColumn(richFilterId, richViewId, richViewColumnId, user);
        return createResponseDeleted();
    }

    /**
     * Replaces a column's options. The options are the only input read, and they are required: a
     * missing map is refused with a translated message under the key heading before the manager is
     * called.
     */
    @PUT
    @Consumes(APPLICATION_JSON)
    @Path("{rid}/rich-views/{pid}/columns/{cid}")
    public Response updateRichViewColumn(
            final @PathParam("rid") Long richFilterId,
            final @PathParam("pid") Integer richViewId,
            final @PathParam("cid") Integer richViewColumnId,
            final RichViewColumnInputBean updates
    ) throws UnauthorizedException, NoSuchRichFilterException, NoSuchRichViewColumnException
    {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();
        if (updates.options == null) {
            return createResponseBadRequest("heading", Msg.text("com.ixderix.qrf.exception.column.empty-options"), ctx);   
        }
        final var updated = richFiltersManager.updateRichViewColumn(
                richFilterId, richViewId, richViewColumnId, updates.options, user);
        val richFilter = richFiltersManager.getRichFilter(richFilterId, user);
        val bean = richFilterHelper.makeRichViewColumnBean(updated, richFilter, ctx);
        return createResponseUpdated(bean);
    }

    /**
     * Entry point that takes the options map as the whole body. It wraps the map in a
     * RichViewColumnInputBean and delegates to updateRichViewColumn, so both share the null check
     * and the manager call; only the body of the reply differs.
     */
    @PUT
    @Consumes(APPLICATION_JSON)
    @Deprecated
    @Path("{rid}/rich-views/{pid}/columns/{cid}/options")
    public Response updateRichViewColumnOptions(
            final @PathParam("rid") Long richFilterId,
            final @PathParam("pid") Integer richViewId,
            final @PathParam("cid") Integer richViewColumnId,
            final Map<String, @Nullable Object> options
    ) throws UnauthorizedException, NoSuchRichFilterException, NoSuchRichViewColumnException
    {
        final RichViewColumnInputBean input = new RichViewColumnInputBean();
        input.options = options;
        val response = updateRichViewColumn(richFilterId, richViewId, richViewColumnId, input);
        // An error response from the delegate is returned as it is. Otherwise its entity is read
        // as the column bean.
        if (! (response.getEntity() instanceof RichViewColumnOutputBean)) return response;
        final RichViewColumnOutputBean updated = (RichViewColumnOutputBean) response.getEntity();
        // The success body is the options entry of the column bean's JSON, or an empty map when
        // that entry is null.
        return createResponseUpdated(Utils.defaultIfNull(updated.toJson().get("options"), Immutable.immutableMap()));
    }

    /**
     * Creates a rich queue. The name, the jql and cssColor are validated together; the jql gets
     * the full queue-query check, and the manager stores the input query of the resulting
     * WorkingQuery. viewIds is passed unchecked, and a NoSuchRichViewException from the manager
     * propagates here, whereas updateRichQueue maps it to a 400.
     */
    @POST
    @Consumes(APPLICATION_JSON)
    @Path("{rid}/rich-queues")
    public Response createRichQueue(
            final @PathParam("rid") Long richFilterId,
            final RichQueueInputBean input
    )   throws UnauthorizedException, NoSuchRichFilterException, BadRequestException, RichQueueValidationException,
                NoSuchRichQueueException, NoSuchRichViewException
    {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();

        final var validator = configHelper.makeValidator(ctx);
        final var name = validator.validateName("name", input.name);
        final var clauseValidation = validator.validateQueueQueryFully("jql", input.jql);
        final var cssColor = validator.validateColor("cssColor", input.cssColor);
        validator.throwBadRequestOnErrors();

        assert name != null;
        try {
            final var created = richFiltersManager.createRichQueue(richFilterId, name, cssColor, Utils.nn(clauseValidation.result).getInputQuery(), input.viewIds, user);
            val richFilter = richFiltersManager.getRichFilter(richFilterId, user);
            val bean = richFilterHelper.makeRichQueueBean(created, richFilter, clauseValidation, ctx);
            return createResponseCreated(bean);
        } catch (NameValidationException e) {
            return createResponseBadRequest("name", e, ctx);
        }
    }

    /**
     * Lists the queues of a rich filter. The filter is loaded once and passed to every queue bean.
     */
    @GET
    @Path("{rid}/rich-queues")
    public Response listRichQueues(
            final @PathParam("rid") Long richFilterId
    ) throws NoSuchRichFilterException
    {
        val ctx = makeRequest();
        val richFilter = richFiltersManager.getRichFilter(richFilterId, ctx.user);
        final RichQueueOutputBean[] beans = richFiltersManager.listRichQueues(richFilterId, ctx.user).stream()
                .map(queue -> richFilterHelper.makeRichQueueBean(queue, richFilter, ctx))
                .toArray(RichQueueOutputBean[]::new);
        return createResponseOk(beans);
    }

    /**
     * Partial update of a rich queue. The new query is the input query of the validated
     * WorkingQuery, or null when jql was omitted. A missing view among viewIds becomes a 400 on
     * views, and a name the manager rejects becomes a 400 on name.
     */
    @PUT
    @Consumes(APPLICATION_JSON)
    @Path("{rid}/rich-queues/{qid}")
    public Response updateRichQueue(
            final @PathParam("rid") Long richFilterId,
            final @PathParam("qid") Integer richQueueId,
            final RichQueueInputBean updates
    )   throws UnauthorizedException, NoSuchRichFilterException, BadRequestException, NameValidationException, NoSuchRichQueueException, RichQueueValidationException
    {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();

        final var validator = configHelper.makeValidator(ctx);
        final ValidName updateName = Optional.ofNullable(updates.name).map(name -> validator.validateName("name", name)).orElse(null);
        final @Nullable TimedValidation<WorkingQuery> clauseValidation =
                Optional.ofNullable(updates.jql).map(update -> validator.validateQueueQueryFully("jql", updates.jql)).orElse(null);
        final JqlQuery updateQuery = Optional.ofNullable(clauseValidation).map(c -> Optional.ofNullable(c.result)
                .map(WorkingQuery::getInputQuery).orElse(null)).orElse(null);
        final @Nullable ValidColor updateColor =
                Optional.ofNullable(updates.cssColor).map(c -> validator.validateColor("cssColor", updates.cssColor)).orElse(null);
        validator.throwBadRequestOnErrors();

        try {
            final var created = richFiltersManager.updateRichQueue(richFilterId, richQueueId, updateName, updateColor, updateQuery, updates.viewIds, user);
            val richFilter = richFiltersManager.getRichFilter(richFilterId, user);
            val bean = richFilterHelper.makeRichQueueBean(created, richFilter, clauseValidation, ctx);
            return createResponseCreated(bean);
        } catch (NameValidationException e) {
            return createResponseBadRequest("name", e, ctx);
        } catch (NoSuchRichViewException e) {
            return createResponseBadRequest("views", e, ctx);
        }
    }

    /**
     * Same scheme as the other moves, but this pattern ends in $, so the queue id must end the
     * URL, optionally followed by one slash. ".../rich-queues/4/" matches;
     * ".../rich-queues/4/views" does not.
     */
    @POST
    @Consumes(APPLICATION_JSON)
    @Path("{rid}/rich-queues/{qid}/move")
    public Response moveRichQueue(
            final ReorderInputBean op,
            final @PathParam("rid") Long richFilterId,
            final @PathParam("qid") Integer richQueueId)
            throws UnauthorizedException, NoSuchRichFilterException, NoSuchRichQueueException
    {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();

        final Integer afterId;
        if (op.isFirst()) {
            afterId = null;
        } else {
            final String regex = Pattern.quote("/rich-filters/" + richFilterId + "/rich-queues/") + "([0-9]+)/?$";
            final Pattern p = Pattern.compile(regex);
            final Matcher matcher = p.matcher(Utils.nn(op.urlAfter));
            if (! matcher.find()) {
                return createResponseBadRequestUntranslated("Invalid destination: " + op.urlAfter, ctx);
            }
            afterId = Integer.valueOf(Utils.nn(matcher.group(1)), 10);
        }

        richFiltersManager.moveRichQueue(richFilterId, richQueueId, afterId, user);
        return createResponseMoved();
    }

    /**
     * Deletes a rich queue as the caller.
     */
    @DELETE
    @Consumes(APPLICATION_JSON)
    @Path("{rid}/rich-queues/{qid}")
    public Response deleteRichQueue(
            final @PathParam("rid") Long richFilterId,
            final @PathParam("qid") Integer richQueueId)
            throws UnauthorizedException, NoSuchRichFilterException, BadRequestException, NameValidationException
    {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();

        richFiltersManager.deleteRichQueue(richFilterId, richQueueId, user);
        return createResponseDeleted();
    }

    /**
     * Copies a rich queue. The name and the jql are always validated, and the jql is stored as its
     * input query, as in createRichQueue. The color is optional: a missing cssColor is sent to the
     * manager as null.
     */
    @POST
    @Consumes(APPLICATION_JSON)
    @Path("{rid}/rich-queues/{qid}/copy")
    public Response copyRichQueue(
            final @PathParam("rid") Long richFilterId,
            final @PathParam("qid") Integer richQueueId,
            final RichQueueInputBean input
    )   throws UnauthorizedException, NoSuchRichFilterException, NoSuchRichQueueException, BadRequestException
     {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();

        try {
            final var validator = configHelper.makeValidator(ctx);
            final var copyName = validator.validateName("name", input.name);
            final var clauseValidation = validator.validateQueueQueryFully("jql", input.jql);
            final var copyColor = Optional.ofNullable(input.cssColor).map(color -> validator.validateColor("cssColor", color)).orElse(null);
            validator.throwBadRequestOnErrors();

            assert null != copyName;
            final var copy = richFiltersManager.copyRichQueue(richFilterId, richQueueId, copyName, copyColor, Utils.nn(clauseValidation.result).getInputQuery(), user);
            val richFilter = richFiltersManager.getRichFilter(richFilterId, user);
            val bean = richFilterHelper.makeRichQueueBean(copy, richFilter, clauseValidation, ctx);
            return createResponseCreated(bean);
        } catch (NameValidationException e) {
            return createResponseBadRequest("name", e, ctx);
        }
    }

    /**
     * Attaches views to a queue, in one of two shapes, and viewIds wins when both are present.
     * With viewIds, each id is attached in turn, unknown views are skipped silently, and the reply
     * is the queue's full list of views, not only the new ones; an empty list attaches nothing and
     * returns the current list. With only viewId, one view is attached and returned, and a
     * RichQueueValidationException becomes a 400 on viewId. With neither, NoSuchRichViewException
     * is thrown.
     */
    @POST
    @Consumes(APPLICATION_JSON)
    @Path("{rid}/rich-queues/{qid}/views")
    public Response createRichQueueView(
            final @PathParam("rid") Long richFilterId,
            final @PathParam("qid") Integer richQueueId,
            final RichQueueViewInputBean input
    ) throws UnauthorizedException, NoSuchRichFilterException, BadRequestException, NameValidationException, NoSuchRichQueueException, NoSuchRichViewException, RichQueueValidationException
    {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();

        if (input.viewIds != null) {
            for (Integer viewId : input.viewIds) {
                try {
                    richFiltersManager.createRichQueueView(richFilterId, richQueueId, viewId, user);
                } catch (NoSuchRichViewException ignored) {}
            }
            val richFilter = richFiltersManager.getRichFilter(richFilterId, user);
            final RichQueueViewOutputBean[] beans = richFiltersManager.listRichQueueViews(richFilterId, richQueueId, user).stream()
                    .map(queue -> richFilterHelper.makeRichQueueViewBean(queue, richFilter, ctx))
                    .toArray(RichQueueViewOutputBean[]::new);
            return createResponseCreated(beans);
        } else if (input.viewId != null) {
            try {
                final var created = richFiltersManager.createRichQueueView(richFilterId, richQueueId, input.viewId, user);
                val richFilter = richFiltersManager.getRichFilter(richFilterId, user);
                val bean = richFilterHelper.makeRichQueueViewBean(created, richFilter, ctx);
                return createResponseCreated(bean);
            } catch (RichQueueValidationException e) {
                return createResponseBadRequest("viewId", e, ctx);
            }
        } else {
            throw new NoSuchRichViewException();
        }
    }

    /**
     * The destination URL must include both this rich filter and this queue. For example,
     * ".../rich-filters/7/rich-queues/4/views/11" gives afterId 11.
     */
    @POST
    @Consumes(APPLICATION_JSON)
    @Path("{rid}/rich-queues/{qid}/views/{qvid}/move")
    public Response moveRichQueueView(
            final ReorderInputBean op,
            final @PathParam("rid") Long richFilterId,
            final @PathParam("qid") Integer richQueueId,
            final @PathParam("qvid") Integer queueViewId
    ) throws UnauthorizedException, NoSuchRichFilterException, NoSuchRichQueueException
    {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();
        final Integer afterId;
        if (op.isFirst()) {
            afterId = null;
        } else {
            final String regex = Pattern.quote("/rich-filters/" + richFilterId + "/rich-queues/" + richQueueId + "/views/") + "([0-9]+)/?";
            final Pattern p = Pattern.compile(regex);
            final Matcher matcher = p.matcher(Utils.nn(op.urlAfter));
            if (! matcher.find()) {
                return createResponseBadRequestUntranslated("Invalid destination: " + op.urlAfter, ctx);
            }
            afterId = Integer.valueOf(Utils.nn(matcher.group(1)), 10);
        }

        richFiltersManager.moveRichQueueView(richFilterId, richQueueId, queueViewId, afterId, user);
        return createResponseMoved();
    }

    /**
     * Removes every view from a queue by listing them and deleting each in its own manager call.
     * If one delete throws, the ones before it stay deleted.
     */
    @DELETE
    @Consumes(APPLICATION_JSON)
    @Path("{rid}/rich-queues/{qid}/views")
    public Response deleteRichQueueViews(
            final @PathParam("rid") Long richFilterId,
            final @PathParam("qid") Integer richQueueId
    ) throws UnauthorizedException, NoSuchRichFilterException, BadRequestException, NameValidationException, NoSuchRichQueueException {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();

        for (RichQueueViewDef view : richFiltersManager.listRichQueueViews(richFilterId, richQueueId, user)) {
            richFiltersManager.deleteRichQueueView(richFilterId, richQueueId, view.getId(), user);
        }
        return createResponseDeleted();
    }

    /**
     * Deletes a single queue view as the caller.
     */
    @DELETE
    @Consumes(APPLICATION_JSON)
    @Path("{rid}/rich-queues/{qid}/views/{qvid}")
    public Response deleteRichQueueView(
            final @PathParam("rid") Long richFilterId,
            final @PathParam("qid") Integer richQueueId,
            final @PathParam("qvid") Integer queueViewId
    ) throws UnauthorizedException, NoSuchRichFilterException, BadRequestException, NameValidationException {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();

        richFiltersManager.deleteRichQueueView(richFilterId, richQueueId, queueViewId, user);
        return createResponseDeleted();
    }

    /**
     * Custom values are read from the loaded rich filter and converted in its order, with no
     * lookup per item.
     */
    @GET
    @Path("{rid}/custom-values")
    public Response listCustomValues(
            final @PathParam("rid") Long richFilterId
    ) throws NoSuchRichFilterException
    {
        val ctx = makeRequest();
        val richFilter = richFiltersManager.getRichFilter(richFilterId, ctx.user);
        final CustomValueOutputBean[] beans = richFilter
                .getCustomValues()
                .stream()
                .map(ts -> richFilterHelper.makeCustomValueBean(Utils.nn(ts), ctx))
                .toArray(CustomValueOutputBean[]::new);
        return createResponseOk(beans);
    }

    /**
     * Reads one custom value through the manager, scoped by the rich filter id.
     */
    @GET
    @Path("{rid}/custom-values/{vid}")
    public Response getCustomValue(
            final @PathParam("rid") Long richFilterId,
            final @PathParam("vid") Integer customValueId
    ) throws NoSuchRichFilterException, NoSuchCustomValueException
    {
        val ctx = makeRequest();
        final var customValue = richFiltersManager.getCustomValue(richFilterId, customValueId, ctx.user);
        final var bean = richFilterHelper.makeCustomValueBean(customValue, ctx);
        return createResponseOk(bean);
    }

    /**
     * Creates a custom value. Unlike most handlers here, it loads the rich filter and checks
     * isAdmin itself before reading any input. Validation runs in two rounds: the name, the color,
     * the base value, the total type and the jql come first. The display format depends on the
     * base's value type, so it is checked only after the first round has passed.
     */
    @POST
    @Consumes(APPLICATION_JSON)
    @Path("{rid}/custom-values")
    public Response createCustomValue(
            final @PathParam("rid") Long richFilterId,
            final CustomValueInputBean input
    ) throws UnauthorizedException, NoSuchRichFilterException, BadRequestException
    {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();
        val richFilter = richFiltersManager.getRichFilter(richFilterId, user);
        if (false == permissionsHelper.isAdmin(user, richFilter)) throw new UnauthorizedException();

        final var validator = configHelper.makeValidator(ctx);
        final var name = validator.validateName("name", input.label);
        final CustomValueColor customColor;
        // Only the exact string "true" selects a custom CSS color; null, "false" and "TRUE" all
        // select the default color. An invalid cssColor leaves customColor null but records an
        // error, so the request stops before the assert below.
        if (TRUE.toString().equals(input.customColor)) {
            final var cssColor = validator.validateColor("cssColor", input.cssColor);
            customColor = null == cssColor ? null : CustomValueColor.css(cssColor);
        } else {
            customColor = CustomValueColor.defaultColor();
        }

        final BaseValue base;
        // The issue-duration base also takes startBound and endBound, with the nowIfStartMissing
        // and nowIfEndMissing flags. Every other base is validated from its key alone.
        if (BaseValKey.CUSTOM_ISSUE_DURATION.keyString.equals(input.baseValue)) {
            base = validator.validateCustomValueBase("baseValue", "startBound", "endBound",
                    input.baseValue, input.startBound, input.nowIfStartMissing, input.endBound, input.nowIfEndMissing);
        } else {
            base = validator.validateCustomValueBase("baseValue", input.baseValue);
        }
        // The total type is validated with the chosen base as context. After a bad base, this
        // check still runs and may add its own error before the throw.
        final TotalType totalType = validator.validateCustomValueTotal("totalType", input.totalType, base);
        final var clauseValidation = validator.validateCustomValueClauseFully("jql", input.jql);
        validator.throwBadRequestOnErrors();

        assert null != name;
        assert null != customColor;
        assert null != base;
        assert null != totalType;
        final @Nullable DisplayKey displayKey;
        // Time-tracking bases take valueDisplay. Numeric bases take a decimal format built from
        // decimalFormat and useGrouping. Any other value type has no display key, which is sent as
        // Optional.empty().
        if (ValueType.TIME_TRACKING.equals(base.getValueType())) {
            displayKey = validator.validateCustomValueDisplay("valueDisplay", input.valueDisplay);
        } else if (ValueType.NUMERIC_VAL.equals(base.getValueType())) {
            displayKey = validator.validateCustomValueDisplay("decimalFormat",
                    DisplayKey.createDecimalFormat(input.decimalFormat, input.useGrouping));
        } else {
            displayKey = null;
        }
        validator.throwBadRequestOnErrors();

        val created = richFiltersManager.createCustomValue(
                richFilterId, name, customColor, base, totalType, Optional.ofNullable(displayKey),
                Utils.nn(clauseValidation.result).getInput(), user);
        val bean = richFilterHelper.makeCustomValueBean(created, clauseValidation, ctx);
        return createResponseCreated(bean);
    }

    /**
     * Partial update of a custom value, with the same admin check as create. The existing value is
     * found in the rich filter's list rather than through the manager, and a wrong id throws
     * NoSuchCustomValueException.
     */
    @PUT
    @Path("{rid}/custom-values/{vid}")
    public Response updateCustomValue(
            final @PathParam("rid") Long richFilterId,
            final @PathParam("vid") Integer customValueId,
            final CustomValueInputBean updates
    ) throws UnauthorizedException, NoSuchRichFilterException, NoSuchCustomValueException, BadRequestException
    {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();
        val richFilter = richFiltersManager.getRichFilter(richFilterId, user);
        if (false == permissionsHelper.isAdmin(user, richFilter)) throw new UnauthorizedException();

        final var validator = configHelper.makeValidator(ctx);

        final var existingCustomValue = richFilter
                .getCustomValues()
                .stream()
                .filter(ts -> ts.getId().equals(customValueId))
                .findFirst()
                .orElseThrow(NoSuchCustomValueException::new);

        final var oldLabel = existingCustomValue.getLabel();
        // The stored base key is revalidated, because the total type and display checks below need
        // a base whenever the request does not supply one.
        final var oldBaseValue = validator.validateCustomValueBase("baseValue", existingCustomValue.getBaseValueKey());
        if (! StringUtils.isBlank(updates.baseValue)) {
            validator.errors.clear(); // if they provided a new base value, don't carry forward errors on the old one
        }
        // At this point only errors from the stored base can be present. With a null or blank
        // baseValue they are kept, so a stored base that no longer validates fails the update.
        validator.throwBadRequestOnErrors();

        // An omitted label is not an error: the stored label is revalidated, map returns null, and
        // the Optional ends up empty, so no name change is sent. A stored label that fails the
        // current name rules still adds an error and blocks the update. A label that is given is
        // validated and wrapped.
        final var nameUpdate = Optional
                .of(updates)
                .map(u -> {
                    if (null == u.label) validator.validateName("name", oldLabel);
                    return u.label;
                })
                .map(update -> validator.validateName("name", update));

        // Empty when customColor is absent. "true" yields a CSS color from cssColor, or an empty
        // Optional plus a recorded error when cssColor is invalid; any other value yields the
        // default color.
        final var colorUpdate = Optional
                .ofNullable(updates.customColor)
                .<CustomValueColor>map(cc -> {
                    if (TRUE.toString().equals(cc)) {
                        return Optional
                                .ofNullable(validator.validateColor("cssColor", updates.cssColor))
                                .map(CustomValueColor::css)
                                .orElse(null);
                    } else {
                        return CustomValueColor.defaultColor();
                    }
                });

        // Present only when baseValue is given. The duration key again takes the bound parameters.
        final var baseUpdate = Optional
                .ofNullable(updates.baseValue)
                .map(update -> {
                    if (BaseValKey.CUSTOM_ISSUE_DURATION.keyString.equals(updates.baseValue)) {
                        return validator.validateCustomValueBase("baseValue", "startBound", "endBound",
                                update, updates.startBound, updates.nowIfStartMissing, updates.endBound, updates.nowIfEndMissing);
                    } else {
                        return validator.validateCustomValueBase("baseValue", update);
                    }
                });

        // The base that the remaining checks use: the new base if one was sent, otherwise the
        // stored one. For example, a request that changes only totalType has it validated against
        // the stored base.
        final var newBaseValue = baseUpdate.orElse(oldBaseValue);

        final var totalTypeUpdate = Optional
                .ofNullable(updates.totalType)
                .map(update -> validator.validateCustomValueTotal("totalType", update, newBaseValue));

        final var jqlUpdate = Optional
                .ofNullable(updates.jql)
                .map(update -> validator.validateCustomValueClauseFully("jql", update));

        // The display key follows the type of newBaseValue, so a display field that does not fit
        // that type is ignored. For example, valueDisplay sent with a numeric base is never read.
        final Optional<DisplayKey> displayKey;
        if (ValueType.TIME_TRACKING.equals(Utils.nn(newBaseValue).getValueType())) {
            displayKey = Optional
                    .ofNullable(updates.valueDisplay)
                    .filter(StringUtils::isNotBlank) // blank input is ignored
                    .map(update -> validator.validateCustomValueDisplay("valueDisplay", update));
        } else if (ValueType.NUMERIC_VAL.equals(newBaseValue.getValueType())) {
            displayKey = Optional
                    .ofNullable(updates.decimalFormat)
                    .filter(StringUtils::isNotBlank) // blank input is ignored
                    .map(update -> DisplayKey.createDecimalFormat(update, updates.useGrouping))
                    .map(update -> validator.validateCustomValueDisplay("decimalFormat", update));
        } else {
            displayKey = Optional.empty();
        }
        validator.throwBadRequestOnErrors();

        // Every change goes to the manager as an Optional, empty for the parts left untouched. The
        // jql is unwrapped to the input of its validation result.
        val updated = richFiltersManager.updateCustomValue(
                richFilterId, customValueId, nameUpdate, colorUpdate, baseUpdate, totalTypeUpdate, displayKey,
                jqlUpdate.map(v -> Utils.nn(v.result).getInput()), user);
        val bean = richFilterHelper.makeCustomValueBean(updated, jqlUpdate.orElse(null), ctx);
        return createResponseUpdated(bean);
    }

    /**
     * Uses the anchored pattern, so the custom value id must end the URL, optionally followed by
     * one slash. For example, ".../custom-values/6" gives afterId 6.
     */
    @POST
    @Consumes(APPLICATION_JSON)
    @Path("{rid}/custom-values/{vid}/move")
    public Response moveCustomValue(
            final ReorderInputBean op,
            final @PathParam("rid") Long richFilterId,
            final @PathParam("vid") Integer customValueId
    ) throws UnauthorizedException, NoSuchRichFilterException, NoSuchCustomValueException
    {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();
        final Integer afterId;
        if (op.isFirst()) {
            afterId = null;
        } else {
            final String regex = Pattern.quote(
                    "/rich-filters/" + richFilterId + "/custom-values/") + "([0-9]+)/?$";
            final Pattern p = Pattern.compile(regex);
            final Matcher matcher = p.matcher(Utils.nn(op.urlAfter));
            if (! matcher.find()) {
                return createResponseBadRequestUntranslated("Invalid destination: " + op.urlAfter, ctx);
            }
            afterId = Integer.valueOf(Utils.nn(matcher.group(1)), 10);
        }

        richFiltersManager.moveCustomValue(richFilterId, customValueId, afterId, user);
        return createResponseMoved();
    }

    /**
     * Deletes a custom value as the caller, without the isAdmin check that create and update
     * perform here.
     */
    @DELETE
    @Path("{rid}/custom-values/{vid}")
    public Response deleteCustomValue(
            final @PathParam("rid") Long richFilterId,
            final @PathParam("vid") Integer customValueId
    ) throws UnauthorizedException, NoSuchRichFilterException
    {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();
        richFiltersManager.deleteCustomValue(richFilterId, customValueId, user);
        return createResponseDeleted();
    }

    /**
     * Reads one custom ratio through the manager, scoped by the rich filter id.
     */
    @GET
    @Path("{rid}/custom-ratios/{vid}")
    public Response getCustomRatio(
            final @PathParam("rid") Long richFilterId,
            final @PathParam("vid") Integer customRatioId
    ) throws NoSuchRichFilterException, NoSuchCustomRatioException
    {
        val ctx = makeRequest();
        final var customRatio = richFiltersManager.getCustomRatio(richFilterId, customRatioId, ctx.user);
        final var bean = richFilterHelper.makeCustomRatioBean(customRatio, ctx);
        return createResponseOk(bean);
    }

    /**
     * Creates a custom ratio with the same admin check and color rule as createCustomValue. The
     * numerator base is validated and checked on its own first, because the denominator check
     * takes the numerator base as an argument; the denominator is either a base value or the
     * constant from denomConstant. Both jql clauses, the display format and the decimal format are
     * validated in the second round.
     */
    @POST
    @Consumes(APPLICATION_JSON)
    @Path("{rid}/custom-ratios")
    public Response createCustomRatio(
            final @PathParam("rid") Long richFilterId,
            final CustomRatioInputBean input
    ) throws UnauthorizedException, NoSuchRichFilterException, BadRequestException
    {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();
        val richFilter = richFiltersManager.getRichFilter(richFilterId, user);
        if (false == permissionsHelper.isAdmin(user, richFilter)) throw new UnauthorizedException();

        final var validator = configHelper.makeValidator(ctx);
        final var name = validator.validateName("name", input.label);
        final CustomValueColor customColor;
        if (TRUE.toString().equals(input.customColor)) {
            final var cssColor = validator.validateColor("cssColor", input.cssColor);
            customColor = null == cssColor ? null : CustomValueColor.css(cssColor);
        } else {
            customColor = CustomValueColor.defaultColor();
        }
        @Nullable final RatioBaseValue numeratorBase = validator.validateCustomRatioNumBase("numeratorBaseValue", input.numeratorBaseValue);
        validator.throwBadRequestOnErrors();
        @Nullable final RatioBaseValue denominatorBaseValue = validator.validateCustomRatioDenomBase(
                "denomBaseValue",
                "denomConstant",
                input.denominatorBaseValue,
                input.denomConstant,
                Utils.nn(numeratorBase)
        );
        final var numeratorClauseValidation = validator.validateCustomValueClauseFully("numeratorJql", input.numeratorJql);
        final var denominatorClauseValidation = validator.validateCustomValueClauseFully("denomJql", input.denominatorJql);
        final var displayFormat = validator.validateCustomRatioFormat("displayFormatKey", input.displayFormatKey);
        final var decimalFormat = validator.validateCustomRatioDecimalDisplay("decimalFormat", input.decimalFormatKey);
        validator.throwBadRequestOnErrors();

        assert null != name;
        assert null != customColor;
        assert null != displayFormat;

        // The decimal format is wrapped with Optional.ofNullable, so a null result from its
        // validator is sent as empty.
        val created = richFiltersManager.createCustomRatio(
                richFilterId, name, customColor, numeratorBase, Utils.nn(numeratorClauseValidation.result).getInput(),
                Utils.nn(denominatorBaseValue), Utils.nn(denominatorClauseValidation.result).getInput(),
                displayFormat, Optional.ofNullable(decimalFormat), user
        );
        val bean = richFilterHelper.makeCustomRatioBean(created, numeratorClauseValidation, denominatorClauseValidation, ctx);
        return createResponseCreated(bean);
    }

    /**
     * Partial update of a custom ratio. The bases are resolved in order: the numerator first, then
     * the denominator checked against the resulting numerator, so changing only the numerator
     * still rechecks the stored denominator. Both bases are always sent to the manager through
     * Optional.of, even when unchanged; the other parts are empty when omitted.
     */
    @PUT
    @Path("{rid}/custom-ratios/{crid}")
    public Response updateCustomRatio(
            final @PathParam("rid") Long richFilterId,
            final @PathParam("crid") Integer customRatioId,
            final CustomRatioInputBean updates
    ) throws UnauthorizedException, NoSuchRichFilterException, NoSuchCustomRatioException, BadRequestException
    {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();
        val richFilter = richFiltersManager.getRichFilter(richFilterId, user);
        if (false == permissionsHelper.isAdmin(user, richFilter)) throw new UnauthorizedException();

        final var validator = configHelper.makeValidator(ctx);
        // The existing ratio is found in the rich filter's list, and a wrong id throws
        // NoSuchCustomRatioException.
        final var existingCustomRatio = richFilter
                .getCustomRatios()
                .stream()
                .filter(rr -> rr.getId().equals(customRatioId))
                .findFirst()
                .orElseThrow(NoSuchCustomRatioException::new);

        final var oldLabel = existingCustomRatio.getLabel();
        // The stored numerator is revalidated. The clear just below drops only its errors, since
        // nothing else has been validated yet.
        final var oldNumBase = validator.validateCustomRatioNumBase("numeratorBaseValue", existingCustomRatio.getNumeratorBaseValueKey());
        if (! StringUtils.isBlank(updates.numeratorBaseValue)) {
            validator.errors.clear(); // if they provided a new base value, don't carry forward errors on the old one
        }
        final var newNumBase = Optional
                .ofNullable(updates.numeratorBaseValue)
                .map(n -> validator.validateCustomRatioNumBase("numeratorBaseValue", n))
                .orElse(oldNumBase);
        // The numerator must be settled without errors before the denominator is checked against
        // it.
        validator.throwBadRequestOnErrors();

        // The stored denominator key is revalidated against the possibly new numerator, using the
        // overload without a constant.
        final var oldDenomBase = validator.validateCustomRatioDenomBase("denomBaseValue", "denomConstant",existingCustomRatio.getDenominatorBaseValueKey(),  Utils.nn(newNumBase));
        // As with the numerator, a non-blank new denominator discards the stored denominator's
        // errors. The throw just above guarantees these are the only errors present.
        if (! StringUtils.isBlank(updates.denominatorBaseValue)) {
            validator.errors.clear();
        }
        final var newDenomBase = Optional
                .ofNullable(updates.denominatorBaseValue)
                .map(n -> validator.validateCustomRatioDenomBase("denomBaseValue", "denomConstant", n, updates.denomConstant, Utils.nn(newNumBase)))
                .orElse(oldDenomBase);
        validator.throwBadRequestOnErrors();

        // Same label rule as updateCustomValue: an omitted label revalidates the stored one and
        // sends no change.
        final var nameUpdate = Optional
                .of(updates)
                .map(u -> {
                    if (null == u.label) validator.validateName("name", oldLabel);
                    return u.label;
                })
                .map(update -> validator.validateName("name", update));

        final var colorUpdate = Optional
                .ofNullable(updates.customColor)
                .<CustomValueColor>map(cc -> {
                    if (TRUE.toString().equals(cc)) {
                        return Optional
                                .ofNullable(validator.validateColor("cssColor", updates.cssColor))
                                .map(CustomValueColor::css)
                                .orElse(null);
                    } else {
                        return CustomValueColor.defaultColor();
                    }
                });

        final var numeratorClauseValidation = Optional.ofNullable(updates.numeratorJql).map(jql -> validator.validateCustomValueClauseFully("numeratorJql", jql));
        // When the resolved denominator base is a constant, the text that was sent is discarded
        // and the empty string is validated in its place. When denominatorJql is omitted, nothing
        // is validated and the Optional stays empty.
        final var denominatorClauseValidation = Optional.ofNullable(updates.denominatorJql).map(jql -> validator.validateCustomValueClauseFully("denomJql", Utils.nn(newDenomBase).isConstant() ? "" : jql));
        final var displayFormat = Optional.ofNullable(updates.displayFormatKey).map(d -> validator.validateCustomRatioFormat("displayFormatKey", d));
        final var decimalFormat = Optional.ofNullable(updates.decimalFormatKey).map(d -> validator.validateCustomRatioDecimalDisplay("decimalFormat", updates.decimalFormatKey));
        validator.throwBadRequestOnErrors();

        val created = richFiltersManager.updateCustomRatio(
                richFilterId, customRatioId, nameUpdate, colorUpdate, Optional.of(newNumBase),
                numeratorClauseValidation.map(v ->Utils.nn(v.result).getInput()),
                Optional.of(Utils.nn(newDenomBase)),
                denominatorClauseValidation.map(v -> Utils.nn(v.result).getInput()),
                displayFormat,
                decimalFormat,
                user
        );
        val bean = richFilterHelper.makeCustomRatioBean(created, numeratorClauseValidation.orElse(null), denominatorClauseValidation.orElse(null), ctx);
        return createResponseUpdated(bean);
    }

    /**
     * Deletes a custom ratio as the caller.
     */
    @DELETE
    @Path("{rid}/custom-ratios/{crid}")
    public Response deleteCustomRatio(
            final @PathParam("rid") Long richFilterId,
            final @PathParam("crid") Integer customRatioId
    ) throws UnauthorizedException, NoSuchRichFilterException
    {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();
        richFiltersManager.deleteCustomRatio(richFilterId, customRatioId, user);
        return createResponseDeleted();
    }

    /**
     * Uses the anchored pattern, so the ratio id must end the URL. For example,
     * ".../custom-ratios/3/" gives afterId 3.
     */
    @POST
    @Consumes(APPLICATION_JSON)
    @Path("{rid}/custom-ratios/{vid}/move")
    public Response moveCustomRatio(
            final ReorderInputBean op,
            final @PathParam("rid") Long richFilterId,
            final @PathParam("vid") Integer customRatioId
    ) throws UnauthorizedException, NoSuchRichFilterException, NoSuchCustomRatioException
    {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();
        final Integer afterId;
        if (op.isFirst()) {
            afterId = null;
        } else {
            final String regex = Pattern.quote(
                    "/rich-filters/" + richFilterId + "/custom-ratios/") + "([0-9]+)/?$";
            final Pattern p = Pattern.compile(regex);
            final Matcher matcher = p.matcher(Utils.nn(op.urlAfter));
            if (! matcher.find()) {
                return createResponseBadRequestUntranslated("Invalid destination: " + op.urlAfter, ctx);
            }
            afterId = Integer.valueOf(Utils.nn(matcher.group(1)), 10);
        }
        richFiltersManager.moveCustomRatio(richFilterId, customRatioId, afterId, user);
        return createResponseMoved();
    }

    /**
     * Time series are read from the loaded rich filter, and each bean also receives that filter.
     */
    @GET
    @Path("{rid}/time-series")
    public Response listTimeSeries(
            final @PathParam("rid") Long richFilterId
    ) throws NoSuchRichFilterException
    {
        val ctx = makeRequest();
        val richFilter = richFiltersManager.getRichFilter(richFilterId, ctx.user);
        final TimeSeriesOutputBean[] beans = richFilter
                .getTimeSeries()
                .stream()
                .map(ts -> richFilterHelper.makeTimeSeriesBean(Utils.nn(ts), richFilter, ctx))
                .toArray(TimeSeriesOutputBean[]::new);
        return createResponseOk(beans);
    }

    /**
     * Loads the rich filter and then the series, both as ctx.user, because the bean is built from
     * both.
     */
    @GET
    @Path("{rid}/time-series/{sid}")
    public Response getTimeSeries(
            final @PathParam("rid") Long richFilterId,
            final @PathParam("sid") Integer timeSeriesId
    ) throws NoSuchRichFilterException, NoSuchTimeSeriesException
    {
        val ctx = makeRequest();
        val richFilter = richFiltersManager.getRichFilter(richFilterId, ctx.user);
        val timeSeries = richFiltersManager.getTimeSeries(richFilterId, timeSeriesId, ctx.user);
        val bean = richFilterHelper.makeTimeSeriesBean(timeSeries, richFilter, ctx);
        return createResponseOk(bean);
    }

    /**
     * Creates a time series, with the same admin check as custom values. The series type is
     * validated before the value because the value check takes both the rich filter and that type.
     * All fields are gathered before a single throw.
     */
    @POST
    @Consumes(APPLICATION_JSON)
    @Path("{rid}/time-series")
    public Response createTimeSeries(
            final @PathParam("rid") Long richFilterId,
            final TimeSeriesInputBean input
    ) throws UnauthorizedException, NoSuchRichFilterException, NoSuchCustomValueException, BadRequestException
    {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();
        val richFilter = richFiltersManager.getRichFilter(richFilterId, user);
        if (false == permissionsHelper.isAdmin(user, richFilter)) throw new UnauthorizedException();

        final var validator = configHelper.makeValidator(ctx);
        final var color = validator.validateColor("color", input.color);
        final var name = validator.validateName("name", input.label);
        final DateMapper series = validator.validateSeriesType("series", input.series);
        final SeriesValue value = validator.validateSeriesValue("value", input.value, richFilter, series);
        final var clauseValidation = validator.validateSeriesClauseFully("jql", input.jql);
        validator.throwBadRequestOnErrors();

        assert null != name;
        assert null != color;
        assert null != series;
        assert null != value;
        val created = richFiltersManager.createTimeSeries(richFilterId, name, color, series, value,
                Utils.nn(clauseValidation.result).getInput(), user);
        val bean = richFilterHelper.makeTimeSeriesBean(created, richFilter, clauseValidation, ctx);
        return createResponseCreated(bean);
    }

    /**
     * Partial update of a time series. The series type cannot change here: it is always
     * revalidated from the stored key, and the series field of the request is never read.
     */
    @PUT
    @Path("{rid}/time-series/{sid}")
    public Response updateTimeSeries(
            final @PathParam("rid") Long richFilterId,
            final @PathParam("sid") Integer timeSeriesId,
            final TimeSeriesInputBean updates
    ) throws UnauthorizedException, NoSuchRichFilterException, NoSuchTimeSeriesException, NoSuchCustomValueException, BadRequestException
    {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();
        val richFilter = richFiltersManager.getRichFilter(richFilterId, user);
        if (false == permissionsHelper.isAdmin(user, richFilter)) throw new UnauthorizedException();

        // The existing series is found in the rich filter's list, and a wrong id throws
        // NoSuchTimeSeriesException.
        final var timeSeries = richFilter
                .getTimeSeries()
                .stream()
                .filter(ts -> ts.getId().equals(timeSeriesId))
                .findFirst()
                .orElseThrow(NoSuchTimeSeriesException::new);

        final var oldLabel = timeSeries.getLabel();
        final var oldSeriesKey = timeSeries.getSeriesKey();
        final var oldValueKey = timeSeries.getValueKey();

        final var validator = configHelper.makeValidator(ctx);
        // Same label rule as updateCustomValue: an omitted label revalidates the stored one and
        // sends no change.
        final var nameUpdate = Optional
                .of(updates)
                .map(u -> {
                    if (null == u.label) validator.validateName("name", oldLabel);
                    return u.label;
                })
                .map(update -> validator.validateName("name", update));
        final var colorUpdate = Optional
                .ofNullable(updates.color)
                .map(update -> validator.validateColor("color", update));
        // The stored series type, which the value checks below need.
        final var series = validator.validateSeriesType("series", oldSeriesKey);
        // An omitted value revalidates the stored value key against the rich filter and the series
        // type, so a stored value that no longer fits blocks even an unrelated update. A value
        // that is sent is validated and wrapped.
        final var valueUpdate = Optional
                .of(updates)
                .map(u -> {
                    if (null == u.value) validator.validateSeriesValue("value", oldValueKey, richFilter, series);
                    return u.value;
                })
                .map(update -> validator.validateSeriesValue("value", update, richFilter, series));
        final var jqlUpdate = Optional
                .ofNullable(updates.jql)
                .map(update -> validator.validateSeriesClauseFully("jql", update));
        validator.throwBadRequestOnErrors();

        // The label, color and value changes go to the manager as Optionals, and the jql as the
        // input of its validation result. The bean uses the filter loaded before the update.
        val updated = richFiltersManager.updateTimeSeries(
                richFilterId, timeSeriesId, nameUpdate, colorUpdate, valueUpdate,
                jqlUpdate.map(v -> Utils.nn(v.result).getInput()), user);
        val bean = richFilterHelper.makeTimeSeriesBean(updated, richFilter, jqlUpdate.orElse(null), ctx);
        return createResponseUpdated(bean);
    }

    /**
     * Uses the anchored pattern, so the series id must end the URL. For example,
     * ".../time-series/5" gives afterId 5.
     */
    @POST
    @Consumes(APPLICATION_JSON)
    @Path("{rid}/time-series/{sid}/move")
    public Response moveTimeSeries(
            final ReorderInputBean op,
            final @PathParam("rid") Long richFilterId,
            final @PathParam("sid") Integer timeSeriesId
    ) throws UnauthorizedException, NoSuchRichFilterException, NoSuchTimeSeriesException
    {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();
        final Integer afterId;
        if (op.isFirst()) {
            afterId = null;
        } else {
            final String regex = Pattern.quote(
                    "/rich-filters/" + richFilterId + "/time-series/") + "([0-9]+)/?$";
            final Pattern p = Pattern.compile(regex);
            final Matcher matcher = p.matcher(Utils.nn(op.urlAfter));
            if (! matcher.find()) {
                return createResponseBadRequestUntranslated("Invalid destination: " + op.urlAfter, ctx);
            }
            afterId = Integer.valueOf(Utils.nn(matcher.group(1)), 10);
        }

        richFiltersManager.moveTimeSeries(richFilterId, timeSeriesId, afterId, user);
        return createResponseMoved();
    }

    /**
     * Deletes a time series as the caller.
     */
    @DELETE
    @Path("{rid}/time-series/{sid}")
    public Response deleteTimeSeries(
            final @PathParam("rid") Long richFilterId,
            final @PathParam("sid") Integer timeSeriesId
    ) throws UnauthorizedException, NoSuchRichFilterException
    {
        val ctx = makeRequest();
        val user = ctx.getUserOrThrow();
        richFiltersManager.deleteTimeSeries(richFilterId, timeSeriesId, user);
        return createResponseDeleted();
    }

    /**
     * Builds a 400 from literal text through Msg.exact instead of a translation key. It is used
     * for structural mistakes such as a bad move destination, a missing id or conflicting column
     * properties.
     */
    private static Response createResponseBadRequestUntranslated(final String message, final RequestCtx ctx)
    {
        return createResponseBadRequest(Msg.exact(message), ctx);
    }

    /**
     * Pairs a dashboard with its share permissions, which the helper converts within this
     * request's context.
     */
    private DashboardOutputBean makeDashboardBean(PortalPage dashboard, RequestCtx ctx)
    {
        final List<SharePermissionOutputBean> shares = richFilterHelper.getSharePermissions(dashboard.getPermissions(), ctx);
        return DashboardOutputBean.of(dashboard, shares);
    }

    /**
     * Turns a value that optParseInt cannot parse into a NumberFormatException whose message is
     * the parameter name, which findRichFilters then uses as the error key. For example,
     * maxResults="5x" yields one error under maxResults.
     */
    private static int parseInt(String numberString, String variableName)
    {
        return Utils.optParseInt(numberString).orElseThrow(() -> new NumberFormatException(variableName));
    }
}
