/*
 * Turns statistic-type key strings into StatType objects and lists the stat types a user can pick.
 * parseStatType parses the text into a StatTypeKey, and getStatType sends it down one of four
 * paths by prefix: smart filter, date mapper, plugin (worklog attribute) or issue field. Internal
 * and detail failures on those paths are rethrown as StatTypeValidationException. streamStatTypes
 * joins two streams: one built per navigable field from the stat and date mapper helpers, and one
 * from worklog attributes that is non-empty only when worklog issue stats are available.
 */
package com.ixderix.rf.stats.type;

import com.atlassian.jira.issue.fields.FieldException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.ixderix.rf.config.filters.RichFilterDef;
import com.ixderix.rf.config.filters.quick.SmartFilter;
import com.ixderix.rf.config.filters.quick.SmartFilterDef;
import com.ixderix.rf.exceptions.InternalException;
import com.ixderix.rf.exceptions.detail.SmartFilterException;
import com.ixderix.rf.exceptions.plugin.RichPluginException;
import com.ixderix.rf.exceptions.validation.DetailException;
import com.ixderix.rf.exceptions.validation.StatTypeValidationException;
import com.ixderix.rf.filters.QuickFiltersHelper;
import com.ixderix.rf.helpers.FieldsHelper;
import com.ixderix.rf.plugin.RichPluginKey;
import com.ixderix.rf.plugin.RichPluginsService;
import com.ixderix.rf.plugin.rfsdd.ServiceDeskDashboards;
import com.ixderix.rf.plugin.rfsdd.SlaDatesHandler;
import com.ixderix.rf.plugin.rfttd.TimeTrackingDashboards;
import com.ixderix.rf.plugin.rfttd.attr.WorklogAttrHelper;
import com.ixderix.rf.plugin.rfttd.attr.WorklogAttrKey;
import com.ixderix.rf.plugin.rfttd.attr.WorklogAttribute;
import com.ixderix.rf.stats.date.DateMapper;
import com.ixderix.rf.stats.date.DateMapperKey;
import com.ixderix.rf.stats.date.DateMappersHelper;
import com.ixderix.rf.stats.date.IssueTermsDateMapper;
import com.ixderix.rf.stats.date.WorklogTermsDateMapper;
import com.ixderix.rf.stats.mapper.FieldStatMapper;
import com.ixderix.rf.stats.mapper.StatMapperKey;
import com.ixderix.rf.stats.mapper.StatMappersHelper;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
@Profile("jira")
public final class StatTypeHelper {
    private static final Logger log = Utils.getLogger(StatTypeHelper.class);
    private final FieldsHelper fieldsHelper;
    private final QuickFiltersHelper filtersHelper;
    private final WorklogAttrHelper worklogsHelper;
    private final StatMappersHelper statMappersHelper;
    private final DateMappersHelper dateSearchHelper;
    private final RichPluginsService pluginsService;

    /**
     * Spring supplies every collaborator. All of them are stored in final fields and never
     * replaced, so one helper instance can serve every call.
     */
    @Autowired
    public StatTypeHelper(FieldsHelper fieldsHelper,
                          QuickFiltersHelper filtersHelper,
                          StatMappersHelper statMappersHelper,
                          DateMappersHelper dateSearchHelper,
                          WorklogAttrHelper worklogsHelper,
                          RichPluginsService pluginsService) {
        this.fieldsHelper = fieldsHelper;
        this.filtersHelper = filtersHelper;
        this.statMappersHelper = statMappersHelper;
        this.dateSearchHelper = dateSearchHelper;
        this.worklogsHelper = worklogsHelper;
        this.pluginsService = pluginsService;
    }

    /**
     * The input must parse as a valid pref key, or a key validation exception is thrown before any
     * lookup. InternalException and DetailException from the lookup are wrapped with the parsed
     * key or the detail message. RichPluginException and unchecked AssertionError pass through
     * unchanged.
     */
    public StatType parseStatType(String input, RichFilterDef richFilter, @Nullable ApplicationUser user)
            throws StatTypeValidationException, RichPluginException {
        final StatTypeKey key = StatTypeKey.parse(input)
                .orElseThrow(() -> StatTypeValidationException.key(input));
        try {
            return getStatType(key, richFilter, user);
        } catch (InternalException e) {
            // This is logged only at debug level because the caller gets the wrapped validation
            // exception instead.
            log.debug("Exception parsing stat type", e);
            throw StatTypeValidationException.invalid(e, key);
        } catch (DetailException e) {
            throw StatTypeValidationException.details(e);
        }
    }

    /**
     * Issue-field stat types come first in the result, then worklog attribute stat types.
     */
    public Stream<StatType> streamStatTypes(@Nullable ApplicationUser user) {
        final Stream<StatType> issueFields = streamIssueFieldStatTypes(user);
        final Stream<StatType> worklogAttrs = streamWorklogAttrStatTypes();

        // Flattening a stream of the two streams concatenates them in order.
        return Stream.of(issueFields, worklogAttrs)
                .flatMap(s -> s);
    }

    /**
     * The smart filter must be valid for the given rich filter, and its tags are checked as LABELS
     * before being wrapped. Lookup or tag failures surface as SmartFilterException.
     */
    public SmartStatType getSmartStatType(Integer smartFilterId, RichFilterDef richFilter) throws SmartFilterException {
        final SmartFilter smartFilter = filtersHelper.getValidSmartFilter(smartFilterId, richFilter);
        return new SmartStatType(filtersHelper.validateSmartFilterTags(smartFilter, SmartFilterDef.TagTypes.LABELS));
    }

    /**
     * Wraps the mapper for the given issue id set. It is built here and not looked up by key, so
     * it cannot be reached through parseStatType.
     */
    public IssueFieldOptionsStatType<Long> getIssueIdsStatType(Set<Long> issueIds) {
        return new IssueFieldOptionsStatType<>(statMappersHelper.issueIdsStatMapper(issueIds));
    }

    /**
     * The first matching test wins, in the order smart, date, plugin. Any key that matches none of
     * them, such as a bare stat mapper key made by StatTypeKey.forFieldStatMapper, is treated as
     * an issue-field key.
     */
    private StatType getStatType(StatTypeKey key, RichFilterDef richFilter, @Nullable ApplicationUser user)
            throws InternalException, RichPluginException, DetailException {
        if (key.isSmartType()) {
            return getSmartStatType(key, richFilter);
        }
        if (key.isDateType()) {
            return getDateStatType(key, user);
        }
        if (key.isQotiPluginType()) {
            return getPluginStatType(key);
        }
        return getIssueFieldStatType(key, user);
    }

    private SmartStatType getSmartStatType(StatTypeKey key, RichFilterDef richFilter) throws DetailException {
        // If the key carries no smart filter id after its prefix, the result is a detail error
        // with a localized message, not an internal error.
        final Integer smartFilterId = key.getSmartFilterId()
                .orElseThrow(InvalidKeyException::new);

        return getSmartStatType(smartFilterId, richFilter);
    }

    private DateStatType getDateStatType(StatTypeKey key, @Nullable ApplicationUser user)
            throws InternalException, RichPluginException {
        // The text after the date prefix must parse as a DateMapperKey. The user is passed to the
        // mapper lookup, so whether the lookup succeeds can depend on who is asking.
        final DateMapperKey dateMapperKey = key.getDateMapperKey()
                .orElseThrow(() -> new InternalException("Invalid date stat type key: " + key));
        final DateMapper dateMapper = dateSearchHelper.getDateMapper(dateMapperKey, user);

        if (dateMapper instanceof IssueTermsDateMapper) {
            return new IssueTermsDateStatType((IssueTermsDateMapper) dateMapper);
        }
        if (dateMapper instanceof WorklogTermsDateMapper) {
            return new WorklogTermsDateStatType((WorklogTermsDateMapper) dateMapper);
        }
        // Only the two date mapper subtypes above are handled. Any other mapper raises an
        // unchecked AssertionError, which parseStatType does not convert.
        throw new AssertionError(dateMapper);
    }

    private StatType getPluginStatType(StatTypeKey key)
            throws RichPluginException, InternalException, DetailException {
        // The caller has already checked isQotiPluginType. A remainder that does not parse as a
        // key still raises AssertionError here, not a validation error.
        final StatTypeKey typeKey = key.getQotiPluginType().orElseThrow(() -> new AssertionError(key));

        // Service desk plugin keys are recognized but rejected. Only time tracking keys produce a
        // stat type.
        if (typeKey.isRichPluginType(RichPluginKey.RF_SERVICE_DESK)) {
            throw new InternalException("Unsupported rich plugin stat type key: " + key);
        }
        if (typeKey.isRichPluginType(RichPluginKey.RF_TIME_TRACKING)) {
            // The time tracking dashboards state is validated first, and the object that validate
            // returns is what the worklog lookup uses.
            return ttdPluginVal(typeKey, pluginsService.getTimeTrackingDashboardsState().validate());
        }
        throw new InternalException("Unrecognized rich plugin stat type key: " + key);
    }

    private StatType ttdPluginVal(StatTypeKey key, TimeTrackingDashboards ttd)
            throws InternalException, DetailException {
        // Only the presence of worklog stats info is checked; its value is discarded.
        ttd.getWorklogStatsInfo().orElseThrow(() -> new InternalException("Worklog statistics are not available"));

        // The key is peeled one layer at a time, in the reverse of how forWorklogAttr built it.
        // For a key with components qoti, plugin, feature and attr: getQotiPluginType (in the
        // caller) removes qoti, this call removes the plugin part, the next removes the worklog
        // feature part, and the rest is parsed as a WorklogAttrKey.
        final WorklogAttrKey attrKey = key.getRichPluginType(RichPluginKey.RF_TIME_TRACKING)
                .orElseThrow(() -> new AssertionError(key))
                .getRichFeatureType(TimeTrackingDashboards.WORKLOGS_FEATURE)
                .orElseThrow(() -> new InternalException("Unrecognized RFTT feature key: " + key))
                .getWorklogAttrKey()
                .orElseThrow(() -> new InternalException("Unrecognized RFTT stat type key: " + key));
        final WorklogAttribute attr = worklogsHelper.getWorklogAttribute(attrKey, ttd).orElse(null);
        if (attr == null) {
            // If the missing attribute may belong to the source that maybeTempoAttribute checks, a
            // detail exception with its own message is thrown. parseStatType passes that message
            // on through the details path.
            if (worklogsHelper.maybeTempoAttribute(attrKey, ttd)) {
                throw new TempoMissingException();
            }
            throw new InternalException("No worklog attribute for stat type key: " + key);
        }
        // Only options stat types are accepted. An attribute whose stat type is absent or of
        // another kind is rejected with the same internal error.
        return attr.optStatType()
                .filter(WorklogOptionsStatType.class::isInstance)
                .orElseThrow(() -> new InternalException("No options stat type for worklog stat type key: " + key));
    }

    private StatType getIssueFieldStatType(StatTypeKey key, @Nullable ApplicationUser user)
            throws InternalException, RichPluginException {
        // The whole key string, with no prefix removed, is parsed as a StatMapperKey. Both failure
        // points give the same message, so the log does not show which one failed.
        final StatMapperKey statMapperKey = key.getStatMapperKey()
                .orElseThrow(() -> new InternalException("Unrecognized stat type key: " + key));
        final FieldStatMapper<?> statMapper = statMappersHelper.optRichStatsMapper(statMapperKey, user)
                .orElseThrow(() -> new InternalException("Unrecognized stat type key: " + key));

        return new IssueFieldOptionsStatType<>(statMapper);
    }

    private Stream<StatType> streamWorklogAttrStatTypes() {
        // Without worklog issue stats info, no attributes are streamed at all. Attributes that
        // offer no stat type are skipped.
        if (worklogsHelper.optWorklogIssueStatsInfo().isPresent()) {
            return worklogsHelper.streamAttributes()
                    .map(WorklogAttribute::optStatType)
                    .filter(Optional::isPresent)
                    .map(Optional::get);
        }
        return Stream.empty();
    }

    private Stream<StatType> streamIssueFieldStatTypes(@Nullable ApplicationUser user) {
        // An SLA dates handler is used only when the service desk dashboards state is valid and
        // provides one. Otherwise null goes to the date mapper lookup.
        final SlaDatesHandler slaDatesHandler = pluginsService.getServiceDeskDashboardsState().valid()
                .flatMap(ServiceDeskDashboards::getSlaDatesHandler)
                .orElse(null);

        try {
            // Each field yields one options stat type per rich stats mapper, then at most one date
            // stat type from its optional date mapper. For example, a field with two mappers and a
            // date mapper contributes three entries.
            return fieldsHelper.streamAllNavigableFields(user).flatMap(field ->
                    Stream.concat(
                            statMappersHelper.streamRichStatsMappers(field, user)
                                    .map(IssueFieldOptionsStatType::new),
                            Utils.ifEmptyGet(
                                    dateSearchHelper.optFieldDateMapper(Utils.nn(field), slaDatesHandler, user)
                                            .map(IssueTermsDateStatType::new)
                                            .map(Stream::of),
                                    Stream::empty
                            )
                    )
            );
        } catch (FieldException e) {
            // Only the field-based part is lost here. streamStatTypes still appends the worklog
            // attribute stat types.
            log.error("Exception streaming navigable fields, field-based statistic types are unavailable", e);
            return Stream.empty();
        }
    }

    /**
     * This is a DetailException, so parseStatType reports its localized message through
     * StatTypeValidationException.details.
     */
    private static class InvalidKeyException extends DetailException {
        public InvalidKeyException() {
            super(Msg.of("com.ixderix.qrf.error.invalid.stat-type.key"));
        }
    }

    /**
     * Thrown by ttdPluginVal when a worklog attribute is missing but maybeTempoAttribute matches
     * it, giving the user a specific localized message.
     */
    private static class TempoMissingException extends DetailException {
        public TempoMissingException() {
            super(Msg.of("com.ixderix.qrf.exception.ii.time-tracking.tempo.missing"));
        }
    }
}
