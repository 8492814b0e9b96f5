package com.ixderix.rf.stats.base;

import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.SortableCustomFieldSearcher;
import com.atlassian.jira.issue.customfields.statistics.CustomFieldStattable;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.FieldException;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.search.LuceneFieldSorter;
import com.atlassian.jira.issue.statistics.NumericFieldStatisticsMapper;
import com.atlassian.jira.issue.statistics.StatisticsMapper;
import com.atlassian.jira.issue.util.AggregateTimeTrackingBean;
import com.atlassian.jira.issue.util.AggregateTimeTrackingCalculatorFactory;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.DurationFormatterProvider;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.ixderix.rf.exceptions.InternalException;
import com.ixderix.rf.exceptions.plugin.RichPluginException;
import com.ixderix.rf.exceptions.validation.BaseValueValidationException;
import com.ixderix.rf.helpers.FieldsHelper;
import com.ixderix.rf.plugin.RichPluginKey;
import com.ixderix.rf.plugin.RichPluginsService;
import com.ixderix.rf.plugin.rfsdd.ServiceDeskDashboards;
import com.ixderix.rf.plugin.rfttd.TimeTrackingDashboards;
import com.ixderix.rf.plugin.rfttd.WorklogIssueStatsInfo;
import com.ixderix.rf.plugin.rfttd.attr.WorklogAttrHelper;
import com.ixderix.rf.plugin.rfttd.attr.WorklogAttrKey;
import com.ixderix.rf.plugin.rfttd.attr.WorklogAttribute;
import com.ixderix.rf.stats.vals.CustomDurationHelper;
import com.ixderix.rf.stats.vals.StatValFormat;
import com.ixderix.rf.stats.vals.display.DisplayKey;
import com.ixderix.rf.stats.vals.display.ValueDisplay;
import com.ixderix.rf.stats.vals.sla.SlaFieldStatVal;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Collects the base values that the add-on supports, along with how to get
 * the value used in various calculations.  These are referenced by a
 * {@link BaseValKey} whenever used in definitions that might be made by the
 * end user.
 * <p>
 * Field-based values are found by scanning all known navigable fields and
 * keeping those that appear to be supported by the add-on.
 *
 * @see BaseValue
 * @see ValueType
 */
@JiraComponent
@Profile("jira")
public final class BaseValsHelper {

    private static final Logger log = Utils.getLogger(BaseValsHelper.class);

    private final TimeTrackingConfiguration timeTrackingConfig;
    private final DurationFormatterProvider durationFormats;
    private final AggregateTimeTrackingCalculatorFactory aggTimeCalculators;
    private final FieldsHelper fieldsHelper;
    private final RichPluginsService pluginsService;
    private final WorklogAttrHelper worklogsHelper;
    private final CustomDurationHelper customDurationHelper;

    // CONSTRUCTOR

    /**
     * Constructs a new {@code BaseValsHelper} instance.
     *
     * @param timeTrackingConfig The time tracking configuration bean.
     * @param durationFormats The duration formatter configuration bean.
     * @param aggTimeCalculators The bean factory for determining aggregated
     *        time values.
     * @param pluginsService Source for the supported QOTI rich plugins.
     * @param fieldsHelper Helper for resolving fields from field values.
     * @param worklogsHelper Helper for collating information about worklogs.
     * @param customDurationHelper Helper for calculating durations between values.
     */
    @Autowired
    public BaseValsHelper(@JiraImport TimeTrackingConfiguration timeTrackingConfig,
                          @JiraImport DurationFormatterProvider durationFormats,
                          @JiraImport AggregateTimeTrackingCalculatorFactory aggTimeCalculators,
                          RichPluginsService pluginsService,
                          FieldsHelper fieldsHelper,
                          WorklogAttrHelper worklogsHelper,
                          CustomDurationHelper customDurationHelper) {
        this.timeTrackingConfig = timeTrackingConfig;
        this.durationFormats = durationFormats;
        this.aggTimeCalculators = aggTimeCalculators;
        this.fieldsHelper = fieldsHelper;
        this.pluginsService = pluginsService;
        this.worklogsHelper = worklogsHelper;
        this.customDurationHelper = customDurationHelper;
    }

    /**
     * Stream all possible base values for the current issues that can be used
     * as a means for acquiring values at each point in the history.
     *
     * @param user A {@link ApplicationUser user} to use to collect the known
     *        fields, if needed.
     * @return The stream of base values.
     */
    @SuppressWarnings("null")
    public Stream<BaseValue> streamBaseVals(@Nullable ApplicationUser user) {
        boolean timeTrackingEnabled = timeTrackingConfig.enabled();
        // Time tracking is read once, and the issue field supplier returns that captured value, so
        // all four sources in one call agree on whether time tracking is on.
        Stream<BaseValue>
            builtin = Stream.of(BaseValue.ISSUE_COUNT,
                                BaseValue.issueAgeValue(this::hasResolutionField),
                                BaseValue.customIssueAgeInfo()),
            estimated = timeTrackingEnabled ? Stream.of(estimatedTotalTime(user)) : Stream.empty(),
            issueFields = streamIssueFieldVals(() -> timeTrackingEnabled, user),
            worklogAttrs = streamWorklogAttrVals();
        // flatMap keeps the source order: built-ins first, then estimated total time, then issue
        // fields, then worklog attributes.
        return Stream.of(builtin, estimated, issueFields, worklogAttrs).flatMap( s -> s );
    }

    // BaseValue estimatedTotalTime() PRIVATE METHOD
    //
    @SuppressWarnings("null")
    private BaseValue estimatedTotalTime(@Nullable ApplicationUser user) {
        // timespent and timeestimate are expected whenever time tracking is on; callers reach this
        // only after checking enabled(), and a missing field fails as an AssertionError.
        NavigableField
            timeSpent = fieldsHelper.optNavigableField("timespent", user).orElseThrow(AssertionError::new),
            remainingEstimate = fieldsHelper.optNavigableField("timeestimate", user).orElseThrow(AssertionError::new);
        BaseValue estimatedTotalTimeValue = BaseValue.estimatedTotalTimeValue(this::hasTimeTrackingFields,
                                                                              timeSpent,
                                                                              remainingEstimate,
                                                                              Utils.nn(durationFormats.getFormatter()));
        return estimatedTotalTimeValue;
    }

    /**
     * Gets the base value for a give key in the current system base values, if
     * available.
     * <p>
     * @param input A serialized {@link BaseValKey}.
     * @param user Optional application user for reference to known field
     *        keys (from user reference).
     *
     * @return The resolved base value if available.
     *
     * @throws BaseValueValidationException if the key format is invalid or the
     *         key is not recognized.
     */
    public BaseValue parseBaseValue(String input, @Nullable ApplicationUser user)
            throws BaseValueValidationException, RichPluginException {
        BaseValKey key = BaseValKey.parse(input).orElseThrow(() -> BaseValueValidationException.invalidKey(input));

        // Some built-in values are independent of custom fields or isolated plugins
        if (BaseValKey.ISSUE_COUNT.equals(key))
            return BaseValue.ISSUE_COUNT;
        if (BaseValKey.ISSUE_AGE.equals(key))
            return BaseValue.issueAgeValue(this::hasResolutionField);
        // Both bounds must be present; a missing one is reported as invalidKey. Each bound is
        // checked against the user's fields before the value is built.
        if (key.isCustomIssueDuration()) {
            CustomDurationHelper.DurationDateBoundary startBoundary = customDurationHelper.validate(key.getStartDateBound().orElseThrow(() -> BaseValueValidationException.invalidKey(input)),
                                                                               user);
            CustomDurationHelper.DurationDateBoundary endBoundary = customDurationHelper.validate(key.getEndDateBound().orElseThrow(() -> BaseValueValidationException.invalidKey(input)),
                                                                               user);
            return BaseValue.customIssueAgeValue(key, startBoundary, endBoundary);
        }
        // With time tracking off, this key is reported exactly like an unknown key.
        if ( BaseValKey.ESTIMATED_TOTAL_TIME.equals( key ) ) {
            if ( timeTrackingConfig.enabled() ) {
                return estimatedTotalTime( user );
            }
            // else, time tracking is not enabled
            throw BaseValueValidationException.unrecognizedKey(key);
        }

        if (key.isJiraFieldVal()) {
            // The field must resolve for the given user. An unresolved field gives noField, and a
            // resolved but unusable field gives unsupported.
            NavigableField field = key.getJiraFieldKey().flatMap(fieldKey -> fieldsHelper.optNavigableField(fieldKey.keyString(), user)).orElseThrow(() -> BaseValueValidationException.noField(key));
            BaseValue result = tryFieldValue(field, timeTrackingConfig::enabled);
            if (null == result) {
                throw BaseValueValidationException.unsupported(key, field);
            }
            // else, the value was valid
            return result;
        }
        if (key.isQotiPluginVal()) {
            if (key.isRichPluginVal(RichPluginKey.RF_TIME_TRACKING)) {
                // validate() may throw RichPluginException when the time tracking plugin is
                // unusable; that exception propagates unchanged.
                TimeTrackingDashboards ttd = pluginsService.getTimeTrackingDashboardsState().validate();
                // Only InternalException is caught here. It is logged and control falls through to
                // unrecognizedKey at the end, so callers see an unrecognized key instead of an
                // internal error.
                try {
                    // The result is discarded; the call only checks that worklog statistics are
                    // present before the key is unwrapped.
                    ttd.getWorklogStatsInfo().orElseThrow(() -> new InternalException("Worklog statistics are not available"));
                    @SuppressWarnings("null")
                    WorklogAttrKey attrKey = key.getQotiPluginValKey()
                                                .orElseThrow(() -> new AssertionError(key))
                                                .getRichPluginValKey(RichPluginKey.RF_TIME_TRACKING)
                                                .orElseThrow(() -> new InternalException("Unexpected plugin key: "+key))
                                                .getRichFeatureVal(TimeTrackingDashboards.WORKLOGS_FEATURE)
                                                .orElseThrow(() -> new InternalException("Unrecognized RFTT feature key: "+key))
                                                .getWorklogAttrKey()
                                                .orElseThrow(() -> new InternalException("Unrecognized RFTT filter key: "+key));
                    WorklogAttribute attr = worklogsHelper.getWorklogAttribute(attrKey, ttd).orElse(null);
                    if (attr == null) {
                        // A missing attribute that may belong to Tempo gets its own validation
                        // error; any other missing attribute is treated as internal and ends as
                        // unrecognizedKey.
                        if (worklogsHelper.maybeTempoAttribute(attrKey, ttd)) {
                            throw BaseValueValidationException.tempoMissing(key);
                        }
                        throw new InternalException("No worklog attribute for filter key "+attrKey);
                    }
                    // An attribute without a value mapper gives null and also falls through to
                    // unrecognizedKey.
                    BaseValue result = tryWorklogAttrValue(attr);
                    if (null != result) {
                        return result;
                    }
                } catch (InternalException ie) {
                    log.warn("Exception validating base value key", ie);
                }
            }
            else if (key.isRichPluginVal(RichPluginKey.RF_SERVICE_DESK)) {
                ServiceDeskDashboards sdd = pluginsService.getServiceDeskDashboardsState().validate();
                try {
                    // The result is discarded; the call only checks that the request feedback
                    // module key is present.
                    sdd.getRequestFeedbackModuleKey().orElseThrow(() -> new InternalException("Worklog statistics are not available"));
                    @SuppressWarnings("null")
                    BaseValKey baseValKey = key.getQotiPluginValKey()
                                              .orElseThrow(() -> new AssertionError(key))
                                              .getRichPluginValKey(RichPluginKey.RF_SERVICE_DESK)
                                              .orElseThrow(() -> new InternalException("Unexpected plugin key: "+key))
                                              .getRichFeatureVal(ServiceDeskDashboards.REQUEST_FEEDBACK_FEATURE)
                                              .orElseThrow(() -> new InternalException("Unrecognized RFSD feature key: "+key));
                    CustomField field = baseValKey.getJiraFieldKey().flatMap(fieldKey -> fieldsHelper.optNavigableField(fieldKey.keyString(), user)).map(CustomField.class::cast).orElseThrow(() -> BaseValueValidationException.noField(key));
                    BaseValue result = tryCustomFieldValue(field);
                    if (null != result) {
                        return result;
                    }
                } catch (InternalException ie) {
                    log.warn("Exception validating base value key", ie);
                }
            }
        }

        throw BaseValueValidationException.unrecognizedKey(key);
    }

    /**
     * Gets the ratio base value for a give key in the current system, if
     * available.  As needed, the ratio constant may also be parsed from the
     * constant syntax.
     * <p>
     * @param input A serialized {@link BaseValKey}.
     * @param denomConstant The ratio constant value.
     * @param user Optional application user for reference to known field
     *        keys (from user reference).
     *
     * @return The resolved base value if available.
     *
     * @throws BaseValueValidationException if the key format is invalid or the
     *         key is not recognized.
     */
    public RatioBaseValue parseRatioBaseValue(String input, @Nullable String denomConstant, @Nullable ApplicationUser user)
            throws BaseValueValidationException, RichPluginException {
        BaseValKey key = BaseValKey.parse(input).orElseThrow(() -> BaseValueValidationException.invalidKey(input));

        // This runs before the special keys below, so an unsupported key is reported as invalidKey
        // rather than unrecognizedKey, even when the key parses.
        if (!supportedRatioBase(key)) {
            throw BaseValueValidationException.invalidKey(input);
        }
        // else, the key format is supported for ratio base values

        // First check for critical cases before going through basic parsing functions...
        if (BaseValKey.SAME_AS_NUMERATOR.equals(key)) {
            return RatioBaseValue.SAME_AS_NUMERATOR();
        }
        if (BaseValKey.CONSTANT.equals(key)) {
            return parseConstantBaseValue(denomConstant);
        }
        // The ratio form of estimated total time is built from the two fields directly rather than
        // from estimatedTotalTime().
        if (BaseValKey.ESTIMATED_TOTAL_TIME.equals( key )) {
            if ( timeTrackingConfig.enabled() ) {
                NavigableField
                    timeSpent = fieldsHelper.optNavigableField("timespent", user).orElseThrow(AssertionError::new),
                    remainingEstimate = fieldsHelper.optNavigableField("timeestimate", user).orElseThrow(AssertionError::new);
                return RatioBaseValue.TOTAL_ESTIMATE(timeSpent, remainingEstimate);
            }
            // else, time tracking is not enabled
            throw BaseValueValidationException.unrecognizedKey(key);
        }

        // For base values, parse the key and initialize as a ratio base value
        BaseValue baseValue = parseBaseValue(input, user);
        // The ratio copies name, type and field from the base value; only constant ratios carry a
        // value, so the last argument is empty.
        return new RatioBaseValue(key, baseValue.getName(), baseValue.getValueType(), baseValue.optField(), Optional.empty());
    }

    private RatioBaseValue parseConstantBaseValue(@Nullable String constant)
            throws BaseValueValidationException.ConstantValidationException {
        // Both null and whitespace-only constants count as missing.
        if (StringUtils.isBlank(constant)) {
            throw BaseValueValidationException.ConstantValidationException.missingConstant();
        }
        // else, the constant has a non-blank value
        try {
            long constantValue = Long.parseLong(constant);
            // Zero is rejected here together with negatives: "0" and "-5" both give
            // negativeConstant.
            if (constantValue < 1L) {
                // The value is not positive, so the parse fails
                throw BaseValueValidationException.ConstantValidationException.negativeConstant(constant);
            }
            // else, the constant value is positive
            return RatioBaseValue.CONSTANT(constantValue);
        } catch (NumberFormatException nfe) {
            // The constant could not be parsed as a long
            throw BaseValueValidationException.ConstantValidationException.invalidConstant(constant);
        }
    }

    private boolean supportedRatioBase(BaseValKey key) {
        // Java binds && tighter than ||, so the plugin check reads as (isQotiPluginVal &&
        // RF_TIME_TRACKING). Issue age, custom issue durations and RF_SERVICE_DESK values are all
        // rejected here, so they are never accepted as a ratio base.
        return key.isJiraFieldVal() ||
                key.isQotiPluginVal() && key.isRichPluginVal(RichPluginKey.RF_TIME_TRACKING) ||
                BaseValKey.ISSUE_COUNT.equals(key) ||
                BaseValKey.CONSTANT.equals(key) ||
                BaseValKey.SAME_AS_NUMERATOR.equals(key) ||
                BaseValKey.ESTIMATED_TOTAL_TIME.equals( key );
    }

    /**
     * Gets the base value for a give navigable field in the current base
     * values, if available.
     *
     * @return The field's base value, if available.
     */
    public Optional<BaseValue> optBaseValue(NavigableField field) {
        // A field that tryFieldValue does not support gives an empty Optional.
        return Optional.ofNullable(tryFieldValue(field, timeTrackingConfig::enabled));
    }

    /**
     * Identifies the various display formats available for displaying a
     * {@link ValueType}.
     *
     * @param valueType The {@code ValueType} to check for
     *        {@link ValueDisplay display} types.
     *
     * @return A stream of {@code ValueDisplay} records for the value type.  If
     *         the stream is empty, then it is invalid to attempt to display the
     *         value.
     */
    public Stream<ValueDisplay> streamDisplayTypes(ValueType valueType) {
        // Only TIME_TRACKING has display types, and only while time tracking is on. DEFAULT comes
        // first in the list.
        switch (valueType) {
            case TIME_TRACKING:
                if (timeTrackingConfig.enabled()) {
                    return Stream.of(new ValueDisplay(DisplayKey.DEFAULT,
                                                      Msg.of("com.ixderix.qrf.admin.rf.value-display.default"),
                                                      StatValFormat.forTimeTracking(Utils.nn(durationFormats.getFormatter()))),
                                     new ValueDisplay(DisplayKey.WEEKS,
                                                      Msg.of("com.ixderix.qrf.admin.rf.value-display.weeks"),
                                                      StatValFormat.forTimeTrackingWeeks(Utils.nn(timeTrackingConfig.getHoursPerDay()),
                                                                                         Utils.nn(timeTrackingConfig.getDaysPerWeek()))),
                                     new ValueDisplay(DisplayKey.DAYS,
                                                      Msg.of("com.ixderix.qrf.admin.rf.value-display.days"),
                                                      StatValFormat.forTimeTrackingDays(Utils.nn(timeTrackingConfig.getHoursPerDay()))),
                                     new ValueDisplay(DisplayKey.HOURS,
                                                      Msg.of("com.ixderix.qrf.admin.rf.value-display.hours"),
                                                      StatValFormat.forTimeTrackingHours()),
                                     new ValueDisplay(DisplayKey.MINUTES,
                                                      Msg.of("com.ixderix.qrf.admin.rf.value-display.minutes"),
                                                      StatValFormat.forTimeTrackingMinutes()),
                                     new ValueDisplay(DisplayKey.SECONDS,
                                                      Msg.of("com.ixderix.qrf.admin.rf.value-display.seconds"),
                                                      StatValFormat.forTimeTrackingSeconds()));
                }
                break;
            default:
        }
        // For all other cases, there are no display types
        return Stream.empty();
    }

    /**
     * Gets the value format for a give value and display type.
     *
     * @param valueType The value type to convert to a string value.
     * @param displayKeyStr The display type key against which the value type
     *        should be formatted.
     *
     * @return The {@link StatValFormat} that applies, if any.
     */
    public Optional<StatValFormat> getValueFormat(ValueType valueType, @Nullable String displayKeyStr) {
        switch (valueType) {
            case TIME_TRACKING:
                // The key is matched against streamDisplayTypes, so an unknown key, or any key
                // while time tracking is off, gives an empty result.
                return DisplayKey.parse(displayKeyStr)
                        .flatMap(displayKey -> streamDisplayTypes(valueType).filter(displayType -> displayType.getKey().equals(displayKey)).findFirst())
                        .map(ValueDisplay::getFormat);
            case NUMERIC_VAL:
                // Numeric values use a decimal format chosen by the display key string rather than
                // the time tracking list.
                return DisplayKey.getDecimalFormat(displayKeyStr);
            default:
                break;
        }
        // In all other cases, no format applies
        return Optional.empty();
    }

    @FunctionalInterface
    public static interface SlaStatValFunc {
        /**
         * May return null.
         */
        @Nullable SlaFieldStatVal apply(CustomField field);
    }

    // MAPS

    private static final Map<String,Function<Issue,@Nullable Number>>
        SYSTEM_NUMERIC_FIELDS = Immutable.immutableMap("votes", Issue::getVotes,
                                                       "watches", Issue::getWatches);
    private static final Map<String,Function<Issue,@Nullable Long>>
        SYSTEM_TIME_TRACKING_FIELDS = Immutable.immutableMap("timeoriginalestimate", Issue::getOriginalEstimate,
                                                 "timeestimate", Issue::getEstimate,
                                                 "timespent", Issue::getTimeSpent);
    /**
     * These ids are excluded from streamIssueFieldVals and are read from per-issue aggregates
     * instead of from the issue.
     */
    private static final Map<String,Function<AggregateTimeTrackingBean,@Nullable Long>>
        SYSTEM_TIME_TRACKING_AGGREGATES = Immutable.immutableMap("aggregatetimeoriginalestimate", AggregateTimeTrackingBean::getOriginalEstimate,
                                                                 "aggregatetimeestimate", AggregateTimeTrackingBean::getRemainingEstimate,
                                                                 "aggregatetimespent", AggregateTimeTrackingBean::getTimeSpent);

    // STREAM ISSUE FIELD VALUES
    //
    @SuppressWarnings("null")
    private Stream<BaseValue> streamIssueFieldVals(BooleanSupplier timeTrackingEnabled, @Nullable ApplicationUser user) {
        try {
            return fieldsHelper.streamAllNavigableFields(user)
                        .filter( field -> !SYSTEM_TIME_TRACKING_AGGREGATES.containsKey(field.getId()) )
                        .map( field -> {
                            // A field that throws is logged and skipped, so one faulty custom
                            // field type cannot empty the whole field list.
                            try {
                                return tryFieldValue(field, timeTrackingEnabled);
                            } catch( Exception e ) {
                                if( log.isWarnEnabled() ) {
                                    StringBuilder sb = new StringBuilder("Unexpected exception encountered examining field '");
                                    sb.append(field.getName()).append("' (").append(field.getId()).append(", ");
                                    if( field instanceof CustomField ) {
                                        sb.append( ((CustomField) field).getCustomFieldType().getKey() );
                                    }
                                    else {
                                        sb.append(((Object)field).getClass());
                                    }
                                    sb.append(")");
                                    log.warn(sb.toString(), e);
                                }
                                return null;
                            }
                        })
                    .filter(Objects::nonNull)
                    .map(Utils::nn);
        }
        catch (FieldException e) {
            // If the field list cannot be streamed at all, the built-in and worklog values are
            // still offered; only the field values are lost.
            log.error("Exception streaming navigable fields, issue field base values are unavailable", e);
        }
        
        return Stream.empty();
    }

    // FIELD VALUE BRANCHER (Returns BaseValue or null if unsupported)
    //
    private @Nullable BaseValue tryFieldValue(NavigableField field, BooleanSupplier timeTrackingEnabled) throws RuntimeException {
        // Custom fields are checked before the time tracking switch, so interval fields stay
        // available even with time tracking off.
        if (field instanceof CustomField) {
            CustomField customField = (CustomField) field;
            return tryCustomFieldValue(customField);
        }

        // votes and watches do not depend on time tracking and are offered either way.
        Function<Issue,@Nullable Number> numericFunc = SYSTEM_NUMERIC_FIELDS.get(field.getId());
        if (null != numericFunc) {
            return BaseValue.issueNumberField(field,
                                              issue -> {
                                                  // Per issue, a field that is not relevant to the
                                                  // issue yields null instead of the stored number.
                                                  if (fieldsHelper.isFieldIrrelevant(field, issue)) {
                                                      return null;
                                                  }
                                                  return numericFunc.apply(issue);
                                              });
        }

        // Every branch below is a time tracking field, so none of them is offered while time
        // tracking is off.
        if (false == timeTrackingEnabled.getAsBoolean()) {
            return null;
        }

        Function<Issue,@Nullable Long> timeFunc = SYSTEM_TIME_TRACKING_FIELDS.get(field.getId());
        if (null != timeFunc) {
            return BaseValue.issueTimeTrackingField(field,
                                                       issue -> {
                                                           if (fieldsHelper.isFieldIrrelevant(field, issue)) {
                                                               return null;
                                                           }
                                                           return timeFunc.apply(issue);
                                                       },
                                                       Utils.nn(durationFormats.getFormatter()));
        }

        Function<AggregateTimeTrackingBean,@Nullable Long> aggTimeFunc = SYSTEM_TIME_TRACKING_AGGREGATES.get(field.getId());
        if (null != aggTimeFunc) {
            return BaseValue.aggregateTimeTrackingField(field,
                                                        issue -> {
                                                            if (fieldsHelper.isFieldIrrelevant(field, issue)) {
                                                                return null;
                                                            }
                                                            // Aggregates are computed per issue at evaluation
                                                            // time; a null bean yields null.
                                                            AggregateTimeTrackingBean aggregates = aggTimeCalculators.getCalculator(issue).getAggregates(issue);
                                                            if (null == aggregates) {
                                                                return null;
                                                            }
                                                            return aggTimeFunc.apply(aggregates);
                                                        },
                                                        Utils.nn(durationFormats.getFormatter()));
        }

        return null;
    }

    // CUSTOM FIELD VALUE BRANCHER (Returns BaseValue or null if unsupported)
    //
    /**
     * Tests the custom field to determine whether it can be used as a base
     * value, and if so, generates the value.  Note that some custom fields
     * are ignored even if their searchers are numeric, because their values
     * are incompatible with base values.
     *
     * @param customField The custom field to test.
     *
     * @return The base value for the custom field type, if it supports it,
     *         and if it was not excluded.
     */
    private @Nullable BaseValue tryCustomFieldValue(CustomField customField) throws RuntimeException {
        CustomFieldSearcher searcher = customField.getCustomFieldSearcher();
        // The plugin state is looked up on every call, even for fields that have no searcher.
        ServiceDeskDashboards sdd = pluginsService.getServiceDeskDashboardsState().valid().orElse(null);
        String REQUEST_FEEDBACK_SK = sdd != null ? sdd.getRequestFeedbackModuleKey().orElse(null) : null;

        if (null == searcher) {
            return null;
        }
        // else, the field has a searcher that can be checked

        CustomFieldSearcherModuleDescriptor descriptor = searcher.getDescriptor();
        // A searcher without a descriptor matches none of the listed keys and is judged only by
        // its statistics mapper.
        String searcherKey = null != descriptor ? descriptor.getCompleteKey() : "";

        // Listed searchers return before the statistics mapper check, so an excluded searcher
        // stays excluded even if its mapper is numeric.
        switch (searcherKey) {
            // List of type that are excluded
            case "com.coresoftlabs.secure-fields.secure-fields:secureNumberSearcher": // Numeric search, but not compatible
            case "com.coresoftlabs.secure-fields.secure-fields:secureNumberRangeSearcher": // Numeric search, but not compatible
            case "com.xpandit.plugins.xray:number-range-searcher": // Numeric search, but not compatible
            case "com.intenso.jira.plugins.suiTest:tms-exactnumber": // Numeric search, but not compatible
            case "com.intenso.jira.plugins.suiTest:tms-numberrange": // Numeric search, but not compatible
                return null;
            // List of searcher types treated as intervals
            case "com.keplerrominfo.jira.plugins.keplercf:intervalsearcher":
                // Interval values are handled as durations and use the Jira duration formatter.
                return BaseValue.issueTimeTrackingField(customField, issueLongValFunc(customField), Utils.nn(durationFormats.getFormatter()));
            // List of searcher types treated issue number
            case "com.keplerrominfo.jira.plugins.keplercf:silscriptnumberrangesearcher": // Numeric search, value is a string
            case "com.keplerrominfo.jira.plugins.keplercf:silscriptexactnumbersearcher": // Numeric search, value is a string
                // These searchers store their numbers as strings, so values are parsed per issue
                // instead of read as Number.
                return BaseValue.issueNumberField(customField, issueNumberStrFunc(customField));
            default:
                // REQUEST_FEEDBACK_SK is only non-null when sdd was found, so sdd is never null
                // here. When the feedback function is absent or returns nothing, the field gives
                // null and is not checked for a numeric mapper below.
                if (searcherKey.equals(REQUEST_FEEDBACK_SK)) {
                    return sdd.getRequestFeedbackFunc()
                              .map(getSF -> getSF.apply(customField))
                              .map(sf -> BaseValue.requestFeedback(customField, sf))
                              .orElse((BaseValue) null);
                }
                // else, the searcher is supported by default when it is mapped as a
                // value.  This maps to either:
                // 1. The custom field searcher implements StatisticsMapper.
                // 2. If the custom field sorter implements StatisticsMapper.
            }

        StatisticsMapper<?> mapper = null;
        // A stattable searcher's mapper takes priority; the sorter is consulted only when the
        // searcher is not stattable.
        if (searcher instanceof CustomFieldStattable) {
            CustomFieldStattable stattable = (CustomFieldStattable) searcher;
            mapper = stattable.getStatisticsMapper(customField);
        }
        else if (searcher instanceof SortableCustomFieldSearcher) {
            SortableCustomFieldSearcher sortableSearcher = (SortableCustomFieldSearcher) searcher;
            LuceneFieldSorter<?> sorter = sortableSearcher.getSorter(customField);
            if (sorter instanceof StatisticsMapper) {
                mapper = (StatisticsMapper<?>) sorter;
            }
        }

        // Finally, if the custom field maps to a number, then we will assume it's a valid option
        if (mapper instanceof NumericFieldStatisticsMapper) {
            return BaseValue.issueNumberField(customField, issueNumberValFunc(customField));
        }

        // The custom field does not support statistics or it does not map to a number
        return null;
    }

    // CUSTOM FIELD BRANCHING FUNCTIONS
    //
    private Function<Issue,@Nullable Long> issueLongValFunc(CustomField customField) {
        return issue -> {
            if (fieldsHelper.isFieldIrrelevant(customField, issue)) {
                return null;
            }
            // The field should be part of the screen
            Object value = issue.getCustomFieldValue(customField);
            if (value instanceof Number) {
                // Fractions are truncated toward zero: 90.9 becomes 90 and -2.5 becomes -2.
                return Long.valueOf(((Number) value).longValue());
            }
            if (null != value && log.isWarnEnabled()) {
                log.warn("Unexpected value {} ({}) for {} ({}) at {}", new Object[]{value,value.getClass(),customField.getId(),customField.getName(),issue.getKey()});
            }
            return null;
        };
    }

    private Function<Issue,@Nullable Number> issueNumberValFunc(CustomField customField) {
        return issue -> {
            if (fieldsHelper.isFieldIrrelevant(customField, issue)) {
                return null;
            }
            // The field should be part of the screen
            Object value = issue.getCustomFieldValue(customField);
            if (value instanceof Number) {
                // Numbers are passed on as stored, without conversion.
                return (Number) value;
            }
            if (null != value && log.isWarnEnabled()) {
                log.warn("Unexpected value {} ({}) for {} ({}) at {}", new Object[]{value,value.getClass(),customField.getId(),customField.getName(),issue.getKey()});
            }
            return null;
        };
    }

    private Function<Issue,@Nullable Number> issueNumberStrFunc(CustomField customField) {
        return issue -> {
            if (fieldsHelper.isFieldIrrelevant(customField, issue)) {
                return null;
            }
            // The field should be part of the screen
            Object value = issue.getCustomFieldValue(customField);
            // A null value ends here as null, so the warning below never sees null.
            if (value instanceof Number || null == value) {
                return (Number) value;
            }
            if (value instanceof String) {
                String string = (String) value;
                if (StringUtils.isBlank(string))
                    return null;
                // else, the string should be a numeric value
                try {
                    // Any parsed string becomes a Double: "3" gives 3.0 and "12.5" gives 12.5. A
                    // string that fails to parse, such as "abc", is logged below and gives null.
                    return Double.parseDouble(string);
                }
                catch (RuntimeException re) {
                }
            }
            if (log.isWarnEnabled()) {
                log.warn("Unexpected value {} ({}) for {} ({}) at {}", new Object[]{value,value.getClass(),customField.getId(),customField.getName(),issue.getKey()});
            }
            return null;
        };
    }

    // WORKLOG BASE VALUE (AKA Worklog Attributes)

    private Stream<BaseValue> streamWorklogAttrVals() {

        // Without a valid time tracking plugin no worklog attributes are offered.
        TimeTrackingDashboards ttd = pluginsService.getTimeTrackingDashboardsState().valid().orElse(null);
        if (null == ttd) {
            return Stream.empty();
        }
        // else, worklog value calculations are available

        WorklogIssueStatsInfo statsInfo = ttd.getWorklogStatsInfo().orElse(null);
        // Without worklog statistics no worklog attributes are offered.
        if (null == statsInfo) {
            return Stream.empty();
        }
        // else, worklog statistics are relevant to the configuration

        return worklogsHelper.streamAttributes(ttd)
                .map(attr -> tryWorklogAttrValue(attr))
                .filter(Objects::nonNull)
                .map(Utils::nn);
    }

    /**
     * Attributes without a value mapper cannot be used as base values and give null.
     */
    private static @Nullable BaseValue tryWorklogAttrValue(WorklogAttribute attr) {
        return attr.optWorklogAttrValueMapper()
                    .map(mapper -> BaseValue.worklogAttr(attr, mapper))
                    .orElse(null);
    }

    /**
     * Used per issue by the issue age value.
     */
    private boolean hasResolutionField(Issue issue) {
        return fieldsHelper.isFieldRelevant("resolution", issue);
    }

    /**
     * Used per issue by the estimated total time value.
     */
    private boolean hasTimeTrackingFields(Issue issue) {
        return fieldsHelper.isFieldRelevant("timetracking", issue);
    }

}
