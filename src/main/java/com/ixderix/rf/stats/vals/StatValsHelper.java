/*
 * Builds the statistic values a rich filter totals over. It either parses '-'-separated stat val
 * key strings or builds values from custom value and custom ratio definitions, and it also streams
 * the options offered for selection. Parsing runs parseMultiStatVals or parseStatVal into
 * parseStatValKey and then getStatValsForKey, which dispatches on the key kind to builders such as
 * fieldSum, workRatio, slaField and the plugin-specific methods; their InternalException and
 * StatValException become StatValValidationException at that boundary. fieldSum is the shared
 * core: it picks a statistics mapper for a system or custom field from its searcher and indexers,
 * and custom values, ratios and total rows reuse its sum tally. The time tracking configuration,
 * the state of the two rich plugins and the caller's field permissions decide which values can be
 * built and which options are streamed.
 */
package com.ixderix.rf.stats.vals;

import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.SortableCustomFieldSearcher;
import com.atlassian.jira.issue.customfields.statistics.CustomFieldStattable;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldException;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.index.indexers.FieldIndexer;
import com.atlassian.jira.issue.search.LuceneFieldSorter;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.searchers.information.SearcherInformation;
import com.atlassian.jira.issue.statistics.NumericFieldStatisticsMapper;
import com.atlassian.jira.issue.statistics.StatisticsMapper;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.DurationFormatterProvider;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.query.clause.Clause;
import com.google.common.collect.ImmutableList;
import com.ixderix.rf.collect.lucene.LuceneTermsHelper;
import com.ixderix.rf.collect.tally.TallyReadersBuilder;
import com.ixderix.rf.config.filters.RichFilterDef;
import com.ixderix.rf.config.filters.ratio.CustomRatio;
import com.ixderix.rf.config.filters.value.CustomValue;
import com.ixderix.rf.exceptions.InternalException;
import com.ixderix.rf.exceptions.MsgException;
import com.ixderix.rf.exceptions.plugin.RichPluginException;
import com.ixderix.rf.exceptions.validation.StatValValidationException;
import com.ixderix.rf.helpers.FieldsHelper;
import com.ixderix.rf.plugin.DebugTimingInfo;
import com.ixderix.rf.plugin.RichPluginKey;
import com.ixderix.rf.plugin.RichPluginsService;
import com.ixderix.rf.plugin.rfsdd.ServiceDeskDashboards;
import com.ixderix.rf.plugin.rfsdd.sla.SlaDurationFormat;
import com.ixderix.rf.plugin.rfsdd.sla.SlaLuceneFields;
import com.ixderix.rf.plugin.rfttd.TimeTrackingDashboards;
import com.ixderix.rf.plugin.rfttd.TimeTrackingDashboardsState;
import com.ixderix.rf.plugin.rfttd.WorklogIssueStatsInfo;
import com.ixderix.rf.plugin.rfttd.attr.WorklogAttrHelper;
import com.ixderix.rf.plugin.rfttd.attr.WorklogAttrKey;
import com.ixderix.rf.plugin.rfttd.attr.WorklogAttribute;
import com.ixderix.rf.query.ValueFilterClause;
import com.ixderix.rf.query.split.SplitClauseUnion;
import com.ixderix.rf.stats.base.BaseValKey;
import com.ixderix.rf.stats.base.BaseValue;
import com.ixderix.rf.stats.base.JiraFieldKey;
import com.ixderix.rf.stats.base.RatioBaseValue;
import com.ixderix.rf.stats.base.TotalType;
import com.ixderix.rf.stats.base.ValueType;
import com.ixderix.rf.stats.date.DateMappersHelper;
import com.ixderix.rf.stats.sla.SlaSuccessState;
import com.ixderix.rf.stats.vals.issue.AggFieldSumStatVal;
import com.ixderix.rf.stats.vals.issue.FieldSumStatVal;
import com.ixderix.rf.stats.vals.issue.IssueCountStatVal;
import com.ixderix.rf.stats.vals.issue.RequestFeedbackAvgStatVal;
import com.ixderix.rf.stats.vals.issue.TimeTrackingSumStatVal;
import com.ixderix.rf.stats.vals.issue.WorkRatioStatVal;
import com.ixderix.rf.stats.vals.sla.SlaAverageStatVal;
import com.ixderix.rf.stats.vals.sla.SlaDoneCountStatVal;
import com.ixderix.rf.stats.vals.sla.SlaFieldStatVal;
import com.ixderix.rf.stats.vals.sla.SlaSuccessCountStatVal;
import com.ixderix.rf.stats.vals.sla.SlaSuccessPercentStatVal;
import com.ixderix.rf.stats.vals.sla.SlaType;
import com.ixderix.rf.stats.vals.sla.SlaValueKey;
import com.ixderix.rf.stats.vals.tally.StatValAvg;
import com.ixderix.rf.stats.vals.tally.StatValConstant;
import com.ixderix.rf.stats.vals.tally.StatValCount;
import com.ixderix.rf.stats.vals.tally.StatValMax;
import com.ixderix.rf.stats.vals.tally.StatValMin;
import com.ixderix.rf.stats.vals.tally.StatValSigma;
import com.ixderix.rf.stats.vals.tally.StatValSimple;
import com.ixderix.rf.stats.vals.tally.StatValSum;
import com.ixderix.rf.stats.vals.worklog.WorklogAttrSumStatVal;
import com.ixderix.rf.stats.vals.worklog.WorklogAttrValueMapper;
import com.ixderix.rf.stats.vals.worklog.WorklogCountStatVal;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;

import java.lang.reflect.InvocationTargetException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/** Class to create StatVal objects given a stat val key or from a Quick Filter definition. */
@JiraComponent
@Profile("jira")
public final class StatValsHelper {
	private static final Logger log = Utils.getLogger(StatValsHelper.class);

	/**
	 * Complete searcher module keys (plugin key, ':' and module key) of external number fields;
	 * fieldSum and streamCustomFieldStatValsOrThrow switch on them to build a duration sum or a
	 * DoubleAsLongStatsMapper sum, or to reject the field.
	 */
	public static final String POWER_CF_PLUGIN_KEY = "com.keplerrominfo.jira.plugins.keplercf";
	public static final String POWER_CF_INTERVALS_SK = POWER_CF_PLUGIN_KEY + ":intervalsearcher";
	public static final String POWER_CF_SCRIPT_NR_EXACT_SK = POWER_CF_PLUGIN_KEY + ":silscriptnumberrangesearcher";
	public static final String POWER_CF_SCRIPT_NR_RANGE_SK = POWER_CF_PLUGIN_KEY + ":silscriptexactnumbersearcher";

	/**
	 * Searcher keys from here through TESTFLO_RANGE_SK are rejected: fieldSum throws
	 * InternalException for fields using them, and option streaming yields nothing for those
	 * fields.
	 */
	public static final String SECURE_FIELDS_PLUGIN_KEY = "com.coresoftlabs.secure-fields.secure-fields";
	public static final String SECURE_FIELDS_EXACT_SK = SECURE_FIELDS_PLUGIN_KEY + ":secureNumberSearcher";
	public static final String SECURE_FIELDS_RANGE_SK = SECURE_FIELDS_PLUGIN_KEY + ":secureNumberRangeSearcher";

	public static final String XPANDIT_XRAY_PLUGIN_KEY = "com.xpandit.plugins.xray";
	public static final String XPANDIT_XRAY_RANGE_SK = XPANDIT_XRAY_PLUGIN_KEY + ":number-range-searcher";

	public static final String TESTFLO_PLUGIN_KEY = "com.intenso.jira.plugins.suiTest";
	public static final String TESTFLO_EXACT_SK = TESTFLO_PLUGIN_KEY + ":tms-exactnumber";
	public static final String TESTFLO_RANGE_SK = TESTFLO_PLUGIN_KEY + ":tms-numberrange";

	/**
	 * Literal hyphen between keys in parseMultiStatVals input; Pattern.split drops trailing empty
	 * pieces, so "a-b-" yields only the two keys "a" and "b".
	 */
	private static final Pattern VALS_SEPARATOR = Pattern.compile("-", Pattern.LITERAL);

	/**
	 * Injected collaborators; timeTrackingConfig is read on each build rather than cached, so
	 * every value checks the current setting.
	 */
	private final TimeTrackingConfiguration timeTrackingConfig;
	private final DurationFormatterProvider durationFormats;
	private final FieldsHelper fieldsHelper;
	private final RichPluginsService pluginsService;
	private final WorklogAttrHelper worklogsHelper;
	private final LuceneTermsHelper luceneTermsHelper;
	private final CustomValsHelper customValsHelper;
	private final CustomRatiosHelper customRatiosHelper;
	private final DateMappersHelper dateMappersHelper;
	private final CustomDurationHelper customDurationHelper;
	/**
	 * Fixed in the constructor; fieldSum unwraps FeatureFlagGuardedFieldIndexer wrappers only when
	 * this is true.
	 */
	private final boolean jiraVersionAtLeast10_4;

	/** Spring constructor. */
	@Autowired
	public StatValsHelper(
		@JiraImport final TimeTrackingConfiguration timeTrackingConfig,
		@JiraImport final DurationFormatterProvider durationFormats,
		@JiraImport final BuildUtilsInfo buildInfo,
		final RichPluginsService pluginsService,
		final FieldsHelper fieldsHelper,
		final WorklogAttrHelper worklogsHelper,
		final LuceneTermsHelper luceneTermsHelper,
		final CustomValsHelper customValsHelper,
		final CustomRatiosHelper customRatiosHelper,
		final DateMappersHelper dateMappersHelper,
		final CustomDurationHelper customDurationHelper) {
		this.timeTrackingConfig = timeTrackingConfig;
		this.durationFormats = durationFormats;
		this.fieldsHelper = fieldsHelper;
		this.pluginsService = pluginsService;
		this.worklogsHelper = worklogsHelper;
		this.luceneTermsHelper = luceneTermsHelper;
		this.customValsHelper = customValsHelper;
		this.customRatiosHelper = customRatiosHelper;
		this.dateMappersHelper = dateMappersHelper;
		this.customDurationHelper = customDurationHelper;

		// Elements 0 and 1 are read below, so the build info must report at least a major and a
		// minor number.
		final int[] versionNumbers = buildInfo.getVersionNumbers();
		// Examples: 10.3 has major 10 and minor 3 < 4, so false; 10.4 gives true; 11.0 passes on
		// the major check alone; 9.17 is false.
		this.jiraVersionAtLeast10_4 = versionNumbers[0] > 10 || (versionNumbers[0] == 10 && versionNumbers[1] >= 4);
	}

	/**
	 * @throws StatValValidationException if we recognize that the field or query is not supported, for example due to permission or configuration issues.
	 */
	public StatisticValue parseStatVal(final String input, @Nullable final RichFilterDef richFilter,
		@Nullable final ApplicationUser user)
		throws StatValValidationException, RichPluginException {
		// The whole input goes to StatValKey.parse, so a '-'-separated list is not split here.
		final List<StatisticValue> parsedVals = parseStatValKey(input, richFilter, user);
		assert CollectionUtils.isNotEmpty(parsedVals) : input; // Expect at least 1 stat val
		// Keys that expand to several values, such as debug groups, keep only their first value.
		return parsedVals.get(0);
	}

	/**
	 * Given a string of 1+ stat values keys separated by '-', parse and return the StatVals.
	 * Returned list is defined and constant iteration order and will have at least 1 element.
	 *
	 * @throws StatValValidationException if we recognize that the field or query is not supported, for example due to permission or configuration issues.
	 */
	public List<StatisticValue> parseMultiStatVals(final String input, @Nullable final RichFilterDef richFilter,
		@Nullable final ApplicationUser user) throws StatValValidationException, RichPluginException {
		// Values are appended in key order, and each key's values in the order its builder
		// returned them, which gives the fixed iteration order promised above.
		final ImmutableList.Builder<StatisticValue> builder = ImmutableList.builder();
		// The first key that fails aborts the whole call with its StatValValidationException, so
		// no partial list is returned.
		for (final String key : VALS_SEPARATOR.split(input)) {
			final List<StatisticValue> parsed = parseStatValKey(key, richFilter, user);
			builder.addAll(parsed);
		}
		return Utils.nn(builder.build());
	}

	/** Return a stream of all supported stat values. May contain duplicates, do not need to be validated. */
	public Stream<StatValOpt> streamStatVals(@Nullable final ApplicationUser user) {
		// Options come in a fixed order: issue count first, then issue-field options, worklog
		// attribute options and service desk debug options.
		final Stream<StatValOpt> builtin = Stream.of(IssueCountStatVal.OPTION);
		final Stream<StatValOpt> issueFields = streamIssueFieldStatVals(user);
		final Stream<StatValOpt> worklogAttrs = streamWorklogAttrStatVals();
		final Stream<StatValOpt> serviceDeskValues = streamServiceDeskStatVals();
		// flatMap(s -> s) concatenates the four streams; per-field work inside them runs only as
		// the caller consumes the result.
		return Stream.of(builtin, issueFields, worklogAttrs, serviceDeskValues).flatMap(s -> s);
	}

	/** Get a function that builds a SLA stat val from a SLA field (CustomField). */
	public SlaStatValFunc slaStatValFunc(final SlaType slaType,
		final ServiceDeskDashboards sdd, @Nullable final ApplicationUser user)
		throws InternalException {
		// These lookups are needed by every SLA type; a missing doneMet function fails even
		// AVERAGE, which does not use it.
		final SlaLuceneFields luceneFields = sdd.getSlaLuceneFields()
			.orElseThrow(() -> new InternalException("No SLA Lucene fields available."));
		final Function<@NonNull CustomField, @NonNull String> doneMet = luceneFields.doneMet
			.orElseThrow(() -> new InternalException("No SLA:done:met Lucene field available."));
		// Assigned only by the success cases below and read by the second switch, which chooses
		// between a count and a percentage.
		SlaSuccessState successState;
		switch (slaType) {
			// Duration SLA:
			case AVERAGE -> {
				// AVERAGE also needs the elapsed-time field and the long duration formatter; if
				// either is missing, InternalException is thrown before any function is returned.
				final Function<CustomField, String> doneElapsed = luceneFields.doneElapsed
					.orElseThrow(() -> new InternalException("No SLA:done:elapsed Lucene field available."));
				final SlaDurationFormat durationFormatter = sdd.getSlaDurationLongFormat()
					.orElseThrow(() -> new InternalException("No SLA duration formatter available."));
				// The returned lambda resolves the clause name and the Lucene field for each SLA
				// field when it is applied, using the user captured here.
				return slaField -> new SlaAverageStatVal(slaField,
					fieldsHelper.getUniqueClauseName(slaField, user), durationFormatter,
					doneElapsed.apply(slaField));
			}
			// Returns directly over the doneMet Lucene field, so successState is not needed.
			case COUNT_DONE -> {
				return slaField -> new SlaDoneCountStatVal(slaField,
					fieldsHelper.getUniqueClauseName(slaField, user), doneMet.apply(slaField));
			}
			// Success SLA:
			case COUNT_MET, PERCENT_MET -> successState = SlaSuccessState.MET;
			case COUNT_BREACHED, PERCENT_BREACHED -> successState = SlaSuccessState.BREACHED;
			// DURATION_SUM is rejected here, so supportedSlaStatValTypes never lists it.
			case DURATION_SUM -> throw new InternalException("SLA type is not allowed: " + slaType);
			default -> throw new AssertionError(slaType);
		}
		// Only the MET and BREACHED variants reach here; the success state says which outcome is
		// counted, and the type's value type says whether it is shown as a count or a percentage.
		switch (slaType.getValueType()) {
			case ENTITY_COUNT -> {
				return slaField -> new SlaSuccessCountStatVal(successState, slaField, 
					fieldsHelper.getUniqueClauseName(slaField, user),
					doneMet.apply(slaField));
			}
			case SLA_PERCENTAGE -> {
				return slaField -> new SlaSuccessPercentStatVal(successState, slaField,
					fieldsHelper.getUniqueClauseName(slaField, user),
					doneMet.apply(slaField));
			}
			// Any other value type for a success SLA type is a programming error, not a
			// user-facing failure.
			default -> throw new AssertionError(slaType);
		}
	}

	/** Get a {@link LinkedHashMap} of supported SLA stat val creator functions, keyed by {@link SlaType}. */
	public Map<SlaType, SlaStatValFunc> supportedSlaStatValTypes(final ServiceDeskDashboards sdd,
		@Nullable final ApplicationUser user) {
		// Entries are inserted in SlaType.values() order, which is enum declaration order.
		final Map<SlaType, SlaStatValFunc> map = new LinkedHashMap<>();
		for (final SlaType slaType : SlaType.values()) {
			// Types whose prerequisites are missing throw InternalException and are left out; an
			// AssertionError or any other exception still propagates.
			try {
				map.put(slaType, slaStatValFunc(slaType, sdd, user));
			} catch (final InternalException ignore) {
			}
		}
		// Callers get an immutable copy, so they cannot add or remove types.
		return Immutable.immutableMapCopy(map);
	}

	/** @throws RichPluginException if a rich plugin required by the value is not available. */
	public CustomStatVal customStatVal(final CustomValue customValue, @Nullable final ApplicationUser user)
		throws RichPluginException {
		// The filter object and its pre-parsed clause go together into every filtered tally built
		// below.
		final ValueFilterClause valueFilter = customValue.getValueFilter();
		@Nullable
		final Clause valueFilterClause = valueFilter.getInput().parsedClause; // If JQL is empty, will be null
		final BaseValue baseValue = customValue.getBaseValue();
		final TotalType totalType = customValue.getTotalType();
		final StatValFormat baseFormat = customValue.getFormat();
		final BaseValKey baseValKey = baseValue.getKey();

		// Branches on where the base value comes from; every branch returns or throws, so leaving
		// the switch means the source is unknown.
		switch (baseValue.getValueSource()) {
			case ISSUE_ENTITY: {
				// Issue count supports only TOTAL_COUNT, so it is asserted here instead of going
				// through applySumTotalType, which rejects TOTAL_COUNT.
				if (baseValue.equals(BaseValue.ISSUE_COUNT)) {
					assert totalType == TotalType.TOTAL_COUNT : customValue;
					return new CustomStatVal(customValue,
						StatValCount.filteredIssues(valueFilter, valueFilterClause), baseFormat);
				} else if (baseValKey.equals(BaseValKey.ISSUE_AGE)) {
					// One timestamp per built value: every issue tallied by it uses the same
					// 'now', so ages within one result are consistent.
					final Number nowTimestamp = System.currentTimeMillis();
					final Function<String, ? extends @Nullable Number> parseJiraDateTime = luceneTermsHelper::tryParseJiraDateTime;
					// Per issue this is the resolution date, or now if it has none, minus the
					// created date. Example: created at 1,000 ms, unresolved, now at 86,401,000 ms
					// gives 86,400,000 ms, one day.
					final Function<TallyReadersBuilder, TallyReadersBuilder.NumberTotalsBuilder> numberBuilder = builder -> {
						return builder
							.numberField(RESOLUTION_DATE, null, parseJiraDateTime)
							.ifMissing(nowTimestamp)
							.minus(CREATED_DATE, null, parseJiraDateTime, null, true);
					};
					final StatValSum<?> issueAgeSum = new StatValSum<>(numberBuilder);
					return applySumTotalType(totalType, customValue, issueAgeSum, valueFilter, baseFormat);
				} else if (baseValKey.isCustomIssueDuration()) {
					// Custom durations carry both boundaries; a missing one is treated as a
					// programming error.
					final CustomDurationHelper.DurationDateBoundary startDateBound = baseValue.optStartDateBoundary().orElseThrow(AssertionError::new);
					final CustomDurationHelper.DurationDateBoundary endDateBound = baseValue.optEndDateBoundary().orElseThrow(AssertionError::new);
					// With two date-time boundaries, 'now' is the current instant; otherwise it is
					// today's date in the JVM's zone at midnight, encoded as UTC epoch millis.
					final Number nowTimestamp = (startDateBound.isDateTime() && endDateBound.isDateTime())
						? System.currentTimeMillis()
						: LocalDateTime.of(LocalDate.now(), LocalTime.MIDNIGHT).toInstant(ZoneOffset.UTC).toEpochMilli();

					final Function<TallyReadersBuilder, TallyReadersBuilder.NumberTotalsBuilder> numberBuilder = builder -> {
						// Start is 'now': the duration is the end field minus now, so a future end
						// is positive; a missing end is replaced by now when configured, which
						// gives zero.
						if (startDateBound.isNow()) {
							final TallyReadersBuilder.NumberFieldBuilder numberFieldBuilder = builder.numberField(endDateBound.getLuceneField(),
								null, endDateBound.getDateParser(startDateBound));
							if (endDateBound.useCurrentTimeIfEmpty()) {
								return numberFieldBuilder.ifMissing(nowTimestamp).minusConstant(nowTimestamp);
							}
							return numberFieldBuilder.minusConstant(nowTimestamp);
						} else if (endDateBound.isNow()) {
							// End is 'now': the duration is now minus the start field; a missing
							// start is replaced by now when configured, which gives zero.
							final TallyReadersBuilder.NumberFieldBuilder numberFieldBuilder = builder.numberField(startDateBound.getLuceneField(),
								null, startDateBound.getDateParser(endDateBound));
							if (startDateBound.useCurrentTimeIfEmpty()) {
								return numberFieldBuilder.ifMissing(nowTimestamp).subtractFromConstant(nowTimestamp);
							}
							return numberFieldBuilder.subtractFromConstant(nowTimestamp);
						} else {
							// Both boundaries are fields: end minus start, each date parser built
							// with the opposite boundary. The end gets now as its missing value
							// only when it allows it, and the start passes now only when it allows
							// it.
							TallyReadersBuilder.NumberFieldBuilder numberFieldBuilder = builder.numberField(endDateBound.getLuceneField(), null,
								endDateBound.getDateParser(startDateBound));
							if (endDateBound.useCurrentTimeIfEmpty()) {
								numberFieldBuilder = numberFieldBuilder.ifMissing(nowTimestamp);
							}
							return numberFieldBuilder.minus(
								startDateBound.getLuceneField(),
								null,
								startDateBound.getDateParser(endDateBound),
								startDateBound.useCurrentTimeIfEmpty() ? nowTimestamp : null,
								true);
						}
					};
					// The tally is handed to applySumTotalType, which turns it into a sum,
					// minimum, maximum or average.
					final StatValSum<?> issueAgeSum = new StatValSum<>(numberBuilder);
					return applySumTotalType(totalType, customValue, issueAgeSum, valueFilter, baseFormat);
				} else if (baseValKey.equals(BaseValKey.ESTIMATED_TOTAL_TIME)) {
					// Per issue, time spent plus remaining estimate, built unfiltered;
					// applySumTotalType adds the value filter.
					return applySumTotalType(totalType, customValue, getTotalEstimateStatVal(user), valueFilter, baseFormat);
				}
				// Any other issue-entity base value is unsupported.
				throw new AssertionError(customValue);
			}
			case ISSUE_FIELD: {
				try {
					BaseValKey baseValueKey = baseValKey;
					// Request feedback base keys are wrapped as plugin keys; the chain unwraps
					// them to the feature's inner key so it yields a Jira field key like any other
					// field value.
					if (ValueType.REQUEST_FEEDBACK.equals(baseValue.getValueType())) {
						baseValueKey = baseValueKey.getQotiPluginValKey().orElseThrow(() -> new AssertionError(baseValKey))
							.getRichPluginValKey(RichPluginKey.RF_SERVICE_DESK).orElseThrow(
								() -> new InternalException("Unexpected plugin key: " + baseValKey))
							.getRichFeatureVal(ServiceDeskDashboards.REQUEST_FEEDBACK_FEATURE).orElseThrow(
								() -> new InternalException("Unrecognized RFSD feature key: " + baseValKey));
					}
					// Goes through the same SUM formula key as a parsed stat val, so fieldSum's
					// permission and searcher checks apply here too.
					final StatValKey statValKey = baseValueKey.getJiraFieldKey()
						.map(fieldKey -> StatValKey.formula(FormulaKey.SUM, fieldKey))
						.orElseThrow(() -> new AssertionError(customValue));
					final FieldSumStatVal baseStatVal = fieldSum(statValKey, user);
					final StatValSum<?> sumTally = baseStatVal.getSumTally();
					// Only the field's sum tally is reused; the format comes from the custom
					// value.
					return applySumTotalType(totalType, customValue, sumTally, valueFilter, baseFormat);
				} catch (final StatValException | InternalException e) {
					// Failures surface as AssertionError rather than a validation message, so
					// callers must pass values whose field can be summed.
					throw new AssertionError(e); // Should not happen
				}
			}
			// Worklog count custom values are not built here; every total type ends in an
			// exception.
			case WORKLOG_ENTITY:
				switch (totalType) {
				case TOTAL_COUNT:
					throw new NotImplementedException(baseValue + " @ " + customValue);
				default:
					throw new AssertionError(customValue);
				}
			case WORKLOG_ATTR:
				switch (totalType) {
				// Worklog attributes support only plain sums.
				case TOTAL_SUM: {
					try {
						// Note that worklog attribute quick filter values are only allowed if RFTT is available:
						final TimeTrackingDashboards ttd = pluginsService.getTimeTrackingDashboardsState().validate();
						// The time tracking plugin state is validated first, and
						// RichPluginException from that passes through. The key is then unwrapped
						// to plugin, feature and attribute keys, and any mismatch throws
						// InternalException, which the catch below turns into
						// NotImplementedException.
						final WorklogAttrKey attrKey = baseValKey.getQotiPluginValKey()
							.orElseThrow(() -> new AssertionError(baseValKey))
							.getRichPluginValKey(RichPluginKey.RF_TIME_TRACKING).orElseThrow(
								() -> new InternalException("Unexpected plugin key: " + baseValKey))
							.getRichFeatureVal(TimeTrackingDashboards.WORKLOGS_FEATURE).orElseThrow(
								() -> new InternalException("Unrecognized RFTT feature key: " + baseValKey))
							.getWorklogAttrKey().orElseThrow(
								() -> new InternalException("Unrecognized RFTT filter key: " + baseValKey));
						final WorklogAttribute attribute = worklogsHelper.getWorklogAttribute(attrKey, ttd)
							.orElseThrow(() -> new InternalException("No worklog attribute for key " + attrKey));
						final WorklogAttrValueMapper valMapper = attribute.optWorklogAttrValueMapper()
							.orElseThrow(() -> new InternalException("No value mapper for worklog attribute " + attribute));
						// The attribute's value mapper supplies the per-worklog numbers that are
						// summed, and the filter is applied on top of that sum.
						final StatValSum<TallyReadersBuilder.NumberOpsBuilder> attrTally =
							StatValSum.worklogAttr(valMapper);
						return new CustomStatVal(customValue,
							StatValSum.filtered(attrTally, valueFilter, valueFilterClause), baseFormat);
					} catch (final InternalException e) {
						// Keeps the InternalException as the cause.
						throw new NotImplementedException(baseValue + " @ " + customValue, e);
					}
				}
				default:
					throw new AssertionError(customValue);
				}
		}
		// Reached only for a value source that none of the cases above handles.
		throw new AssertionError(customValue);
	}

	public CustomRatioStatVal customStatVal(final CustomRatio customRatio, @Nullable final ApplicationUser user)
			throws StatValException, InternalException {
		final RatioBaseValue numBase = customRatio.getNumBase();
		final RatioBaseValue denomBase = customRatio.getDenomBase();
		final ValueFilterClause numJql = customRatio.getNumJql();
		final ValueFilterClause denomJql = customRatio.getDenomJql();
		// The numerator is built first and gets no other base, so a numerator marked
		// same-as-numerator fails with InternalException.
		final StatValSimple numSumTally = getStatValSum(customRatio, user, numBase, null, numJql);
		// The denominator receives the numerator's base, so a same-as-numerator denominator reuses
		// it with the denominator's own JQL. Example: issue count over JQL A, with denominator
		// same-as-numerator over JQL B, gives count(A) / count(B).
		final StatValSimple denomSumTally = getStatValSum(customRatio, user, denomBase, numBase, denomJql);
		// Both tallies and the duration formats go to CustomRatioStatVal.construct, which builds
		// the ratio value from them.
		return CustomRatioStatVal.construct(customRatio, numSumTally, denomSumTally, durationFormats);
	}

	private StatValSimple getStatValSum(final CustomRatio customRatio, @Nullable final ApplicationUser user,
			final RatioBaseValue base, @Nullable final RatioBaseValue otherBase, final ValueFilterClause jql)
			throws InternalException, StatValException {
		// Checked first; the recursion swaps in the other base, keeps the current filter and
		// passes null, so a second same-as-numerator cannot loop.
		if (base.isSameAsNumerator()) {
			if (otherBase == null) {
				throw new InternalException("Got null as numerator base while denominator was same as numerator");
			}
			return getStatValSum(customRatio, user, otherBase, null, jql);
		}
		@Nullable
		final Clause jqlClause = jql.getInput().parsedClause; // If JQL is empty, will be null
		// Constants ignore the filter, and the constant must be present whenever isConstant is
		// true.
		if (base.isConstant()) {
			return new StatValConstant(base.getConstantValue().get());
		}
		// Issue counts and total estimates take the filter directly; field sums take it through
		// StatValSum.filtered below.
		if (base.isIssueCount()) {
			return StatValCount.filteredIssues(jql, jqlClause);
		}
		if (base.isTotalEstimate()) {
			return getTotalEstimateStatVal(user, jql, jqlClause);
		}
		// Any other base must name a Jira field; it is summed like a SUM formula key, with
		// fieldSum's permission and searcher checks.
		final StatValKey statValKey = base.getKey().getJiraFieldKey()
			.map(fieldKey -> StatValKey.formula(FormulaKey.SUM, fieldKey))
			.orElseThrow(() -> new AssertionError(customRatio));
		final FieldSumStatVal baseStatVal = fieldSum(statValKey, user);
		return StatValSum.filtered(baseStatVal.getSumTally(), jql, jqlClause);
	}

	/**
	 * Unfiltered variant for custom values, which add their value filter later in
	 * applySumTotalType.
	 */
	private StatValSum<?> getTotalEstimateStatVal(@Nullable final ApplicationUser user) {
		return getTotalEstimateStatVal(user, null, null);
	}

	private StatValSum<?> getTotalEstimateStatVal(@Nullable final ApplicationUser user,
			@Nullable final SplitClauseUnion filterSplitClauses, @Nullable final Clause filterClauses) {
		// Time tracking must be enabled; otherwise the disabled-time-tracking StatValException is
		// thrown wrapped in an AssertionError.
		if (!timeTrackingConfig.enabled()) {
			throw new AssertionError(StatValException.timeTrackingDisabled());
		}
		// Both fields are looked up with the user's permissions; a missing one is treated as a
		// programming error.
		final NavigableField timeSpent = fieldsHelper.optNavigableField("timespent", user).orElseThrow(AssertionError::new);
		final NavigableField remainingEstimate = fieldsHelper.optNavigableField("timeestimate", user)
				.orElseThrow(AssertionError::new);
		// The sorters of these system fields are used as Long statistics mappers, the same
		// assumption timeTrackingSum makes.
		final StatisticsMapper<Long> timeSpentMapper = (StatisticsMapper<Long>) Utils.nn(timeSpent.getSorter());
		final StatisticsMapper<Long> remainingMapper = (StatisticsMapper<Long>) Utils.nn(remainingEstimate.getSorter());

		// Per issue, time spent plus remaining estimate. Example: 2 h spent and 3 h remaining give
		// 5 h for that issue.
		final Function<TallyReadersBuilder, TallyReadersBuilder.NumberTotalsBuilder> numberBuilder = builder -> {
			return builder.numberField(timeSpentMapper, timeSpent)
				.plus(remainingMapper, remainingEstimate, null, false);
		};
		// The split clauses and the parsed clause are both null for the unfiltered variant, or
		// both come from one ValueFilterClause.
		return new StatValSum<>(numberBuilder, filterSplitClauses, filterClauses, null, null);
	}

	/**
	 * For some types of stat values, we can build an additional total row for common
	 * totaling types.
	 *
	 * @return empty if this base value does not support this type, or if the expected field is missing for some reason.
	 * @throws InternalException if we have unexpected errors trying to build the total.
	 * @throws StatValException if we get statistics-related exceptions from the field.
	 */
	public Optional<TotalRowValue> optTotalVal(final NavigableField field, final BaseValue baseValue,
			final TotalType totalType, @Nullable final ApplicationUser user) throws StatValException, InternalException {
		// A total type outside the base value's allowed set yields empty without touching the
		// field.
		if (baseValue.getAllowedTotalTypes().contains(totalType)) {
			switch (totalType) {
			case SIGMA_SUM: {
				// Sigma totals sum the base field of an aggregate time tracking field; for
				// example, aggregatetimespent is totalled from timespent.
				final NavigableField sigmaBaseField = trySigmaBaseField(field);
				// A field with no aggregate mapping, or a base field that cannot be resolved,
				// gives empty with a warning.
				if (null == sigmaBaseField) {
					log.warn("Total type {} unsupported @ {} (no sigma base field)", totalType, field);
					return Optional.empty();
				}
				// The row's key and tally come from the base field, while its value type, format,
				// source and name come from baseValue.
				final TotalRowValue sigmaTotal = new TotalRowValue(StatValKey.sigmaSum(sigmaBaseField),
						baseValue.getValueType(), new StatValSigma(fieldSum(sigmaBaseField, user)),
						baseValue.getFormat(), baseValue.getValueSource(), totalType, Msg.text(
								"com.ixderix.qrf.value.total.name", baseValue.getName()));
				return Optional.of(sigmaTotal);
			}
			default:
				// Every other allowed type is derived from the field's own sum tally by
				// TotalRowValue.basedOn.
				return TotalRowValue.basedOn(baseValue, totalType, fieldSum(field, user).getSumTally());
			}
		}
		return Optional.empty();
	}

	/**
	 * Maps a custom value's total type onto a tally over the same sum and adjusts the format for
	 * minimum, maximum and average; any other type, TOTAL_COUNT included, ends in AssertionError.
	 */
	private static final CustomStatVal applySumTotalType(final TotalType totalType,
		final CustomValue customValue, final StatValSum<?> sumTally,
		final ValueFilterClause valueFilter, final StatValFormat baseFormat) {
		@Nullable
		final Clause valueFilterClause = valueFilter.getInput().parsedClause; // If JQL is empty, will be null
		switch (totalType) {
			case TOTAL_SUM -> {
				return new CustomStatVal(customValue,
					StatValSum.filtered(sumTally, valueFilter, valueFilterClause), baseFormat);
			}
			case MIN_VALUE -> {
				return new CustomStatVal(customValue,
					StatValMin.filtered(sumTally, valueFilter, valueFilterClause), baseFormat.forMinValue());
			}
			case MAX_VALUE -> {
				return new CustomStatVal(customValue,
					StatValMax.filtered(sumTally, valueFilter, valueFilterClause), baseFormat.forMaxValue());
			}
			// The average wraps the already filtered sum, so the value filter is applied once,
			// inside the sum.
			case ISSUE_AVG -> {
				return new CustomStatVal(customValue,
					new StatValAvg(StatValSum.filtered(sumTally, valueFilter, valueFilterClause)),
					baseFormat.forAverages());
			}
			default -> throw new AssertionError(totalType + " @ " + customValue);
		}
	}

	/** Returns list of at least one. */
	private List<StatisticValue> parseStatValKey(final String input, @Nullable final RichFilterDef richFilter,
		@Nullable final ApplicationUser user)
		throws StatValValidationException, RichPluginException {
		// A key that cannot be parsed fails as a key validation error before any field or plugin
		// lookup.
		final StatValKey key = StatValKey.parse(input).orElseThrow(() -> StatValValidationException.key(input));
		try {
			return getStatValsForKey(key, richFilter, user);
		} catch (final InternalException e) {
			// InternalException details go only to the debug log; the user sees a generic message
			// for the key.
			log.debug("Exception parsing stat val", e);
			throw StatValValidationException.generic(key, e);
		} catch (final StatValException e) {
			// StatValException already holds a user-facing message, which the detailed exception
			// keeps.
			throw StatValValidationException.detailed(key, e);
		}
	}

	/** @throws StatValException if we recognize a specific problem with the stat val or its field @ user's permissions. */
	private List<StatisticValue> getStatValsForKey(final StatValKey key,
		@Nullable final RichFilterDef richFilter, @Nullable final ApplicationUser user)
		throws RichPluginException, InternalException, StatValException, StatValValidationException {
		// Exact keys are matched first, then key kinds; a key that matches no branch is an
		// internal error, reported as a generic validation failure.
		if (StatValKey.COUNT.equals(key)) {
			return Collections.singletonList(IssueCountStatVal.INSTANCE);
		} else if (StatValKey.WORK_RATIO.equals(key)) {
			return Collections.singletonList(workRatio(user));
		} else if (key.isSigmaVal()) {
			return Collections.singletonList(sigmaVal(key, user));
		} else if (key.isCustomVal()) {
			return customVal(key, richFilter, user);
		} else if (key.isCustomRatio()) {
			return Collections.singletonList(customRatio(key, richFilter, user));
		} else if (key.isFormulaVal(FormulaKey.SUM)) {
			return Collections.singletonList(fieldSum(key, user));
		} else if (key.isFormulaVal(FormulaKey.AVG)) {
			// AVG formula values need the service desk plugin; validate() throws
			// RichPluginException when it is unavailable, and that passes through parseStatValKey
			// unchanged.
			return Collections.singletonList(ratingAvg(key,
				pluginsService.getServiceDeskDashboardsState().validate(), user));
		} else if (key.isSlaFieldVal()) {
			// SLA values need the same plugin state; slaField adds its own InternalException
			// checks.
			return Collections.singletonList(slaField(key,
				pluginsService.getServiceDeskDashboardsState().validate(), user));
		} else if (key.isQotiPluginVal()) {
			// Plugin values can expand to several values, one per entry of a debug group.
			return qotiPluginVal(key, user);
		} else {
			throw new InternalException("Unrecognized stat val key: " + key);
		}
	}

	/** @throws StatValException if we recognize a specific problem with the stat val or its field @ user's permissions. */
	private List<StatisticValue> customVal(final StatValKey key, @Nullable final RichFilterDef richFilter,
		@Nullable final ApplicationUser user)
		throws RichPluginException, StatValException, StatValValidationException, InternalException {
		// Custom values are defined per rich filter, so a null filter is an internal error.
		if (null == richFilter) {
			throw new InternalException("Can't use custom values without a rich filter");
		}
		// A key without a custom value id fails like a key that cannot be parsed.
		final Integer customValId = key.getCustomValId().orElseThrow(() -> StatValValidationException.key(key.keyString()));
		CustomValue customVal;
		try {
			// Validation against the filter and the user throws MsgException, whose message is
			// kept in the StatValException thrown below.
			customVal = customValsHelper.validateCustomValue(customValId, richFilter, user);
		} catch (final MsgException e) {
			// Rewrap as a StatValException, keeping the message:
			throw new StatValException(e.getMsg());
		}
		return Collections.singletonList(customStatVal(customVal, user));
	}

	/** @throws StatValException if we recognize a specific problem with the stat val or its field @ user's permissions. */
	private StatisticValue customRatio(final StatValKey key, @Nullable final RichFilterDef richFilter,
			@Nullable final ApplicationUser user) throws StatValValidationException, InternalException, StatValException {
		if (null == richFilter) {
			throw new InternalException("Can't use custom ratios without a rich filter");
		}
		final Integer customRatioId = key.getCustomRatioId().orElseThrow(() -> StatValValidationException.key(key.keyString()));
		CustomRatio ratio;
		try {
			// Same validation and rewrapping as customVal, applied to ratios.
			ratio = customRatiosHelper.validateCustomRatio(customRatioId, richFilter, user);
		} catch (final MsgException e) {
			// Rewrap as a StatValException, keeping the message:
			throw new StatValException(e.getMsg());
		}
		return customStatVal(ratio, user);
	}

	/**
	 * System numeric fields, summed as plain numbers through their sorter.
	 */
	private static final Set<String> SYSTEM_NUMERIC_FIELDS = Immutable.immutableSet(
			"votes", "watches"
	);
	/** System time tracking fields, summed as durations. */
	private static final Set<String> SYSTEM_TIME_TRACKING_FIELDS = Immutable.immutableSet(
			"timeoriginalestimate", "timeestimate", "timespent"
	);
	/**
	 * Maps each aggregate time tracking field id to its base field id, for sigma totals.
	 */
	private static final Map<String, String> SYSTEM_TIME_TRACKING_AGGREGATES = Immutable.immutableMap(
			"aggregatetimeoriginalestimate", "timeoriginalestimate",
			"aggregatetimeestimate", "timeestimate",
			"aggregatetimespent", "timespent"
	);
	/**
	 * Taken from the work ratio key, so the field id and the key string stay equal.
	 */
	private static final String SYSTEM_WORK_RATIO_FIELD = StatValKey.WORK_RATIO.keyString();
	/**
	 * Field names read for issue age: resolution date minus created date.
	 */
	private static final String CREATED_DATE = "created";
	private static final String RESOLUTION_DATE = "resolutiondate";
	
	/** @return the base field of an aggregate system time tracking field, or null if there is none. */
	private @Nullable NavigableField trySigmaBaseField(final NavigableField field) {
		// Fields missing from the aggregate map, custom fields included, have no sigma base.
		final @Nullable String sigmaBaseFieldId = SYSTEM_TIME_TRACKING_AGGREGATES.get(field.getId());
		if (null == sigmaBaseFieldId) {
			return null;
		}
		// Looked up without the user's permissions.
		return fieldsHelper.tryNavigableFieldIgnorePermissions(sigmaBaseFieldId);
	}

	/** @throws StatValException if time tracking is not activated. */
	private WorkRatioStatVal workRatio(@Nullable final ApplicationUser user)
		throws InternalException, StatValException {
		// Checked before the field lookup, so disabled time tracking gives its user-facing message
		// rather than a missing-field error.
		if (!timeTrackingConfig.enabled()) {
			throw StatValException.timeTrackingDisabled();
		}
		final NavigableField workRatioField = fieldsHelper.optNavigableField("workratio", user)
			.orElseThrow(() -> new InternalException("Can't find Work Ratio field"));
		return workRatio(workRatioField, user);
	}

	/** @throws StatValException if time tracking is not activated. */
	private WorkRatioStatVal workRatio(final NavigableField workRatioField,
		@Nullable final ApplicationUser user)
		throws InternalException, StatValException {
		// Work ratio is built from two time tracking sums, time spent and original estimate; both
		// fields must be visible to the user.
		final NavigableField timeSpentField = fieldsHelper.optNavigableField("timespent", user)
			.orElseThrow(() -> new InternalException("Can't find Time Spent field"));
		final NavigableField estimateField = fieldsHelper.optNavigableField("timeoriginalestimate", user)
			.orElseThrow(() -> new InternalException("Can't find Original Estimate field"));

		// Each timeTrackingSum call checks again that time tracking is enabled.
		return new WorkRatioStatVal(workRatioField,
			timeTrackingSum(timeSpentField), timeTrackingSum(estimateField));
	}

	/** @throws StatValException if the base field is not found or can't be used. */
	private AggFieldSumStatVal sigmaVal(final StatValKey key, @Nullable final ApplicationUser user)
		throws InternalException, StatValException {
		// A sigma key wraps its base value key; an invalid wrapper is an internal error, while a
		// missing or unusable base field raises StatValException from fieldSum.
		final StatValKey baseKey = key.getSigmaVal().orElseThrow(
			() -> new InternalException("Invalid aggregate stat val key: " + key));
		return new AggFieldSumStatVal(fieldSum(baseKey, user));
	}

	/**
	 * Sends a plugin-scoped key to the plugin it names; each branch validates that plugin's state
	 * first, which throws RichPluginException when it is unavailable.
	 */
	private List<StatisticValue> qotiPluginVal(final StatValKey key,
		@Nullable final ApplicationUser user)
		throws RichPluginException, InternalException, StatValException {
		final StatValKey valKey = key.getQotiPluginValKey().orElseThrow(() -> new AssertionError(key));
		if (valKey.isRichPluginVal(RichPluginKey.RF_SERVICE_DESK)) {
			return ssdPluginVal(valKey, pluginsService.getServiceDeskDashboardsState().validate(), fieldsHelper, user);
		} else if (valKey.isRichPluginVal(RichPluginKey.RF_TIME_TRACKING)) {
			return ttdPluginVal(valKey, pluginsService.getTimeTrackingDashboardsState().validate());
		} else {
			throw new InternalException("Unrecognized rich plugin stat val key: " + key);
		}
	}

	/** @throws InternalException if the SDD-specific data for this stat val is not available. */
	private static List<StatisticValue> ssdPluginVal(final StatValKey key,
		final ServiceDeskDashboards sdd, final FieldsHelper fieldsHelper, @Nullable final ApplicationUser user)
		throws InternalException, StatValException {
		// The caller already matched this as a service desk value, so a missing inner key is a
		// programming error.
		final StatValKey pluginValKey = key.getRichPluginValKey(RichPluginKey.RF_SERVICE_DESK).orElseThrow(() -> new AssertionError(key));
		// Debug keys expand to all values of the named debug group; other keys give one rating
		// value.
		final StatValKey debugKey = pluginValKey.getRichFeatureVal(ServiceDeskDashboards.DEBUG_FEATURE).orElse(null);
		if (null != debugKey) {
			// Fails with InternalException when no debug timing info is present or the group is
			// unknown.
			return sdd.getDebugTimingInfo().flatMap(data -> data.optGroup(debugKey))
				.map(group -> DebugStatVal.createDebugValues(group).map(StatisticValue.class::cast).collect(Collectors.toList()))
				.orElseThrow(() -> new InternalException("Unrecognized RFSD debug value key: " + key));
		}
		return Collections.singletonList(sddRatingVal(key, sdd, fieldsHelper, user));
	}

	/** @throws InternalException if the feature-specific data for this stat val is not available. */
	private static StatisticValue sddRatingVal(final StatValKey key, final ServiceDeskDashboards sdd,
		final FieldsHelper fieldsHelper, @Nullable final ApplicationUser user)
		throws InternalException, StatValException {
		// Unwraps the plugin key, the request feedback feature key and then the AVG formula's
		// field key; each layer must match, or InternalException is thrown.
		final StatValKey sddValKey = key.getRichPluginValKey(RichPluginKey.RF_SERVICE_DESK).orElseThrow(() -> new AssertionError(key));
		final StatValKey valueKey = sddValKey.getRichFeatureVal(ServiceDeskDashboards.REQUEST_FEEDBACK_FEATURE)
			.orElseThrow(() -> new InternalException("Unrecognized RFSD value key: " + key));
		final String searcherKey = sdd.getRequestFeedbackModuleKey()
			.orElseThrow(() -> new InternalException("Request feedback searcher not available for key: " + key));

		final JiraFieldKey fieldKey = valueKey.getFormulaValFieldKey(FormulaKey.AVG)
			.orElseThrow(() -> new InternalException("Unexpected RFSD value key formula: " + key));
		final String customFieldId = fieldKey.getCustomFieldId()
			.orElseThrow(() -> new InternalException("Unexpected field in RFSD rating value: " + key));
		// The field must be visible to the user; otherwise the user gets a field-not-found
		// message.
		final NavigableField field = fieldsHelper.optNavigableField(customFieldId, user)
			.orElseThrow(() -> StatValException.fieldNotFound(customFieldId));

		if (!(field instanceof CustomField)) { // So that getCustomFieldSearcher will work below
			throw new AssertionError(field);
		}
		final CustomField customField = (CustomField) field;
		final String luceneFieldKey = sdd.getRequestFeedbackLuceneField(customField)
			.orElseThrow(() -> new InternalException("Cannot get request feedback lucene field: " + customField));
		final CustomFieldSearcher searcher = customField.getCustomFieldSearcher();
		if (null == searcher) {
			throw StatValException.noSearcher(customField);
		}
		// The field's searcher must be the request feedback searcher the plugin reports, so only
		// fields with that searcher are averaged.
		if (false == searcher.getDescriptor().getCompleteKey().equals(searcherKey)) {
			throw new InternalException("Expected key " + searcherKey + " for RFSD rating searcher " + searcher.getDescriptor());
		}
		return new RequestFeedbackAvgStatVal(customField, luceneFieldKey);
	}

	/** @throws InternalException if the feature-specific data for this stat val is not available. */
	private List<StatisticValue> ttdPluginVal(final StatValKey key,
		final TimeTrackingDashboards ttd)
		throws InternalException, StatValException {
		// Same shape as ssdPluginVal for the time tracking plugin, plus worklog count and worklog
		// attribute sums.
		final StatValKey pluginValKey = key.getRichPluginValKey(RichPluginKey.RF_TIME_TRACKING).orElseThrow(() -> new AssertionError(key));
		final StatValKey debugKey = pluginValKey.getRichFeatureVal(TimeTrackingDashboards.DEBUG_FEATURE).orElse(null);
		if (null != debugKey) {
			return ttd.getDebugTimingInfo().flatMap(data -> data.optGroup(debugKey))
				.map(group -> DebugStatVal.createDebugValues(group).map(StatisticValue.class::cast).collect(Collectors.toList()))
				.orElseThrow(() -> new InternalException("Unrecognized RFTT debug value key: " + key));
		}
		// Only the presence of worklog statistics is checked; the value is not used here.
		ttd.getWorklogStatsInfo().orElseThrow(() -> new InternalException("Worklog statistics are not available"));
		final StatValKey valueKey = pluginValKey.getRichFeatureVal(TimeTrackingDashboards.WORKLOGS_FEATURE)
				.orElseThrow(() -> new InternalException("Unrecognized RFTT value key: " + key));
		// The plain count key inside the worklogs feature selects the worklog count.
		if (StatValKey.COUNT.equals(valueKey)) {
			return Collections.singletonList(WorklogCountStatVal.INSTANCE);
		}
		final WorklogAttrKey attrKey = valueKey.getFormulaValWorklogKey(FormulaKey.SUM)
				.orElseThrow(() -> new InternalException("Unrecognized worklog stat val key: " + key));
		// A missing attribute becomes a user-facing StatValException when
		// worklogsHelper.maybeTempoAttribute reports true, and an internal error otherwise.
		final WorklogAttribute attribute = worklogsHelper.getWorklogAttribute(attrKey, ttd).orElse(null);
		if (attribute == null) {
			if (worklogsHelper.maybeTempoAttribute(attrKey, ttd)) {
				throw StatValException.tempoMissing(attrKey.keyString);
			}
			throw new InternalException("No worklog attribute for key " + attrKey);
		}
		// An attribute without a value mapper cannot be summed.
		final WorklogAttrValueMapper valMapper = attribute.optWorklogAttrValueMapper().orElseThrow(
			() -> new InternalException("No value mapper for worklog attribute " + attribute));
		return Collections.singletonList(new WorklogAttrSumStatVal(attribute, valMapper));
	}

	/**
	 * Resolves a SUM formula key to a field visible to the user and hands it to the field-based
	 * overload.
	 */
	private FieldSumStatVal fieldSum(final StatValKey key, @Nullable final ApplicationUser user)
			throws InternalException, StatValException {
		// Callers pass only SUM formula keys, so any other formula is a programming error.
		final String fieldId = key.getFormulaValFieldKey(FormulaKey.SUM).orElseThrow(() -> new AssertionError(key)).getFieldId();
		final NavigableField field = fieldsHelper.tryNavigableField(fieldId, user);
		if (null == field) {
			throw StatValException.fieldNotFound(fieldId);
		}
		return fieldSum(field, user);
	}

	/**
	 * Chooses how to read a field's numbers, checking in order: system time tracking fields,
	 * system numeric fields, then custom fields by searcher key, indexers and searcher type. The
	 * first match wins.
	 */
	private FieldSumStatVal fieldSum(final NavigableField field, @Nullable final ApplicationUser user)
			throws StatValException, InternalException {
		final String fieldId = field.getId(); // May be custom field or system field
		if (SYSTEM_TIME_TRACKING_FIELDS.contains(fieldId)) {
			return timeTrackingSum(field);
		} else if (SYSTEM_NUMERIC_FIELDS.contains(fieldId)) {
			final StatisticsMapper<Long> statsMapper = (StatisticsMapper<Long>) field.getSorter();
			assert null != statsMapper : field;
			return new FieldSumStatVal(field, statsMapper, fieldsHelper.getUniqueClauseName(field, user));
		} else if (field instanceof CustomField) {
			final CustomField customField = (CustomField) field;
			final CustomFieldSearcher searcher = customField.getCustomFieldSearcher();
			// A custom field without a searcher gets the user-facing no-searcher message.
			if (null == searcher) {
				throw StatValException.noSearcher(customField);
			}
			@SuppressWarnings("deprecation")
			final CustomFieldSearcherModuleDescriptor descriptor = searcher.getDescriptor();
			// A missing descriptor maps to the empty key, which matches no case and falls to
			// default.
			final String searcherKey = null != descriptor ? descriptor.getCompleteKey() : "";

			switch (searcherKey) {
				// Unsupported Secure Fields:
				case SECURE_FIELDS_EXACT_SK:
				case SECURE_FIELDS_RANGE_SK:
				// Unsupported XRay Test Execution & Plan Fields:
				case XPANDIT_XRAY_RANGE_SK:
				// Unsupported TestFlo Fields:
				case TESTFLO_EXACT_SK:
				case TESTFLO_RANGE_SK:
					// The listed searchers are rejected before any indexer or mapper is examined.
					throw new InternalException("Unsupported searcher: " + searcher);
				default: {
					// Request feedback ratings are read from the field's own document field as
					// doubles truncated to long.
					if ("com.atlassian.servicedesk:sd-request-feedback-searcher".equals(searcherKey)) {
						final String clauseName = fieldsHelper.getUniqueClauseName(customField, user);
						return new FieldSumStatVal(customField, new DoubleAsLongStatsMapper(customField), clauseName);
					}
					// Looks for a number indexer among the searcher's related indexers; missing
					// search information or no match gives null.
					final FieldIndexer jiraNumberIndexer = Optional.ofNullable(searcher.getSearchInformation())
						.map(SearcherInformation::getRelatedIndexers)
						.flatMap(indexers -> {
							return indexers.stream().map(indexer -> {
								// With jiraVersionAtLeast10_4 set, an indexer whose simple class
								// name is FeatureFlagGuardedFieldIndexer is unwrapped through
								// getIndexer by reflection; a reflection failure or a non-indexer
								// result drops that entry.
								if ("FeatureFlagGuardedFieldIndexer".equals(indexer.getClass().getSimpleName()) && jiraVersionAtLeast10_4) {
									try {
										// Unwrap the delegate indexer via reflection:
										final Object guardedIndexer = indexer.getClass().getMethod("getIndexer").invoke(indexer);
										if (!(guardedIndexer instanceof FieldIndexer)) {
											return null;
										}
										return (FieldIndexer) guardedIndexer;
									} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
										log.debug("Error getting delegate indexer from FeatureFlagGuardedFieldIndexer: ", e);
										return null;
									}
								}
								// Null entries are filtered next, and the rest must have exactly
								// the class name of Jira's NumberCustomFieldIndexer, so subclasses
								// do not match.
								return indexer;
							}).filter(Objects::nonNull)
								.filter(indexer -> "com.atlassian.jira.issue.index.indexers.impl.NumberCustomFieldIndexer"
									.equals(indexer.getClass().getName()))
								.findAny();
						}).orElse(null);
					// Supported number field types:
					final String clauseName = fieldsHelper.getUniqueClauseName(customField, user);
					if (null != jiraNumberIndexer) {
						// Reads the sort copy of the indexed number; for example, document field
						// id customfield_10001 becomes sort_customfield_10001, decoded as
						// prefix-coded doubles.
						final String luceneField = "sort_" + jiraNumberIndexer.getDocumentFieldId();
						final StatisticsMapper<Double> statsMapper = new PrefixCodedDoubleStatsMapper(
							luceneField, luceneTermsHelper);
						return switch (searcherKey) {
							// Interval fields hold durations, so they get the duration formatter
							// instead of plain number formatting.
							case POWER_CF_INTERVALS_SK -> {
								yield new TimeTrackingSumStatVal(customField, statsMapper,
									Utils.nn(durationFormats.getFormatter()), clauseName);
							}
							default -> {
								yield new FieldSumStatVal(field, statsMapper, clauseName);
							}
						};
					} else if (searcher instanceof CustomFieldStattable) {
						// With no number indexer, a stattable searcher whose statistics mapper is
						// numeric is used directly.
						final StatisticsMapper<?> mapper = ((CustomFieldStattable) searcher).getStatisticsMapper(customField);
						final @NonNull StatisticsMapper<? extends Number> typedStatsMapper = (StatisticsMapper<? extends Number>) mapper;
						if (mapper instanceof NumericFieldStatisticsMapper) {
							return new FieldSumStatVal(field, typedStatsMapper, clauseName);
						}
						// Power Custom Fields:
						switch (searcherKey) {
						case POWER_CF_SCRIPT_NR_EXACT_SK: // LuceneFieldSorter in searcher are not in stats mapper
						case POWER_CF_SCRIPT_NR_RANGE_SK:
							return new FieldSumStatVal(field, new DoubleAsLongStatsMapper(customField), clauseName);
						// Other non-numeric mappers break out to the unsupported-searcher error;
						// the sortable branch below is not tried for stattable searchers.
						default:
							break;
						}
					} else if (searcher instanceof SortableCustomFieldSearcher) {
						// Searchers that only sort are accepted when their sorter is also a
						// numeric statistics mapper.
						final SortableCustomFieldSearcher sortableSearcher = (SortableCustomFieldSearcher) searcher;
						final LuceneFieldSorter<?> sorter = sortableSearcher.getSorter(customField);
						if (sorter instanceof NumericFieldStatisticsMapper) {
							@SuppressWarnings("unchecked")
							final StatisticsMapper<? extends Number> typedStatsMapper = (StatisticsMapper<? extends Number>) sorter;
							return new FieldSumStatVal(field, typedStatsMapper, clauseName);
						}
					}
					// Reached when no number source was found for the custom field.
					throw new InternalException("Unsupported searcher: " + searcher);
				}
			}
		} else {
			// System fields outside the two sets, such as due date, cannot be summed.
			throw new InternalException("Unsupported field: " + field);
		}
	}

	@SuppressWarnings("deprecation")
	private RequestFeedbackAvgStatVal ratingAvg(final StatValKey key, final ServiceDeskDashboards sdd,
			@Nullable final ApplicationUser user) throws StatValException, InternalException {
		// Same lookup as fieldSum, but for AVG keys; the field is passed to the plugin as a custom
		// field to get the Lucene field that holds its rating.
		final String fieldId = key.getFormulaValFieldKey(FormulaKey.AVG).orElseThrow(() -> new AssertionError(key)).getFieldId();
		final NavigableField field = fieldsHelper.tryNavigableField(fieldId, user);
		if (null == field) {
			throw StatValException.fieldNotFound(fieldId);
		}
		final String luceneField = sdd.getRequestFeedbackLuceneField((CustomField) field).orElse(null);
		if (luceneField == null) {
			throw new InternalException("Cannot get request feedback lucene field: " + field);
		}
		return new RequestFeedbackAvgStatVal(field, luceneField);
	}

	/**
	 * Checked on each call, so disabled time tracking yields a user-facing message.
	 */
	private TimeTrackingSumStatVal timeTrackingSum(final NavigableField field) throws StatValException {
		if (!timeTrackingConfig.enabled()) {
			throw StatValException.timeTrackingDisabled();
		}
		// The sorter serves as a Long statistics mapper, and the clause name comes from the system
		// field id.
		final StatisticsMapper<Long> statsMapper = (StatisticsMapper<Long>) field.getSorter();
		assert null != statsMapper : field;
		return new TimeTrackingSumStatVal(field, statsMapper, Utils.nn(durationFormats.getFormatter()),
			FieldsHelper.getSystemFieldClauseName(Utils.nn(field.getId())));
	}

	private StatisticValue slaField(final StatValKey key, final ServiceDeskDashboards sdd,
			@Nullable final ApplicationUser user)
			throws InternalException {
		// Resolution order: SLA field predicate, value key, SLA type, builder function, field id,
		// then the field; each missing piece is an internal error.
		final Predicate<Field> slaFieldPred = sdd.getSlaFieldPredicate().orElseThrow(() -> new InternalException(
				"No SLA field predicate"));
		final SlaValueKey slaValueKey = key.getSlaValueKey().orElseThrow(() -> new InternalException(
				"Invalid SLA stat val key: " + key));
		final SlaType slaType = slaValueKey.getSlaType().orElseThrow(() -> new InternalException(
				"Unknown SlaType in " + key));
		// Built before the field lookup, so an unsupported SLA type fails even when the field
		// exists.
		final SlaStatValFunc statValFunc = slaStatValFunc(slaType, sdd, user);
		final String fieldId = slaValueKey.getSlaField(slaType).orElseThrow(() -> new InternalException(
				"No SLA field ID in " + key));
		// The field must exist and pass the plugin's SLA predicate.
		final CustomField slaField = fieldsHelper.optCustomField(fieldId).filter(slaFieldPred)
				.orElseThrow(() -> new InternalException("No SLA field for '" + fieldId + "' in " + key));
		return statValFunc.apply(slaField);
	}

	/**
	 * Statistics mapper that decodes a number from a prefix-coded Lucene term, for the "sort_"
	 * fields fieldSum points it at. It is used only to read values; its comparison, validity and
	 * search URL methods throw AssertionError.
	 */
	@NonNullByDefault({DefaultLocation.FIELD, DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE})
	public static final class PrefixCodedDoubleStatsMapper extends ReflectionToString
			implements StatisticsMapper<Double> {
		private final LuceneTermsHelper luceneTermsHelper;
		// Lucene document field to read, returned as the document constant.
		private final String luceneField;

		public PrefixCodedDoubleStatsMapper(final String luceneField, final LuceneTermsHelper luceneTermsHelper) {
			this.luceneField = luceneField;
			this.luceneTermsHelper = luceneTermsHelper;
		}

		@Override
		public String getDocumentConstant() {
			return luceneField;
		}

		@Override
		public @Nullable Double getValueFromLuceneField(@Nullable final String documentValue) {
			// Null and empty terms mean no value.
			if (null == documentValue || documentValue.isEmpty()) {
				return null;
			}
			final Double value = luceneTermsHelper.tryPrefixCodedToDouble(documentValue);
			// A term that cannot be decoded (null) and a decoded Double.MAX_VALUE are both
			// returned as no value.
			return null == value || value.doubleValue() != Double.MAX_VALUE ? value : null;
		}

		@Override
		public Comparator<Double> getComparator() {
			throw new AssertionError(); // We don't expect to get here since we don't sort on this, only use it with StatValSum
		}

		@Override
		public boolean isValidValue(@Nullable final Double value) {
			throw new AssertionError(); // Not sure what it's used for, don't think we have to support it
		}

		@SuppressWarnings("all")
		public boolean isFieldAlwaysPartOfAnIssue() {
			throw new AssertionError();
		}

		@Override
		public @Nullable SearchRequest getSearchUrlSuffix(final Double value, final SearchRequest searchRequest) {
			throw new AssertionError(); // Not used in this class
		}
	}

	/** Reads numeric document values of a custom field as longs. */
	private static final class DoubleAsLongStatsMapper extends ReflectionToString
		implements StatisticsMapper<@Nullable Long> {
		private static final Logger log = Utils.getLogger(DoubleAsLongStatsMapper.class);
		private final CustomField customField;

		public DoubleAsLongStatsMapper(final CustomField customField) {
			this.customField = customField;
		}

		@Override
		public String getDocumentConstant() {
			return Utils.nn(customField.getId()); // Yes, it's really ID, not "sort_" + id
		}

		@Override
		public @Nullable Long getValueFromLuceneField(@Nullable final String documentValue) {
			// Blank strings, including whitespace-only ones, mean no value.
			if (null == documentValue || StringUtils.isBlank(documentValue)) {
				return null;
			}
			try {
				// Parsed as a double and truncated toward zero: "12.9" gives 12, "-3.7" gives -3,
				// "1e3" gives 1000.
				return Double.valueOf(documentValue).longValue();
			} catch (final NumberFormatException e) {
				// A value that cannot be parsed is logged and skipped, so it does not fail the
				// whole tally.
				log.warn("Invalid document value '{}' for field '{}' ({})",
					documentValue, customField.getName(), customField.getId());
				return null;
			}
		}

		@Override
		public Comparator<@Nullable Long> getComparator() {
			return Utils.nullHighNaturalComparator();
		}

		@Override
		@SuppressWarnings("all")
		public boolean isValidValue(@Nullable final Long value) {
			return true; // Not sure what it's used for, don't think we have to support it
		}

		@SuppressWarnings("all")
		public boolean isFieldAlwaysPartOfAnIssue() {
			return false;
		}

		@Override
		public @Nullable SearchRequest getSearchUrlSuffix(@Nullable final Long value, @Nullable final SearchRequest searchRequest) {
			return null;
		}
	}

	@SuppressWarnings("deprecation")
	private Stream<StatValOpt> streamWorklogAttrStatVals() {
		// Worklog options exist only while the time tracking plugin state is valid and it supplies
		// worklog statistics.
		final TimeTrackingDashboardsState rfttd = pluginsService.getTimeTrackingDashboardsState();
		return Utils.nn(rfttd.valid().map(ttd -> {
			final WorklogIssueStatsInfo statsInfo = ttd.getWorklogStatsInfo().orElse(null);
			// Returning null from Optional.map gives an empty Optional, so orElseGet below turns
			// this case into an empty stream.
			if (null == statsInfo) { // Worklog statistics unavailable
				return null;
			}
			// Worklog count comes first, then one sum per attribute with a value mapper, then the
			// debug groups.
			final Stream<StatValOpt> count = Stream.of(WorklogCountStatVal.OPTION);
			// Attributes without a value mapper are dropped; the mapper's value type is passed to
			// StatValOpt.sum.
			final Stream<StatValOpt> attributes = worklogsHelper.streamAttributes(ttd)
				.map(attr -> attr.optWorklogAttrValueMapper().map(WorklogAttrValueMapper::getValueType)
					.map(valueType -> StatValOpt.sum(attr, valueType)))
				.filter(Optional::isPresent).map(Optional::get);
			final Stream<StatValOpt> debug = ttd.getDebugTimingInfo().map(debugData -> {
				final Msg pluginName = ttd.getPluginName();
				return debugData.streamGroups().map(group -> StatValOpt.debug(group, pluginName));
			}).orElseGet(Stream::empty);
			return Stream.of(count, attributes, debug).flatMap(s -> s);
		}).orElseGet(Stream::empty));
	}

	@SuppressWarnings("deprecation")
	private Stream<StatValOpt> streamIssueFieldStatVals(@Nullable final ApplicationUser user) {
		// Read once for the whole stream, so every field sees the same time tracking setting.
		final boolean timeTrackingEnabled = timeTrackingConfig.enabled();
		// SLA feature depends on SD, so if SD is not available, SLA is not either:
		final ServiceDeskDashboards sdd = pluginsService.getServiceDeskDashboardsState()
			.valid().orElse(null);
		final Map<SlaType, SlaStatValFunc> slaTypes;
		final @NonNull Predicate<Field> slaFieldPred;
		if (null != sdd) {
			slaTypes = supportedSlaStatValTypes(sdd, user);
			// SLA fields are recognised only when the plugin has an SLA predicate and at least one
			// SLA type is supported; otherwise the predicate rejects every field, and SLA fields
			// go through ordinary custom field handling.
			slaFieldPred = Utils.nn(sdd.getSlaFieldPredicate().filter(p -> !slaTypes.isEmpty()).orElse(any -> false));
		} else {
			slaTypes = java.util.Collections.emptyMap();
			slaFieldPred = any -> false;
		}

		// Only a FieldException thrown while obtaining the field stream is caught here; the
		// per-field mapping runs later, as the caller consumes the stream.
		try {
			return fieldsHelper.streamAllNavigableFields(user).flatMap(field -> {
				// Starting to parse values for a given field, so whatever we find that is supported, we build a stat val from:
				if (field instanceof CustomField) {
					final CustomField customField = (CustomField) field;
					if (slaFieldPred.test(customField)) {
						// One option per supported SLA type, in slaTypes order.
						return slaTypes.keySet().stream().map(slaType -> StatValOpt.sla(customField, slaType));
					} else {
						return streamCustomFieldStatVals(customField, pluginsService);
					}
				} else if (SYSTEM_NUMERIC_FIELDS.contains(field.getId())) {
					// The sorter is read only to assert that it exists; votes and watches are
					// offered as numeric sums.
					final StatisticsMapper<Long> votesStatsMapper = (StatisticsMapper<Long>) field.getSorter();
					assert null != votesStatsMapper : field;
					return StatValOpt.sums(field, ValueType.NUMERIC_VAL);
				} else if (timeTrackingEnabled && SYSTEM_TIME_TRACKING_FIELDS.contains(field.getId())) {
					// Offered as duration sums only when time tracking is enabled, matching the
					// check in timeTrackingSum.
					final StatisticsMapper<Long> statsMapper = (StatisticsMapper<Long>) field.getSorter();
					assert null != statsMapper : field;
					return StatValOpt.sums(field, ValueType.TIME_TRACKING);
				} else if (timeTrackingEnabled && SYSTEM_WORK_RATIO_FIELD.equals(field.getId())) {
					// Work ratio is a single option, offered only when time tracking is enabled.
					return Stream.of(StatValOpt.workRatio(field));
				}
				return Stream.empty();
			});
		} catch (final FieldException e) {
			log.error("Exception streaming navigable fields, field-based statistic values are unavailable", e);
			return Stream.empty();
		}
	}

	/** Return empty if we discover this is not relevant to CF stat vals, but produce {@link StatValOpt} instances if we have a match. */
	private static Stream<? extends StatValOpt> streamCustomFieldStatVals(final CustomField customField,
		final RichPluginsService pluginsService) {
		try {
			return streamCustomFieldStatValsOrThrow(customField, pluginsService);
		} catch (final Exception e) {
			// Not sure which if any Jira CF implementations might throw a RTE in processing so we are careful to catch any
			// exceptions here so it doesn't disrupt all stat vals derived from Jira fields.
			if (log.isWarnEnabled()) {
				// The message is built only when warnings are logged; it names the field, its id
				// and its type key so the failing field can be found.
				final StringBuilder sb = new StringBuilder();
				sb.append("Unexpected exception encountered examining field '");
				sb.append(customField.getName()).append("' (").append(customField.getId());
				sb.append(", ").append(customField.getCustomFieldType().getKey()).append(")");
				log.warn(sb.toString(), e);
			}
			return Stream.empty();
		}
	}

	/** Return empty if we discover this is not relevant to CF stat vals, but produce {@link StatValOpt} instances if we have a match. */
	@SuppressWarnings({"deprecation", "rawtypes", "unchecked"})
	private static Stream<? extends StatValOpt> streamCustomFieldStatValsOrThrow(final CustomField customField,
		final RichPluginsService pluginsService)
		throws RuntimeException {
		final CustomFieldSearcher searcher = customField.getCustomFieldSearcher();
		// Looked up for each field, since this static method has no plugin state of its own.
		final ServiceDeskDashboards sdd = pluginsService.getServiceDeskDashboardsState()
			.valid().orElse(null);
		// Null when the plugin is unavailable or reports no request feedback searcher; then no
		// field matches it.
		final String REQUEST_FEEDBACK_SK = sdd != null ? sdd.getRequestFeedbackModuleKey().orElse(null) : null;

		// Fields without a searcher offer nothing.
		if (null == searcher) {
			return Stream.empty();
		}

		final CustomFieldSearcherModuleDescriptor descriptor = searcher.getDescriptor();
		// A missing descriptor maps to the empty key, which the default branch handles.
		final String searcherKey = null != descriptor ? descriptor.getCompleteKey() : "";

		switch (searcherKey) {
			// Supported Power Custom Fields:
			case POWER_CF_INTERVALS_SK: {
				// Interval fields are offered as durations, matching fieldSum's
				// TimeTrackingSumStatVal for this key.
				return StatValOpt.sums(customField, ValueType.TIME_TRACKING);
			}
			// Supported Power Custom Fields:
			case POWER_CF_SCRIPT_NR_EXACT_SK:
			case POWER_CF_SCRIPT_NR_RANGE_SK: {
				// Script number fields are offered as numbers, matching fieldSum's
				// DoubleAsLongStatsMapper handling.
				return StatValOpt.sums(customField, ValueType.NUMERIC_VAL);
			}
			// Unsupported Secure Fields:
			case SECURE_FIELDS_EXACT_SK:
			case SECURE_FIELDS_RANGE_SK:
			// Unsupported XRay Test Execution & Plan Fields:
			case XPANDIT_XRAY_RANGE_SK:
			// Unsupported TestFlo Fields:
			case TESTFLO_EXACT_SK:
			case TESTFLO_RANGE_SK: {
				// Rejected searchers offer nothing, matching fieldSum's InternalException for
				// them.
				return Stream.empty();
			}
			default:
				// Request feedback fields get a single rating option instead of sums.
				if (null != searcherKey && searcherKey.equals(REQUEST_FEEDBACK_SK)) {
					return Stream.of(StatValOpt.requestFeedback(customField, ValueType.REQUEST_FEEDBACK));
				}
				final StatisticsMapper<?> mapper;
				if (searcher instanceof CustomFieldStattable) {
					final CustomFieldStattable stattable = (CustomFieldStattable) searcher;
					mapper = stattable.getStatisticsMapper(customField);
				} else if (searcher instanceof SortableCustomFieldSearcher) {
					final SortableCustomFieldSearcher sortableSearcher = (SortableCustomFieldSearcher) searcher;
					final LuceneFieldSorter<?> sorter = sortableSearcher.getSorter(customField);
					// A sorter counts only if it is also a StatisticsMapper.
					mapper = sorter instanceof StatisticsMapper ? (StatisticsMapper<?>) sorter : null;
				} else {
					mapper = null;
				}
				// Only numeric statistics mappers qualify; instanceof on null is false, so the
				// null cases fall through to empty.
				if (mapper instanceof NumericFieldStatisticsMapper) {
					return StatValOpt.sums(customField, ValueType.NUMERIC_VAL);
				}
				// Field has no numeric statistics mapper:
				return Stream.empty();
		}
	}

	private Stream<StatValOpt> streamServiceDeskStatVals() {
		// Debug info groups of the Service Desk plugin, if available:
		final ServiceDeskDashboards sdd = pluginsService.getServiceDeskDashboardsState()
			.valid().orElse(null);
		// The service desk options streamed here are only its debug groups; its rating and SLA
		// options come from the issue-field stream.
		if (null == sdd) {
			return Stream.empty();
		}
		final DebugTimingInfo debugData = sdd.getDebugTimingInfo().orElse(null);
		if (null == debugData) {
			return Stream.empty();
		}
		final Msg pluginName = sdd.getPluginName();
		// One option per debug group, labelled with the plugin's name.
		return debugData.streamGroups().map(group -> StatValOpt.debug(group, pluginName));
	}

	/**
	 * Checked exception carrying a translatable message for problems the user can act on;
	 * parseStatValKey turns it into a detailed validation exception.
	 */
	private static final class StatValException extends MsgException {
		protected StatValException(final Msg message) {
			super(message);
		}

		/**
		 * The message holds the field's display name and its id.
		 */
		public static StatValException noSearcher(final CustomField customField) {
			return new StatValException(Msg.text("com.ixderix.qrf.exception.nse.field.searcher",
				Msg.fieldName(customField), customField.getId()));
		}

		public static StatValException fieldNotFound(final String fieldId) {
			return new StatValException(Msg.text("com.ixderix.qrf.exception.nse.field.for-id", fieldId));
		}

		public static StatValException timeTrackingDisabled() {
			return new StatValException(Msg.of("com.ixderix.qrf.exception.ii.time-tracking.not-activated"));
		}
		
		/**
		 * Used by ttdPluginVal when worklogsHelper.maybeTempoAttribute matches a missing
		 * attribute; the message receives the attribute key string.
		 */
		public static StatValException tempoMissing(String fieldId) {
			return new StatValException(Msg.text("com.ixderix.qrf.exception.ii.time-tracking.tempo.missing", fieldId));
		}
	}

	/** Build a {@link SlaFieldStatVal} from a SLA field. */
	@FunctionalInterface
	public static interface SlaStatValFunc {
		/**
		 * Applied once per SLA field; the SLA type and its prerequisites are fixed when
		 * slaStatValFunc builds the function.
		 */
		public SlaFieldStatVal apply(CustomField field);
	}
}
