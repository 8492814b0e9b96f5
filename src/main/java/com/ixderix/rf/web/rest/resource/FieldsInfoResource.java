/*
 * Serves the lists of options that the client can pick from. These are base values, dynamic
 * filters, statistic values and types, gauge and split types, date mappers, series values, fields,
 * total types, value displays and special columns. Each GET endpoint builds a RequestCtx with
 * makeRequest and streams options from one injected helper, mostly scoped to ctx.user. It maps
 * each option to an info bean built with that same context, sorts most lists with the bean's
 * comparator, and returns them through createResponseOk. The SLA fields and two of the special
 * columns are offered only when the plugin service reports a valid Service Desk Dashboards state.
 */
package com.ixderix.rf.web.rest.resource;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldException;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.ixderix.rf.config.filters.view.SpecialColumnType;
import com.ixderix.rf.filters.DynamicFiltersHelper;
import com.ixderix.rf.helpers.FieldsHelper;
import com.ixderix.rf.helpers.RequestContextHelper;
import com.ixderix.rf.plugin.RichPluginsService;
import com.ixderix.rf.plugin.rfsdd.ServiceDeskDashboards;
import com.ixderix.rf.stats.base.BaseValsHelper;
import com.ixderix.rf.stats.base.TotalType;
import com.ixderix.rf.stats.base.ValueType;
import com.ixderix.rf.stats.date.DateMappersHelper;
import com.ixderix.rf.stats.gauge.GaugeTypeHelper;
import com.ixderix.rf.stats.series.SeriesValsHelper;
import com.ixderix.rf.stats.split.SplitTypeHelper;
import com.ixderix.rf.stats.type.StatTypeHelper;
import com.ixderix.rf.stats.vals.StatValsHelper;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.base.AbstractResource;
import com.ixderix.rf.web.rest.beans.SpecialColumnNameBean;
import com.ixderix.rf.web.rest.beans.info.BaseValueInfoBean;
import com.ixderix.rf.web.rest.beans.info.DateMapperInfoBean;
import com.ixderix.rf.web.rest.beans.info.DynamicFilterInfoBean;
import com.ixderix.rf.web.rest.beans.info.FieldNameBean;
import com.ixderix.rf.web.rest.beans.info.GaugeTypeInfoBean;
import com.ixderix.rf.web.rest.beans.info.SeriesValueInfoBean;
import com.ixderix.rf.web.rest.beans.info.SplitTypeInfoBean;
import com.ixderix.rf.web.rest.beans.info.StatisticTypeInfoBean;
import com.ixderix.rf.web.rest.beans.info.StatisticValueInfoBean;
import com.ixderix.rf.web.rest.beans.info.TotalTypeInfoBean;
import com.ixderix.rf.web.rest.beans.info.ValueDisplayInfoBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;

/**
 * Every endpoint of the class answers with JSON under /fields-info, and the access annotations
 * here apply to all of them alike.
 */
@Produces(MediaType.APPLICATION_JSON)
@UnrestrictedAccess
@AnonymousAllowed
@Path("/fields-info")
public final class FieldsInfoResource extends AbstractResource {
    private static final Logger log = Utils.getLogger(FieldsInfoResource.class);

    private final BaseValsHelper baseValsHelper;
    /**
     * Source of the date mappers that getDateMappers lists.
     */
    private final DateMappersHelper dateSearchHelper;
    private final DynamicFiltersHelper dynamicFiltersHelper;
    private final FieldsHelper fieldsHelper;
    private final GaugeTypeHelper gaugeTypeHelper;
    private final SeriesValsHelper seriesValsHelper;
    private final SplitTypeHelper splitTypeHelper;
    private final StatTypeHelper statTypeHelper;
    private final StatValsHelper statValsHelper;
    /**
     * Used only to read the Service Desk Dashboards state, in getSlaFields and listSpecialColumns.
     */
    private final RichPluginsService pluginsService;

    @Inject
    public FieldsInfoResource(
            final RequestContextHelper requestHelper,
            final BaseValsHelper baseValsHelper,
            final DateMappersHelper dateSearchHelper,
            final DynamicFiltersHelper dynamicFiltersHelper,
            final FieldsHelper fieldsHelper,
            final GaugeTypeHelper gaugeTypeHelper,
            final SeriesValsHelper seriesValueHelper,
            final SplitTypeHelper splitTypeHelper,
            final StatTypeHelper statTypeHelper,
            final StatValsHelper statValsHelper,
            final RichPluginsService pluginsService
    ) {
        // The request helper goes to the base class; nothing in this class reads it directly.
        super(requestHelper);
        this.baseValsHelper = baseValsHelper;
        this.dateSearchHelper = dateSearchHelper;
        this.dynamicFiltersHelper = dynamicFiltersHelper;
        this.fieldsHelper = fieldsHelper;
        this.gaugeTypeHelper = gaugeTypeHelper;
        this.seriesValsHelper = seriesValueHelper;
        this.splitTypeHelper = splitTypeHelper;
        this.statTypeHelper = statTypeHelper;
        this.statValsHelper = statValsHelper;
        this.pluginsService = pluginsService;
    }

    @GET
    @Path("/base-values")
    public Response getBaseValues() {
        // The context is made once per request so that the helper call and every bean share the
        // same user and context.
        final RequestCtx ctx = makeRequest();
        // Sorting happens after mapping because the comparator is defined on the beans, not on the
        // helper's values; an empty stream yields an empty JSON array.
        return createResponseOk(this.baseValsHelper.streamBaseVals(ctx.user)
                .map(statVal -> BaseValueInfoBean.of(statVal, ctx))
                .sorted(BaseValueInfoBean.COMPARATOR)
                .toArray());
    }

    @GET
    @Path("/dynamic-filters")
    public Response getDynamicFilters() {
        final RequestCtx ctx = makeRequest();
        return createResponseOk(this.dynamicFiltersHelper.streamHandlers(ctx)
                .map(handler -> DynamicFilterInfoBean.of(handler, ctx))
                .sorted(DynamicFilterInfoBean.OPTIONS_COMPARATOR)
                .toArray());
    }

    @GET
    @Path("/statistic-values")
    public Response getStatisticValues() {
        final RequestCtx ctx = makeRequest();
        return createResponseOk(this.statValsHelper.streamStatVals(ctx.user)
                .map(statVal -> StatisticValueInfoBean.of(statVal, ctx))
                .sorted(StatisticValueInfoBean.OPTIONS_COMPARATOR)
                .toArray());
    }

    @GET
    @Path("/statistic-types")
    public Response getStatisticTypes() {
        final RequestCtx ctx = makeRequest();
        return createResponseOk(this.statTypeHelper.streamStatTypes(ctx.user)
                .map(statVal -> StatisticTypeInfoBean.of(statVal, ctx))
                .sorted(StatisticTypeInfoBean.OPTIONS_COMPARATOR)
                .toArray());
    }

    @GET
    @Path("/gauge-types")
    public Response getGaugeTypes() {
        final RequestCtx ctx = makeRequest();
        return createResponseOk(this.gaugeTypeHelper.streamGaugeTypes(ctx.user)
                .map(type -> GaugeTypeInfoBean.of(type, ctx))
                .sorted(GaugeTypeInfoBean.OPTIONS_COMPARATOR)
                .toArray());
    }

    @GET
    @Path("/split-types")
    public Response getSplitTypes() {
        final RequestCtx ctx = makeRequest();
        // Unlike the other lists, split types are neither user-scoped nor sorted, so the client
        // sees them in the helper's stream order.
        return createResponseOk(this.splitTypeHelper.streamSplitTypes()
                .map(splitType -> SplitTypeInfoBean.of(splitType, ctx))
                .toArray());
    }

    @GET
    @Path("/date-mappers")
    public Response getDateMappers() {
        final RequestCtx ctx = makeRequest();
        return createResponseOk(this.dateSearchHelper.streamDateMappers(ctx.user)
                .map(dateMapper -> DateMapperInfoBean.of(dateMapper, ctx))
                .sorted(DateMapperInfoBean.NAME_COMPARATOR)
                .toArray());
    }

    @GET
    @Path("/series-values")
    public Response getSeriesValues() {
        final RequestCtx ctx = makeRequest();
        return createResponseOk(this.seriesValsHelper.streamSeriesValOpts(ctx.user)
                .map(seriesVal -> SeriesValueInfoBean.of(seriesVal, ctx))
                .sorted(SeriesValueInfoBean.OPTIONS_COMPARATOR)
                .toArray());
    }

    @GET
    @Path("/navigable-fields")
    public Response getNavigableFields() throws FieldException {
        // The catch only logs which listing failed and rethrows, so the caller still receives the
        // FieldException.
        try {
            final RequestCtx ctx = makeRequest();
            // Only visible navigable fields are listed here.
            return createResponseOk(this.fieldsHelper.streamVisibleNavigableFields(ctx.user)
                    .map(field -> FieldNameBean.of(field, ctx))
                    .filter(Objects::nonNull)
                    .sorted(FieldNameBean.OPTIONS_COMPARATOR)
                    .toArray());
        } catch (final FieldException e) {
            log.error("Field exception looking for navigable fields", e);
            throw e;
        }
    }

    @GET
    @Path("/sla-fields")
    public Response getSlaFields() throws FieldException {
        try {
            // This resolves to null in two cases: when the dashboards state is not valid, or when
            // it offers no SLA predicate.
            final Predicate<Field> isSlaField = this.pluginsService.getServiceDeskDashboardsState()
                    .valid()
                    .flatMap(ServiceDeskDashboards::getSlaFieldPredicate)
                    .orElse(null);

            // If no SLA field, return an empty array
            if (null == isSlaField) {
                return createResponseOk(new Object[0]);
            }

            // Get the SLA fields
            final RequestCtx ctx = makeRequest();
            // This starts from all navigable fields rather than just the visible ones, and keeps
            // those the predicate accepts. Unlike the navigable-fields endpoint, there is no null
            // filter after mapping.
            final Object[] beans = this.fieldsHelper.streamAllNavigableFields(ctx.user)
                    .filter(isSlaField)
                    .map(sla -> FieldNameBean.of(sla, ctx))
                    .sorted(FieldNameBean.OPTIONS_COMPARATOR)
                    .toArray();
            return createResponseOk(beans);
        } catch (final FieldException e) {
            log.error("Field exception looking for SLA fields", e);
            throw e;
        }
    }

    @GET
    @Path("/total-types")
    public Response getTotalTypes() {
        final RequestCtx ctx = makeRequest();
        // Lists every TotalType constant in declaration order, unsorted and independent of the
        // user, as a typed array.
        final TotalTypeInfoBean[] result = Arrays.stream(TotalType.values())
                .map(totalType -> TotalTypeInfoBean.of(totalType, ctx))
                .toArray(TotalTypeInfoBean[]::new);
        return createResponseOk(result);
    }

    @GET
    @Path("/value-displays")
    public Response getValueDisplay() {
        final RequestCtx ctx = makeRequest();
        // A LinkedHashMap keeps the JSON object's keys in ValueType declaration order.
        final Map<String, ValueDisplayInfoBean[]> result = new LinkedHashMap<>();

        for (final ValueType valueType : ValueType.values()) {
            final ValueDisplayInfoBean[] array = this.baseValsHelper.streamDisplayTypes(valueType)
                    .map(valueDisplay -> ValueDisplayInfoBean.of(valueDisplay, ctx))
                    .toArray(ValueDisplayInfoBean[]::new);

            // Value types with no display types are left out entirely rather than sent as empty
            // arrays. For example, a type whose stream yields nothing has no key in the result.
            if (array.length > 0) {
                result.put(valueType.getKey(), array);
            }
        }
        return createResponseOk(result);
    }

    @GET
    @Path("/special-columns")
    public Response listSpecialColumns() {
        final RequestCtx ctx = makeRequest();
        // The creator captures ctx so that every column bean is built with the same request
        // context.
        final Function<SpecialColumnType, SpecialColumnNameBean> specColCreator = type ->
                new SpecialColumnNameBean(type, ctx);

        final List<SpecialColumnNameBean> beans = new ArrayList<>();

        // This one is always available
        beans.add(specColCreator.apply(SpecialColumnType.LAST_COMMENT));

        // The following require Service Desk Dashboards (SDD)
        this.pluginsService.getServiceDeskDashboardsState()
                .valid()
                .ifPresent(sdd -> {
                    // Only the presence of each feedback function matters; the function itself is
                    // ignored. The result therefore holds one to three columns, always in this
                    // order: last comment, satisfaction comment, satisfaction date.
                    sdd.getRequestFeedbackCommentFunc().ifPresent(ignored ->
                            beans.add(specColCreator.apply(SpecialColumnType.SATISFACTION_COMMENT)));
                    sdd.getRequestFeedbackDateFunc().ifPresent(ignored ->
                            beans.add(specColCreator.apply(SpecialColumnType.SATISFACTION_DATE)));
                });

        return createResponseOk(beans.toArray());
    }
}
