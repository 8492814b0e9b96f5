/*
 * Decides whether time-tracking dashboards can be used, and exposes their settings from a loosely
 * typed parameter map that another part of the plugin passes to the constructor. Availability
 * comes from an optional license-error supplier and then from a time-tracking activity check;
 * valid() and validate() both run that check again on each call. The query handler, attribute
 * table, statistics info, index validator and debug timing data are built by private init methods
 * through Func.memoize, so nothing is parsed until a getter first asks for it. Statistics info
 * reads the attribute table, so it always parses the attribute table first.
 */
package com.ixderix.rf.plugin.rfttd;

import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginState;
import com.atlassian.query.operator.Operator;
import com.ixderix.rf.exceptions.plugin.RichPluginException;
import com.ixderix.rf.exceptions.plugin.RichPluginLicenceException;
import com.ixderix.rf.filters.options.NonEmptyOption;
import com.ixderix.rf.plugin.DebugTimingInfo;
import com.ixderix.rf.plugin.DebugTimingInfo.DebugGroup;
import com.ixderix.rf.plugin.DebugTimingInfo.DebugVal;
import com.ixderix.rf.plugin.RichPluginKey;
import com.ixderix.rf.plugin.rfttd.attr.WorklogAttrKey;
import com.ixderix.rf.plugin.rfttd.attr.WorklogAttrType;
import com.ixderix.rf.stats.vals.StatValKey;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.func.Func;
import com.ixderix.rf.util.func.MemoizingSupplier;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.lucene.search.Query;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;

/** Part of {@link TimeTrackingDashboardsState}, representing plugin availability. */
final class TimeTrackingDashboardsAvailable extends ReflectionToString
	implements TimeTrackingDashboardsState, TimeTrackingDashboards {
	private static final Logger log = Utils.getLogger(TimeTrackingDashboardsAvailable.class);

	/**
	 * Keys looked up in the parameters map; every lookup checks the entry's runtime type, so a
	 * missing or wrongly typed entry reads as absent instead of failing.
	 */
	private static final String BK_LICENSE_ERROR_KEY_SUPPLIER = "license-error-key-supplier";
	private static final String BK_TIME_TRACKING_ACTIVE = "time-tracking-active";
	private static final String BK_WORKLOG_INDEX_FIELD = "worklog-index-field";
	private static final String BK_WORKLOG_QUERY_OPERATOR = "worklog-query-operator";
	private static final String BK_WORKLOG_IRRELEVANT_OPERAND = "worklog-irrelevant-operand";
	private static final String BK_WORKLOG_LUCENE_QUERY_FUNC = "worklog-lucene-query-func";
	private static final String BK_WORKLOG_PERMISSIONS_QUERY_FUNC = "worklog-permissions-query-func";
	private static final String BK_WORKLOG_PERMISSIONS_TYPE_SUPPL = "worklog-permissions-type-supplier";
	private static final String BK_WORKLOG_INDEX_ERROR_STATUS_SUPPLIER = "worklog-index-has-error";
	private static final String BK_WORKLOG_INDEX_ERROR_PROJECTS_FUNC = "worklog-index-error-projects";
	private static final String BK_WORKLOG_INDEX_ERROR_RECOVERY_URL = "worklog-index-recovery-url";
	private static final String BK_WORKLOG_ATTRIBUTES_INFO = "worklog-attributes-info";
	/**
	 * Keys read from each element of the attributes-info array, one map per attribute.
	 */
	private static final String BK_ATTR_KEY = "attr-key";
	private static final String BK_ATTR_NAME = "attr-name";
	private static final String BK_ATTR_NAME_FIXED = "attr-name-fixed";
	private static final String BK_ATTR_VALUE_TYPE = "attr-value-type";
	private static final String BK_ATTR_WQL_CLAUSE_NAME = "attr-wql-clause-name";
	private static final String BK_ATTR_ISSUE_INDEX_ENTRY_FIELD = "attr-issue-index-entry-field";
	private static final String BK_ATTR_ISSUE_TERM_VALUE_PARSER = "attr-issue-term-value-parser";
	private static final String BK_ATTR_WORKLOG_INDEX_VALUE_FIELD = "attr-worklog-index-value-field";
	private static final String BK_ATTR_NEVER_HAS_EMPTY_VALUES = "attr-never-has-empty-values";
	private static final String BK_DEBUG_INDEX_TIMING_DATA = "debug-index-timing-data";
	/**
	 * Keys of the nested debug map: it holds a "values" map and a "groups" map, each keyed by a
	 * hyphenated name whose value is a map of the keys below.
	 */
	private static final String BK_DBG_VALUES = "values";
	private static final String BK_DBG_GROUPS = "groups";
	private static final String BK_DBG_LABEL = "label";
	private static final String BK_DBG_VAL_INDEX = "index";
	private static final String BK_DBG_VAL_LUCENE = "lucene";
	private static final String BK_DBG_VAL_TYPE = "type";
	private static final String BK_DBG_VAL_TYPE_TIMING = "timing";
	private static final String BK_DBG_VAL_GROUP = "group";
	private static final String BK_DBG_GRP_VALUES = "keys";

	private final Msg pluginName;
	private final Optional<String> pluginVersion;
	/**
	 * Source of every setting; supplier entries in it are called again on each availability check,
	 * so the result can change between calls.
	 */
	private final Map<String, ?> parameters;
	private final TimeTrackingConfiguration timeTrackingConfig;
	/**
	 * Lazily built results; each wraps the matching init method, and the constructor only stores
	 * the method references.
	 */
	private final MemoizingSupplier<@NonNull Optional<WorklogQueryHandler>> queryHandler;
	private final MemoizingSupplier<@NonNull Map<@NonNull WorklogAttrKey, @NonNull WorklogAttrInfo>> attrs;
	private final MemoizingSupplier<@NonNull Optional<WorklogIssueStatsInfo>> statsInfo;
	private final MemoizingSupplier<@NonNull Optional<WorklogIndexValidator>> indexValidator;
	private final MemoizingSupplier<@NonNull Optional<DebugTimingInfo>> debugTimingInfo;

	public TimeTrackingDashboardsAvailable(Msg pluginName, String version, Map<String, ?> parameters,
		TimeTrackingConfiguration timeTrackingConfig) {
		super();
		this.pluginName = pluginName;
		// Optional.of throws NullPointerException when version is null, so a version is required.
		this.pluginVersion = Optional.of(version);
		this.parameters = parameters;
		this.timeTrackingConfig = timeTrackingConfig;
		this.queryHandler = Func.memoize(this::initWorklogQueryHandler);
		this.attrs = Func.memoize(this::initWorklogAttrsInfo);
		this.statsInfo = Func.memoize(this::initWorklogStatsInfo);
		this.indexValidator = Func.memoize(this::initWorklogIndexValidator);
		this.debugTimingInfo = Func.memoize(this::initDebugTimingInfo);
	}

	@Override
	public Msg getPluginName() {
		return pluginName;
	}

	@Override
	public Optional<String> getPluginVersion() {
		return pluginVersion;
	}

	@Override
	public Optional<PluginState> getPluginState() {
		// This state always reports ENABLED.
		return Optional.of(PluginState.ENABLED);
	}

	/**
	 * Returns the message key of the first problem found, or null when the plugin is usable. A
	 * non-blank String from the license supplier wins outright. A missing supplier, one that
	 * returns a non-String, or a blank result counts as no license error.
	 */
	private @Nullable String errorKey() {
		Object errorChecker = parameters.get(BK_LICENSE_ERROR_KEY_SUPPLIER);
		if (errorChecker instanceof Supplier) {
			Object errorObj = ((Supplier<?>) errorChecker).get();
			if (errorObj instanceof String) {
				String errorKey = (String) errorObj;
				if (StringUtils.isNotBlank(errorKey)) {
					return errorKey;
				}
			}
		}

		// An externally supplied activity check takes precedence over the Jira time tracking configuration.
		Object activeChecker = parameters.get(BK_TIME_TRACKING_ACTIVE);
		if (activeChecker instanceof BooleanSupplier) {
			if (!((BooleanSupplier) activeChecker).getAsBoolean()) {
				return "plugin.time-tracking-not-active";
			}
		} else if (!timeTrackingConfig.enabled()) {
			return "plugin.time-tracking-not-active";
		}

		return null;
	}

	@Override
	public Optional<TimeTrackingDashboards> valid() {
		// Runs the full check on every call, so the license supplier is invoked again each time.
		if (null == errorKey()) {
			return Optional.of(this);
		} else {
			return Optional.empty();
		}
	}

	@Override
	public TimeTrackingDashboards validate() throws RichPluginException {
		// Evaluated once so the thrown exception carries the same key that failed the check.
		String errorKey = errorKey();
		if (null == errorKey) {
			return this;
		} else if (errorKey.startsWith("license.error.")) {
			throw new RichPluginLicenceException(errorKey, getPluginName());
		} else {
			throw new RichPluginException(errorKey, getPluginName());
		}
	}

	@Override
	public Optional<WorklogQueryHandler> getWorklogQueryHandler() {
		return queryHandler.get();
	}

	@Override
	public WorklogPermissionType getWorklogPermissionType() {
		// The supplied enum constant is matched by name; a name that WorklogPermissionType lacks
		// makes valueOf throw IllegalArgumentException. With no supplier, JIRA is used.
		return getWorklogPermissionTypeSupplier().map(s -> WorklogPermissionType.valueOf(s.get().name()))
			.orElse(WorklogPermissionType.JIRA);
	}

	@Override
	public Map<@NonNull WorklogAttrKey, @NonNull WorklogAttrInfo> getWorklogAttrsInfo() {
		return attrs.get();
	}

	@Override
	public Optional<WorklogIssueStatsInfo> getWorklogStatsInfo() {
		return statsInfo.get();
	}

	@Override
	public Optional<WorklogIndexValidator> getWorklogIndexValidator() {
		return indexValidator.get();
	}

	@Override
	public Optional<DebugTimingInfo> getDebugTimingInfo() {
		return debugTimingInfo.get();
	}

	/**
	 * The index field, operator, Lucene query function and permissions function are all required,
	 * and any one missing gives an empty result. The irrelevant operand is optional and may reach
	 * the handler as null.
	 */
	private Optional<WorklogQueryHandler> initWorklogQueryHandler() {
		CustomField worklogIndexField = getWorklogIndexField().orElse(null);
		Operator worklogQueryOperator = getWorklogQueryOperator().orElse(null);
		String worklogIrrelevantOperand = getWorklogIrrelevantOperand().orElse(null);
		BiFunction<String, QueryCreationContext, Query> worklogLuceneQueryFunc = getWorklogLuceneQueryFunc().orElse(null);
		BiFunction<Query, @Nullable ApplicationUser, Query> worklogPermissionsQueryFunc =
			getWorklogPermissionsQueryFunc().orElse(null);

		if ((null == worklogIndexField) || (null == worklogQueryOperator) || (null == worklogLuceneQueryFunc)
			|| (null == worklogPermissionsQueryFunc)) {
			return Optional.empty();
		}

		WorklogQueryHandler handler = new WorklogQueryHandler(worklogIndexField, worklogQueryOperator,
			worklogIrrelevantOperand, worklogLuceneQueryFunc, worklogPermissionsQueryFunc);
		return Optional.of(handler);
	}

	private Map<@NonNull WorklogAttrKey, @NonNull WorklogAttrInfo> initWorklogAttrsInfo() {
		// Only a Map[] array is accepted; any other type, such as a List of maps, gives an empty
		// attribute table.
		Map<?, ?>[] info = Optional.ofNullable(parameters.get(BK_WORKLOG_ATTRIBUTES_INFO)).filter(Map[].class::isInstance)
			.map(Map[].class::cast).orElse(null);
		if (null == info) {
			return Collections.emptyMap();
		}

		@NonNull Map<@NonNull WorklogAttrKey, @NonNull WorklogAttrInfo> map = new LinkedHashMap<>();
		for (Map<?, ?> attrInfo : info) {
			// Each element is parsed on its own, so a RuntimeException from one bad map skips only
			// that attribute.
			try {
				@Nullable WorklogAttrKey key = Optional.ofNullable(attrInfo.get(BK_ATTR_KEY)).filter(String.class::isInstance)
					.map(String.class::cast).flatMap(WorklogAttrKey::parse).orElse(null);
				// Entries with no parsable key are dropped, and on a duplicate key the first entry
				// in array order wins.
				if (null == key) {
					log.debug("No attribute key in info map: {}", attrInfo);
				} else if (map.containsKey(key)) {
					log.debug("Duplicate attribute key in info map: {}", attrInfo);
				} else {
					@Nullable
					String nameKey = Optional.ofNullable(attrInfo.get(BK_ATTR_NAME)).filter(String.class::isInstance)
						.map(String.class::cast).filter(StringUtils::isNotBlank).orElse(null);
					final @Nullable String fixedName;
					// A translatable name key takes precedence; the fixed name is read only when
					// it is absent. Exactly one of the two is therefore non-null, and an entry
					// with neither is skipped.
					if (null == nameKey) {
						fixedName = Optional.ofNullable(attrInfo.get(BK_ATTR_NAME_FIXED)).filter(String.class::isInstance)
							.map(String.class::cast).filter(StringUtils::isNotBlank).orElse(null);
						if (null == fixedName) {
							log.debug("No attribute name key in info map: {}", attrInfo);
							continue;
						}
					} else {
						fixedName = null;
					}

					// Optional text fields: a missing, non-String or blank value becomes null.
					String valueType = Optional.ofNullable(attrInfo.get(BK_ATTR_VALUE_TYPE)).filter(String.class::isInstance)
						.map(String.class::cast).filter(StringUtils::isNotBlank).orElse(null);
					String wqlClauseName = Optional.ofNullable(attrInfo.get(BK_ATTR_WQL_CLAUSE_NAME))
						.filter(String.class::isInstance).map(String.class::cast).filter(StringUtils::isNotBlank).orElse(null);

					String issueIndexEntryField = Optional.ofNullable(attrInfo.get(BK_ATTR_ISSUE_INDEX_ENTRY_FIELD))
						.filter(String.class::isInstance).map(String.class::cast).filter(StringUtils::isNotBlank).orElse(null);
					String worklogIndexValueField = Optional.ofNullable(attrInfo.get(BK_ATTR_WORKLOG_INDEX_VALUE_FIELD))
						.filter(String.class::isInstance).map(String.class::cast).filter(StringUtils::isNotBlank).orElse(null);

					@Nullable
					Function<@NonNull String, @Nullable ?> termValueParser =
						Optional.ofNullable(attrInfo.get(BK_ATTR_ISSUE_TERM_VALUE_PARSER))
							.filter(Function.class::isInstance)
							.map(Function.class::cast)
							.orElse(null);

					// true maps to CANNOT_HAVE_EMPTY_VALUES and false to MIGHT_HAVE_EMPTY_VALUES;
					// a missing or non-Boolean value leaves it null.
					@Nullable NonEmptyOption nonEmptyOption =
						Optional.ofNullable(attrInfo.get(BK_ATTR_NEVER_HAS_EMPTY_VALUES))
							.filter(Boolean.class::isInstance)
							.map(Boolean.class::cast)
							.map(f -> f.booleanValue()
								? NonEmptyOption.CANNOT_HAVE_EMPTY_VALUES : NonEmptyOption.MIGHT_HAVE_EMPTY_VALUES)
							.orElse(null);

					WorklogAttrInfo parsedInfo = new WorklogAttrInfo(key, nameKey, fixedName, valueType, wqlClauseName,
						issueIndexEntryField, worklogIndexValueField, termValueParser, nonEmptyOption);
					map.put(key, parsedInfo);
				}
			} catch (RuntimeException e) {
				log.warn("Exception parsing attribute info map", e);
			}
		}

		// The LinkedHashMap keeps array order, which decides which worklog ID attribute comes
		// first in initWorklogStatsInfo, before an immutable copy is returned.
		return Immutable.immutableMapCopy(map);
	}

	private Optional<WorklogIssueStatsInfo> initWorklogStatsInfo() {
		// Triggers attribute parsing if it has not happened yet.
		final Map<WorklogAttrKey, WorklogAttrInfo> worklogAttrsInfo = getWorklogAttrsInfo();

		// Selects attributes whose value type names the worklog ID type; with two such attributes
		// in the array, the one listed earlier is used.
		final List<WorklogAttrInfo> worklogIds = worklogAttrsInfo.values().stream()
			.filter(a -> WorklogAttrType.WORKLOG_ID.hasKey(a.valueType))
			.collect(Collectors.toList());
		if (worklogIds.isEmpty()) {
			log.warn("Found no worklog ID attribute, statistics will not be available. Known attributes are: {}",
				worklogAttrsInfo);
			return Optional.empty();
		}

		if (log.isWarnEnabled() && (worklogIds.size() > 1)) {
			log.warn("Found multiple worklog ID attributes, ignoring all but the first: {}", worklogIds);
		}

		// Statistics need both index field names of the chosen attribute; if either is missing, no
		// statistics info is built.
		final WorklogAttrInfo worklogId = worklogIds.get(0);
		final String issueIndexEntryField = worklogId.issueIndexEntryField;
		final String worklogIndexValueField = worklogId.worklogIndexValueField;
		if (null == issueIndexEntryField) {
			log.warn("No issueIndexEntryField for worklog ID attribute, statistics will not be available: {}", worklogId);
			return Optional.empty();
		} else if (null == worklogIndexValueField) {
			log.warn("No worklogIndexValueField for worklog ID attribute, statistics will not be available: {}", worklogId);
			return Optional.empty();
		}

		return Optional.of(new WorklogIssueStatsInfo(issueIndexEntryField, worklogIndexValueField));
	}

	private Optional<WorklogIndexValidator> initWorklogIndexValidator() {
		// A validator exists only when the index error status supplier is present; the projects
		// function and recovery URL are passed on as Optionals that may be empty.
		return getWorklogIndexErrorStatusSupplier()
			.map(globalErrors -> new WorklogIndexValidator(pluginName, globalErrors, getWorklogIndexErrorProjectsFunc(),
				getWorklogIndexErrorRecoveryUrl()));
	}

	@SuppressWarnings({
		"unchecked",
		"rawtypes"
	})
	private Optional<DebugTimingInfo> initDebugTimingInfo() {
		try {
			// A non-Map value fails this cast with ClassCastException.
			Map<String, ?> debug = (Map<String, ?>) parameters.get(BK_DEBUG_INDEX_TIMING_DATA);
			if (null == debug) {
				return Optional.empty();
			}

			Map<String, Map<String, ?>> values = (Map) debug.get(BK_DBG_VALUES);
			Map<String, Map<String, ?>> groups = (Map) debug.get(BK_DBG_GROUPS);
			if ((null == values) || (null == groups) || values.isEmpty() || groups.isEmpty()) {
				return Optional.empty();
			}

			final Map<@NonNull String, @NonNull DebugVal> valsIndex = new HashMap<>();
			values.forEach((key, data) -> {
				if ((null == key) || (null == data)) {
					return;
				}

				// Hyphens become underscores before parsing, so "index-time" is parsed as
				// "index_time" and then wrapped as a plugin key under RF_TIME_TRACKING and
				// DEBUG_FEATURE. Unparsable keys are skipped.
				StatValKey statValKey = StatValKey.parse(key.replace('-', '_'))
					.map(valKey -> StatValKey.plugin(RichPluginKey.RF_TIME_TRACKING, DEBUG_FEATURE, valKey))
					.orElse(null);
				if (null == statValKey) {
					return;
				}

				// A value without a non-blank Lucene field is skipped; a non-String value here
				// throws, which abandons all debug data.
				final String luceneField = (String) data.get(BK_DBG_VAL_LUCENE);
				if ((null == luceneField) || StringUtils.isBlank(luceneField)) {
					return;
				}

				// The index defaults to "issues", and only a type of exactly "timing" marks a
				// timing value.
				final String luceneIndex = (String) Utils.defaultIfNull(data.get(BK_DBG_VAL_INDEX), "issues");
				final boolean isTiming = BK_DBG_VAL_TYPE_TIMING.equals(data.get(BK_DBG_VAL_TYPE));
				// Without a String label the raw key is used, for example "tt:index-time", with
				// its hyphens kept.
				final String label =
					Utils.ifEmptyGet(Optional.ofNullable(data.get(BK_DBG_LABEL)).filter(String.class::isInstance).map(String.class::cast),
						() -> "tt:" + key);
				// The optional group reference gets the same normalization and wrapping as the
				// value key; an unparsable one becomes null.
				final @Nullable StatValKey groupKey =
					Optional.ofNullable(data.get(BK_DBG_VAL_GROUP))
						.filter(String.class::isInstance)
						.map(String.class::cast)
						.map(str -> str.replace('-', '_'))
						.flatMap(StatValKey::parse)
						.map(groupValKey -> StatValKey.plugin(RichPluginKey.RF_TIME_TRACKING, DEBUG_FEATURE, groupValKey))
						.orElse(null);

				// Indexed by the raw key, with hyphens, because a group's "keys" list refers to
				// values by that raw form.
				valsIndex.put(key, new DebugVal(statValKey, luceneField, luceneIndex, isTiming, label, groupKey));
			});

			final Map<@NonNull StatValKey, @NonNull DebugGroup> grpsIndex = new HashMap<>();
			groups.forEach((key, data) -> {
				// Groups need a non-blank key that parses after hyphen replacement.
				if ((null == key) || (null == data) || StringUtils.isBlank(key)) {
					return;
				}

				final StatValKey groupKey = StatValKey.parse(key.replace('-', '_')).orElse(null);
				if (null == groupKey) {
					return;
				}
				final StatValKey statValKey = StatValKey.plugin(RichPluginKey.RF_TIME_TRACKING, DEBUG_FEATURE, groupKey);

				final String label = (String) data.get(BK_DBG_LABEL);
				final List<String> valueKeys = (List<String>) data.get(BK_DBG_GRP_VALUES);
				// A group needs a non-blank label and a non-empty key list; otherwise it is
				// dropped.
				if ((null == label) || (null == valueKeys) || StringUtils.isBlank(label) || valueKeys.isEmpty()) {
					return;
				}
				// Keys with no matching value are dropped; for example ["a", "missing"] keeps only
				// a's entry. A group whose keys all miss is skipped.
				final List<DebugVal> vals = valueKeys.stream().map(valsIndex::get).filter(Objects::nonNull).map(Utils::nn)
					.collect(Collectors.toList());
				if (vals.isEmpty()) {
					return;
				}

				// The map is keyed by the parsed key, while the DebugGroup holds the
				// plugin-wrapped key.
				grpsIndex.put(groupKey, new DebugGroup(statValKey, label, vals));
			});

			// Debug info needs at least one usable group; values that no group references do not
			// produce any.
			if (!grpsIndex.isEmpty()) {
				return Optional.of(new DebugTimingInfo(grpsIndex));
			}
		} catch (ClassCastException | NullPointerException e) {
			log.debug("Unexpected exception loading debug data", e);
		}

		return Optional.empty();
	}

	/**
	 * Each accessor below returns empty when its entry is absent or of the wrong type.
	 */
	private Optional<CustomField> getWorklogIndexField() {
		return Optional.ofNullable(parameters.get(BK_WORKLOG_INDEX_FIELD))
			.filter(CustomField.class::isInstance)
			.map(CustomField.class::cast);
	}

	private Optional<Operator> getWorklogQueryOperator() {
		return Optional.ofNullable(parameters.get(BK_WORKLOG_QUERY_OPERATOR))
			.filter(Operator.class::isInstance)
			.map(Operator.class::cast);
	}

	private Optional<String> getWorklogIrrelevantOperand() {
		return Optional.ofNullable(parameters.get(BK_WORKLOG_IRRELEVANT_OPERAND))
			.filter(String.class::isInstance)
			.map(String.class::cast);
	}

	private Optional<BiFunction<String, QueryCreationContext, Query>> getWorklogLuceneQueryFunc() {
		return Optional.ofNullable(parameters.get(BK_WORKLOG_LUCENE_QUERY_FUNC))
			.filter(BiFunction.class::isInstance)
			.map(BiFunction.class::cast);
	}

	private Optional<BiFunction<Query, @Nullable ApplicationUser, Query>> getWorklogPermissionsQueryFunc() {
		return Optional.ofNullable(parameters.get(BK_WORKLOG_PERMISSIONS_QUERY_FUNC))
			.filter(BiFunction.class::isInstance)
			.map(BiFunction.class::cast);
	}

	/**
	 * Only the raw Supplier type is checked here; the enum type it returns is not verified until
	 * the supplier is called.
	 */
	private Optional<Supplier<? extends Enum<?>>> getWorklogPermissionTypeSupplier() {
		return Optional.ofNullable(parameters.get(BK_WORKLOG_PERMISSIONS_TYPE_SUPPL))
			.filter(Supplier.class::isInstance)
			.map(Supplier.class::cast);
	}

	@SuppressWarnings({
		"rawtypes",
		"unchecked"
	})
	private Optional<Supplier<Optional<String>>> getWorklogIndexErrorStatusSupplier() {
		// The Optional<String> result type is not checked here; a supplier that returns anything
		// else fails only when it is used.
		return Optional.ofNullable(parameters.get(BK_WORKLOG_INDEX_ERROR_STATUS_SUPPLIER))
			.filter(Supplier.class::isInstance)
			.map(Supplier.class::cast);
	}

	@SuppressWarnings({
		"rawtypes",
		"unchecked"
	})
	private Optional<Function<@NonNull String[], @Nullable Pair<String, String[]>>> getWorklogIndexErrorProjectsFunc() {
		// Only the raw Function type is checked; the argument and result types are taken on trust
		// by the cast.
		return Optional.ofNullable(parameters.get(BK_WORKLOG_INDEX_ERROR_PROJECTS_FUNC))
			.filter(Function.class::isInstance)
			.map(Function.class::cast);
	}

	private Optional<String> getWorklogIndexErrorRecoveryUrl() {
		// A non-String value reads as no recovery URL.
		return Optional.ofNullable(parameters.get(BK_WORKLOG_INDEX_ERROR_RECOVERY_URL))
			.filter(String.class::isInstance)
			.map(String.class::cast);
	}
}
