/*
 * Finds the handler that builds the filter clause for a dynamic filter key, and lists all
 * available handlers. Lookup dispatches on the key. Special keys go to SpecialFiltersHelper, and
 * keys with the qoti prefix are unwrapped layer by layer down to a time-tracking worklog
 * attribute. Any other key is read as a Jira field id, and its navigable field is offered to the
 * date, number, option and text sources in that order. getHandler turns InternalExceptions into
 * DynamicFilterValidationExceptions, and optHandler swallows every Exception into an empty result.
 */
package com.ixderix.rf.filters;

import com.atlassian.jira.issue.fields.FieldException;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.google.common.collect.ImmutableList;
import com.ixderix.rf.exceptions.InternalException;
import com.ixderix.rf.exceptions.plugin.RichPluginException;
import com.ixderix.rf.exceptions.validation.DynamicFilterValidationException;
import com.ixderix.rf.filters.date.DateSearchHelper;
import com.ixderix.rf.filters.handler.DynamicFilterHandler;
import com.ixderix.rf.filters.handler.IssueFieldFilterHandler;
import com.ixderix.rf.filters.handler.WorklogAttrFilterHandler;
import com.ixderix.rf.filters.number.NumberSearchHelper;
import com.ixderix.rf.filters.options.FieldOptionFiltersHelper;
import com.ixderix.rf.filters.text.TextSearchHelper;
import com.ixderix.rf.helpers.FieldsHelper;
import com.ixderix.rf.plugin.RichPluginKey;
import com.ixderix.rf.plugin.RichPluginsService;
import com.ixderix.rf.plugin.rfttd.TimeTrackingDashboards;
import com.ixderix.rf.plugin.rfttd.attr.WorklogAttrHelper;
import com.ixderix.rf.plugin.rfttd.attr.WorklogAttrKey;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.rest.RequestCtx;

import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Class used for determining and locating dynamic filters corresponding to JIRA custom fields
 */
@JiraComponent
@Profile("jira")
public final class DynamicFiltersHelper {

    private static final Logger log = Utils.getLogger(DynamicFiltersHelper.class);

    /**
     * Represents a composite data source for dynamic filter handlers
     */
    @FunctionalInterface
    public interface IssueFieldFilterSource {
        /**
         * Returns the handler this source offers for the field, or empty when it does not handle
         * that field. Sources are asked in list order, and the first non-empty answer wins.
         */
        Optional<? extends IssueFieldFilterHandler> optFilterHandler(NavigableField field,
                RequestCtx ctx);
    }

    private final FieldsHelper fieldsHelper;
    private final WorklogAttrHelper worklogsHelper;
    private final ImmutableList<IssueFieldFilterSource> issueFieldSources;
    private final SpecialFiltersHelper specialFiltersHelper;
    private final RichPluginsService pluginsService;

    @Autowired
    public DynamicFiltersHelper(FieldsHelper fieldsHelper,
            DateSearchHelper dateFieldsHelper, NumberSearchHelper numberFieldsHelper,
            TextSearchHelper textFieldsHelper, FieldOptionFiltersHelper optionFieldsHelper,
            WorklogAttrHelper worklogsHelper, SpecialFiltersHelper specialFiltersHelper,
            RichPluginsService pluginsService) {
        this.fieldsHelper = fieldsHelper;
        this.worklogsHelper = worklogsHelper;
        this.specialFiltersHelper = specialFiltersHelper;
        this.pluginsService = pluginsService;
        // The list order differs from the parameter order, because options are tried before text.
        // A field that both the option and text sources would accept therefore gets the option
        // handler, so reordering this list changes which handler is chosen.
        this.issueFieldSources = Immutable.immutableList(dateFieldsHelper, numberFieldsHelper,
                optionFieldsHelper, textFieldsHelper);
    }

    /**
     * Retrieves a dynamic filter handler for a given key, if present
     *
     * @param dynamicFilterKey a filter key; must not be null
     * @param ctx a user request context
     * @return an optional containing the relevant handler; or empty if none
     */
    public Optional<DynamicFilterHandler> optHandler(DynamicFilterKey dynamicFilterKey,
            RequestCtx ctx) {
        // Catches every Exception, validation and plugin errors alike, but not the AssertionErrors
        // thrown below, which are Errors and still propagate.
        try {
            return Optional.of(getHandler(dynamicFilterKey, ctx));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Retrieves a dynamic filter handler, which will be used to generate a filtration clause for a
     * particular field that ends up being used in a filter. This method throws a validation
     * exception if the filter key is invalid or corresponds to no known filter.
     *
     * @param key an <b>untrusted</b> string representation of a filter key
     * @param ctx the user request context
     * @return a handler; never null
     * @throws DynamicFilterValidationException if the key is invalid/corresponds to no filter
     */
    public DynamicFilterHandler parseHandler(String key, RequestCtx ctx)
            throws DynamicFilterValidationException, RichPluginException {
        // Input that is null or fails PrefKey's validity check never reaches getHandler, and the
        // raw input text goes into the error.
        DynamicFilterKey filterKey = DynamicFilterKey.parse(key)
                .orElseThrow(() -> DynamicFilterValidationException.invalidKey(key));
        return getHandler(filterKey, ctx);
    }

    public DynamicFilterHandler getHandler(DynamicFilterKey filterKey, RequestCtx ctx)
            throws DynamicFilterValidationException, RichPluginException {
        try {
            // Special keys are checked first. Anything that is neither special nor qoti-prefixed
            // falls through to the Jira field path, so an unknown key fails there.
            if (filterKey.isSpecialFilterKey()) {
                return getSpecialCaseHandler(filterKey);
            } else if (filterKey.isQotiPluginFilter()) {
                return getPluginFilterHandler(filterKey);
            } else {
                return getIssueFieldHandler(filterKey, ctx);
            }
        } catch (InternalException e) {
            // Only InternalException is converted. A DynamicFilterValidationException from the
            // field path and a RichPluginException from the plugin state pass through unchanged.
            throw DynamicFilterValidationException.generic(e, filterKey);
        }
    }

    /**
     * Streams all currently-available filter handlers: special filters, issue field filters and
     * worklog attribute filters.
     * @param ctx the user request context
     * @return a stream of handlers
     */
    public Stream<DynamicFilterHandler> streamHandlers(RequestCtx ctx) {
        Stream<DynamicFilterHandler> specialCases = streamSpecialHandlers();
        Stream<IssueFieldFilterHandler> issueFields = streamIssueFieldHandlers(ctx);
        Stream<DynamicFilterHandler> worklogAttrs = streamWorklogAttrHandlers();
        // Special handlers come first, then field handlers, then worklog handlers. The field list
        // is fetched when streamIssueFieldHandlers is called, but each field's source lookup runs
        // lazily as the stream is consumed.
        return Stream.of(specialCases, issueFields, worklogAttrs).flatMap(s -> s);
    }

    private DynamicFilterHandler getSpecialCaseHandler(DynamicFilterKey filterKey) {
        // Every key that passes isSpecialFilterKey is expected to have a special filter, so a
        // missing one raises an AssertionError.
        return specialFiltersHelper.optSpecialFilter(filterKey)
                .orElseThrow(() -> new AssertionError(filterKey));
    }

    private IssueFieldFilterHandler getIssueFieldHandler(DynamicFilterKey filterKey, RequestCtx ctx)
            throws InternalException, DynamicFilterValidationException {
        // The whole key string must parse as a Jira field key, otherwise an InternalException
        // results, which getHandler turns into a validation error.
        String fieldId = filterKey.getJiraFieldKey()
                .orElseThrow(() -> new InternalException("Invalid dynamic filter key " + filterKey))
                .getFieldId();
        NavigableField field = fieldsHelper.optNavigableField(fieldId, ctx.user)
                .orElseThrow(() -> new InternalException("No field for ID " + filterKey));
        for (IssueFieldFilterSource filterSource : issueFieldSources) {
            Optional<? extends IssueFieldFilterHandler> handler = filterSource
                    .optFilterHandler(field, ctx);
            if (handler.isPresent()) {
                return handler.get();
            }
        }
        // Reached when no source accepts the field. This is thrown directly as a validation error
        // naming the field, not as an InternalException.
        throw DynamicFilterValidationException.field(field);
    }

    private DynamicFilterHandler getPluginFilterHandler(DynamicFilterKey key)
            throws RichPluginException, InternalException {
        // dateKey is the remainder after the qoti prefix. isQotiPluginFilter has already passed,
        // so a missing remainder is treated as an AssertionError.
        DynamicFilterKey dateKey = key.getQotiPluginFilter().orElseThrow(() -> new AssertionError(key));
        // Service desk keys are recognized but rejected. Time tracking keys resolve only after the
        // time tracking state from pluginsService passes validate().
        if (dateKey.isRichPluginFilter(RichPluginKey.RF_SERVICE_DESK)) {
            throw new InternalException("Unsupported rich plugin dynamic filter key: " + key);
        } else if (dateKey.isRichPluginFilter(RichPluginKey.RF_TIME_TRACKING)) {
            return ttdPluginFilter(dateKey, pluginsService.getTimeTrackingDashboardsState().validate());
        } else {
            throw new InternalException("Unrecognized rich plugin dynamic filter key: " + key);
        }
    }

    private WorklogAttrFilterHandler ttdPluginFilter(DynamicFilterKey key, TimeTrackingDashboards ttd)
            throws InternalException {
        // Worklog statistics must be available before any attribute filter resolves, and the
        // returned value itself is not used.
        ttd.getWorklogStatsInfo()
                .orElseThrow(() -> new InternalException("Worklog statistics are not available"));
        // A key built by DynamicFilterKey.of(attrKey) has the components qoti, plugin key, feature
        // key and attribute key. With qoti already stripped, this strips the time-tracking plugin
        // and then the worklogs feature, and parses what is left as the worklog attribute key.
        WorklogAttrKey attrKey = key.getRichPluginFilter(RichPluginKey.RF_TIME_TRACKING)
                .orElseThrow(() -> new AssertionError(key))
                .getRichFeatureFilter(TimeTrackingDashboards.WORKLOGS_FEATURE)
                .orElseThrow(() -> new InternalException("Unrecognized RFTT feature key: " + key))
                .getWorklogAttrKey().orElseThrow(() -> new InternalException("Unrecognized RFTT filter key: " + key));
        // Both the attribute and its handler are optional, and either one being absent gives an
        // InternalException that names the key.
        return worklogsHelper.getWorklogAttribute(attrKey, ttd)
                .orElseThrow(() -> new InternalException("No worklog attribute for filter key: " + key))
                .optDynamicFilterHandler()
                .orElseThrow(() -> new InternalException("No worklog dynamic filter handler key: " + key));
    }

    private Stream<DynamicFilterHandler> streamSpecialHandlers() {
        return specialFiltersHelper.streamSpecialHandlers();
    }

    private Stream<IssueFieldFilterHandler> streamIssueFieldHandlers(RequestCtx ctx) {
        Stream<NavigableField> navigableFields;
        try {
            navigableFields = fieldsHelper.streamAllNavigableFields(ctx.user);
        } catch (FieldException e) {
            // A failure while listing fields yields no field handlers, so streamHandlers still
            // returns the special and worklog handlers.
            log.error("Unexpected exception retrieving fields; no field dynamic filters will be "
                    + "available.", e);
            return Stream.empty();
        }
        // For each field the sources are tried in the same order as in getIssueFieldHandler, and
        // the first present handler is taken. Fields that no source accepts map to null and are
        // dropped.
        return navigableFields
                .map(field -> issueFieldSources.stream()
                        .map(source -> (IssueFieldFilterHandler) source.optFilterHandler(field, ctx).orElse(null))
                        .filter(Objects::nonNull).findFirst().orElse(null))
                .filter(Objects::nonNull)
                .map(IssueFieldFilterHandler.class::cast);
    }

    private Stream<DynamicFilterHandler> streamWorklogAttrHandlers() {
        // Attributes without a dynamic filter handler are skipped, and each remaining handler is
        // cast up to DynamicFilterHandler.
        return worklogsHelper.streamAttributes()
                .map(attr -> attr.optDynamicFilterHandler().orElse(null))
                .filter(Objects::nonNull)
                .map(DynamicFilterHandler.class::cast);
    }
}
