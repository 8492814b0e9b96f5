/*
 * Turns date mapper keys, or navigable Jira fields, into DateMapper objects that read date terms
 * from the Lucene index and build JQL operands for interval boundaries. parseDateMapper and
 * getDateMapper dispatch a key to one of four paths: the Jira field path, the SLA path, the
 * computed unresolved path and the plugin path. streamDateMappers lists the field mappers and
 * worklog mappers the user can use. Field mappers choose a date-only or date-time term reader and
 * operand handler. SLA mappers need the Service Desk plugin state and its SLA handler, and worklog
 * mappers come from the Time Tracking plugin. An InternalException during resolution becomes a
 * validation exception when parsing and an empty result when streaming.
 */
package com.ixderix.rf.stats.date;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.FieldException;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.search.constants.SimpleFieldSearchConstants;
import com.atlassian.jira.jql.util.JqlDateSupport;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.query.operand.FunctionOperand;
import com.ixderix.rf.collect.common.TermReadersHelper;
import com.ixderix.rf.collect.lucene.RelevantTermsReaderSrc;
import com.ixderix.rf.exceptions.InternalException;
import com.ixderix.rf.exceptions.plugin.RichPluginException;
import com.ixderix.rf.exceptions.validation.DateMapperValidationException;
import com.ixderix.rf.filters.date.DateSearchHelper;
import com.ixderix.rf.filters.date.DateSearchType;
import com.ixderix.rf.helpers.FieldsHelper;
import com.ixderix.rf.plugin.RichPluginKey;
import com.ixderix.rf.plugin.RichPluginsService;
import com.ixderix.rf.plugin.rfsdd.ServiceDeskDashboards;
import com.ixderix.rf.plugin.rfsdd.SlaDatesHandler;
import com.ixderix.rf.plugin.rfttd.TimeTrackingDashboards;
import com.ixderix.rf.plugin.rfttd.attr.WorklogAttrHelper;
import com.ixderix.rf.plugin.rfttd.attr.WorklogAttrKey;
import com.ixderix.rf.plugin.rfttd.attr.WorklogAttribute;
import com.ixderix.rf.stats.base.JiraFieldKey;
import com.ixderix.rf.stats.sla.SlaDateType;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;

import java.time.ZonedDateTime;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The service helper that uses lucene stats collector to generate dates mappers.
 *
 * @see com.ixderix.rf.collect
 */
@JiraComponent
@Profile("jira")
public final class DateMappersHelper {
    private static final Logger log = Utils.getLogger(DateMappersHelper.class);

    private final FieldsHelper fieldsHelper;

    private final TermReadersHelper readersHelper;

    private final WorklogAttrHelper worklogsHelper;

    private final JqlDateSupport jqlDateSupport;

    private final RichPluginsService pluginsService;

    @Autowired
    public DateMappersHelper(@JiraImport JqlDateSupport jqlDateSupport, FieldsHelper fieldsHelper,
            TermReadersHelper readersHelper, WorklogAttrHelper worklogsHelper,
            RichPluginsService pluginsService) {
        this.fieldsHelper = fieldsHelper;
        this.readersHelper = readersHelper;
        this.worklogsHelper = worklogsHelper;
        this.pluginsService = pluginsService;
        this.jqlDateSupport = jqlDateSupport;
    }

    public DateMapper parseDateMapper(String input, @Nullable ApplicationUser user)
        throws RichPluginException, DateMapperValidationException {
        // A string that is not a valid key fails here, before any field or plugin lookup.
        DateMapperKey key = DateMapperKey.parse(input).orElseThrow(() -> DateMapperValidationException.key(input));
        try {
            // A RichPluginException passes through unchanged; only internal resolution failures
            // are wrapped together with the key.
            return getDateMapper(key, user);
        }
        catch (InternalException e) {
            log.debug("Exception parsing stat type", e);
            throw DateMapperValidationException.invalid(e, key);
        }
    }

    public Stream<DateMapper> streamDateMappers(@Nullable ApplicationUser user) {
        Stream<IssueTermsDateMapper> fieldMappers = streamFieldDateMappers(user);
        Stream<WorklogTermsDateMapper> worklogMappers = streamWorklogDateMappers();
        // Field mappers come before worklog mappers in the combined stream.
        return Stream.concat(fieldMappers, worklogMappers);
    }

    public Optional<IssueTermsDateMapper> optFieldDateMapper(NavigableField field, @Nullable SlaDatesHandler slaDatesHandler,
            @Nullable ApplicationUser user) {
        try {
            IssueTermsDateMapper fieldDateMapper;
            // The SLA check runs first, so a field the handler claims as an SLA field is mapped as
            // an SLA date and never goes through date search type detection.
            if (null != slaDatesHandler && slaDatesHandler.isSlaField(field)) {
                CustomField slaField = (CustomField) field;
                fieldDateMapper = getSlaFieldDateMapper(slaField, slaDatesHandler, user);
            }
            else {
                DateSearchType dateSearchType = DateSearchHelper.optDateSearchType(field).orElse(null);
                // Fields without a date search type give an empty result rather than an error,
                // which is how streaming skips non-date fields.
                if (null == dateSearchType) {
                    return Optional.empty();
                }
                fieldDateMapper = getJiraFieldDateMapper(field, dateSearchType, user);
            }
            return Optional.ofNullable(fieldDateMapper);
        }
        catch (InternalException e) {
            // Failures such as an unsupported system date field also become empty, so one bad
            // field does not break the whole stream.
            return Optional.empty();
        }
    }

    public DateMapper getDateMapper(DateMapperKey key, @Nullable ApplicationUser user)
        throws RichPluginException, InternalException {
        // Checks run in order: Jira field ID, "sla" prefix, exact unresolved key, then the "qoti"
        // prefix. Any other key throws, and parseDateMapper turns that into a validation
        // exception.
        if (key.isJiraFieldMapper()) {
            return getFieldDateMapper(key, user);
        }
        else if (key.isSlaDate()) {
            return getSlaDateMapper(key, user);
        }
        else if (key.isUnresolved()) {
            return unresolvedVal();
        }
        else if (key.isQotiPluginDate()) {
            return getPluginDateMapper(key);
        }
        throw new InternalException("Unrecognized date mapper key: " + key);
    }

    private IssueTermsDateMapper getFieldDateMapper(DateMapperKey key, @Nullable ApplicationUser user)
        throws InternalException {
        // The caller has already checked isJiraFieldMapper, so a key that JiraFieldKey cannot
        // parse here is treated as a programming error, not as bad input.
        String fieldId = key.getJiraDateFieldKey()
            .orElseThrow(() -> new AssertionError(key))
            .getFieldId();
        NavigableField field = fieldsHelper.tryNavigableField(fieldId, user);
        if (null == field) {
            throw new InternalException("No navigable field for ID: " + fieldId);
        }
        DateSearchType dateSearchType = DateSearchHelper.optDateSearchType(field).orElseThrow(() -> new InternalException("Not a date field: " + fieldId));
        return getJiraFieldDateMapper(field, dateSearchType, user);
    }

    private IssueTermsDateMapper getJiraFieldDateMapper(NavigableField field, DateSearchType dateSearchType,
            @Nullable ApplicationUser user) throws InternalException {
        String fieldId = Utils.nn(field.getId());
        final String luceneField, clauseName;
        // A custom field uses its own ID as the Lucene field and a clause name unique for this
        // user. A system field takes its index field and primary JQL clause name from the search
        // constants, so any system field outside the four indexed ones throws.
        if (field instanceof CustomField) {
            CustomField customField = (CustomField) field;
            // Only checked when assertions are enabled.
            assert null != customField.getCustomFieldSearcher();
            luceneField = Utils.nn(customField.getId());
            clauseName = fieldsHelper.getUniqueClauseName(customField, user);
        }
        else {
            SimpleFieldSearchConstants searchConstants = DateMapperKey.getSystemFieldSearchConstants(fieldId)
                .orElseThrow(() -> new InternalException("Date statistics not supported for: " + fieldId));
            luceneField = Utils.nn(searchConstants.getIndexField());
            clauseName = Utils.nn(searchConstants.getJqlClauseNames().getPrimaryName());
        }
        final IntervalsOperandHandler operandHandler;
        final RelevantTermsReaderSrc termsReader;
        // Date fields get yyyy-MM-dd operands and a date-only term reader. Date-time fields get
        // JqlDateSupport strings and a date-time term reader.
        switch (dateSearchType) {
        case DATE:
            operandHandler = IntervalsOperandHandler.localDate();
            termsReader = readersHelper.dateOnlyTerm(luceneField);
            break;
        case DATE_TIME:
            operandHandler = IntervalsOperandHandler.dateTime(jqlDateSupport);
            termsReader = readersHelper.dateTimeTerm(luceneField);
            break;
        default:
            throw new AssertionError(dateSearchType);
        }
        return new IssueTermsDateMapper(field, DateMapperSource.ISSUE_FIELD, dateSearchType, termsReader, clauseName,
            operandHandler);
    }

    private SlaTermsDateMapper getSlaDateMapper(DateMapperKey key, @Nullable ApplicationUser user)
        throws RichPluginException, InternalException {
        // The Service Desk plugin state must validate before any SLA date can be resolved; that is
        // where a RichPluginException can come from.
        ServiceDeskDashboards sdd = pluginsService.getServiceDeskDashboardsState().validate();
        SlaDatesHandler slaDatesHandler = sdd.getSlaDatesHandler().orElseThrow(() -> new InternalException("SLA date fields are not available."));
        SlaDateType slaDateType = slaDatesHandler.getSlaDateType();
        // The SLA date type in the key must match the handler's current type, otherwise the key is
        // rejected.
        String fieldId = key.getSlaFieldId(slaDateType).orElseThrow(() -> new InternalException("Invalid SLA date field key: " + key));
        NavigableField field = fieldsHelper.tryNavigableField(fieldId, user);
        if (null == field) {
            throw new InternalException("No navigable field for ID: " + fieldId);
        }
        // The key can name any custom field, so the field is checked again against the handler
        // before the cast below.
        if (!slaDatesHandler.isSlaField(field)) {
            throw new InternalException("Field is not a supported SLA field: " + fieldId);
        }
        return getSlaFieldDateMapper((CustomField) field, slaDatesHandler, user);
    }

    private SlaTermsDateMapper getSlaFieldDateMapper(CustomField slaField, SlaDatesHandler slaDatesHandler,
            @Nullable ApplicationUser user) {
        SlaDateType slaDateType = slaDatesHandler.getSlaDateType();
        CustomField slaIndexField = slaDatesHandler.getSlaIndexField();
        String slaDateLuceneField = slaDatesHandler.getSlaDateLuceneField(slaField);
        BiFunction<CustomField, ZonedDateTime, FunctionOperand> operandFunction = slaDatesHandler.getSlaDateOperandFunction();
        // The clause name is taken from the handler's index field, not from the SLA field, and the
        // operand function receives the SLA field.
        String indexClauseName = fieldsHelper.getUniqueClauseName(slaIndexField, user);
        IntervalsOperandHandler operandHandler = IntervalsOperandHandler.slaDate(slaField, operandFunction);
        final RelevantTermsReaderSrc termsReader;
        // Single-date SLA types read one term per issue; the others read several terms from the
        // same Lucene field.
        if (slaDateType.isSingleDate()) {
            termsReader = readersHelper.singleTerm(slaDateLuceneField, null);
        }
        else {
            termsReader = readersHelper.multiTerms(slaDateLuceneField, null);
        }
        return new SlaTermsDateMapper(slaField, slaDateType, termsReader, indexClauseName, operandHandler);
    }

    private DateMapper getPluginDateMapper(DateMapperKey key) throws RichPluginException, InternalException {
        // getDateMapper has already checked the "qoti" prefix, so a missing remainder is a
        // programming error.
        DateMapperKey dateKey = key.getQotiPluginDate().orElseThrow(() -> new AssertionError(key));
        // Service Desk dates wrapped under "qoti" are rejected; SLA dates are resolved only
        // through the "sla" prefix.
        if (dateKey.isRichPluginDate(RichPluginKey.RF_SERVICE_DESK)) {
            throw new InternalException("Unsupported rich plugin date mapper key: " + key);
        }
        if (dateKey.isRichPluginDate(RichPluginKey.RF_TIME_TRACKING)) {
            return ttdPluginVal(dateKey, pluginsService.getTimeTrackingDashboardsState().validate());
        }
        throw new InternalException("Unrecognized rich plugin date mapper key: " + key);
    }

    private DateMapper ttdPluginVal(DateMapperKey key, TimeTrackingDashboards ttd) throws InternalException {
        // The result is discarded; this only fails early when worklog statistics are not
        // available.
        ttd.getWorklogStatsInfo().orElseThrow(() -> new InternalException("Worklog statistics are not available"));
        // Unwraps the plugin, then the feature, then the worklog attribute key, so a key built by
        // DateMapperKey.worklogAttr(k) resolves back to k.
        WorklogAttrKey attrKey = key.getRichPluginDate(RichPluginKey.RF_TIME_TRACKING)
            .orElseThrow(() -> new AssertionError(key))
            .getRichFeatureDate(TimeTrackingDashboards.WORKLOGS_FEATURE).orElseThrow(() -> new InternalException("Unrecognized RFTT feature key: " + key))
            .getWorklogDateAttrKey().orElseThrow(() -> new InternalException("Unrecognized RFTT date mapper key: " + key));
        return worklogsHelper.getWorklogAttribute(attrKey, ttd)
            .orElseThrow(() -> new InternalException("No worklog attribute for date key: " + key))
            .optDateStatMapper()
            .orElseThrow(() -> new InternalException("No options date mapper worklog date key: " + key));
    }

    /**
     * Computed mapper over the created and resolution date-time terms, using date-time operands
     * and the two matching clause names.
     */
    private DateMapper unresolvedVal() {
        return new ComputedDateMapper(DateMapperKey.COMP_UNRESOLVED, DateSearchType.DATE_TIME,
            Msg.of("com.ixderix.qrf.admin.rf.time-series.value.computed.unresolved.short"),
            DateMapperSource.ISSUE_FIELD, readersHelper.dateTimeTerm("created"), readersHelper.dateTimeTerm("resolutiondate"),
            IntervalsOperandHandler.dateTime(jqlDateSupport), "created", "resolutiondate");
    }

    private Stream<IssueTermsDateMapper> streamFieldDateMappers(@Nullable ApplicationUser user) {
        // The SLA handler is looked up once for the whole stream. If the plugin is not valid or
        // has no handler, null is passed on and every field takes the ordinary date path.
        SlaDatesHandler slaDatesHandler = pluginsService.getServiceDeskDashboardsState()
            .valid()
            .flatMap(ServiceDeskDashboards::getSlaDatesHandler)
            .orElse(null);
        try {
            return fieldsHelper.streamAllNavigableFields(user)
                .map(field -> optFieldDateMapper(field, slaDatesHandler, user))
                .filter(Optional::isPresent)
                .map(Optional::get);
        }
        catch (FieldException e) {
            log.error("Exception streaming navigable fields, field-based date mappers are unavailable", e);
            return Stream.empty();
        }
    }

    private Stream<WorklogTermsDateMapper> streamWorklogDateMappers() {
        // Worklog attributes without a date mapper are dropped.
        return worklogsHelper.streamAttributes()
            .map(WorklogAttribute::optDateStatMapper)
            .filter(Optional::isPresent)
            .map(Optional::get);
    }
}
