/*
 * Turns each worklog attribute description from the time-tracking dashboards state into a
 * WorklogAttribute, which bundles an optional filter handler, value mapper, date mapper and stat
 * type. The constructor fills four immutable maps that link an attribute type to a factory lambda.
 * getWorklogAttribute looks the attribute's type up in each map and calls the matching factory. A
 * part stays null when its map has no entry for the type, or when the factory finds that an index
 * field or term parser it needs is absent. The public accessors read descriptions either from a
 * dashboards object passed in or from the current plugin state, and yield nothing when that state
 * is not valid.
 */
package com.ixderix.rf.plugin.rfttd.attr;

import com.atlassian.jira.jql.util.JqlDateSupport;
import com.atlassian.jira.util.DurationFormatterProvider;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.ixderix.rf.collect.lucene.LuceneDocPredicates;
import com.ixderix.rf.exceptions.plugin.RichPluginException;
import com.ixderix.rf.filters.date.DateSearchType;
import com.ixderix.rf.filters.date.WorklogAttrDateFilterHandler;
import com.ixderix.rf.filters.handler.WorklogAttrFilterHandler;
import com.ixderix.rf.filters.number.NumberSearchType;
import com.ixderix.rf.filters.number.WorklogAttrNumberFilterHandler;
import com.ixderix.rf.filters.options.DefaultDynamicOptionsLuceneHandler;
import com.ixderix.rf.filters.options.DynamicOptionsLuceneHandler;
import com.ixderix.rf.filters.options.NonEmptyOption;
import com.ixderix.rf.filters.options.OptionKeysValidators;
import com.ixderix.rf.filters.options.beans.OptionBeansConverters;
import com.ixderix.rf.filters.options.clause.OptionKeysClauseMappers;
import com.ixderix.rf.filters.options.handlers.WorklogAttrOptionsFilterHandler;
import com.ixderix.rf.filters.text.TextSearchType;
import com.ixderix.rf.filters.text.WorklogAttrTextFilterHandler;
import com.ixderix.rf.plugin.RichPluginsService;
import com.ixderix.rf.plugin.rfttd.TimeTrackingDashboards;
import com.ixderix.rf.plugin.rfttd.WorklogAttrInfo;
import com.ixderix.rf.plugin.rfttd.WorklogIssueStatsInfo;
import com.ixderix.rf.plugin.rfttd.WorklogPermissionType;
import com.ixderix.rf.stats.base.ValueType;
import com.ixderix.rf.stats.date.IntervalsOperandHandler;
import com.ixderix.rf.stats.date.WorklogTermsDateMapper;
import com.ixderix.rf.stats.date.WorklogTermsDateOnlyMapper;
import com.ixderix.rf.stats.date.WorklogTermsDateTimeMapper;
import com.ixderix.rf.stats.mapper.TermMappersHelper;
import com.ixderix.rf.stats.mapper.clause.StatClauseMappersHelper;
import com.ixderix.rf.stats.mapper.format.OptionFormattersHelper;
import com.ixderix.rf.stats.terms.StatTermsMapper;
import com.ixderix.rf.stats.type.WorklogOptionsStatType;
import com.ixderix.rf.stats.type.WorklogTermsDateStatType;
import com.ixderix.rf.stats.vals.ValueFormatter;
import com.ixderix.rf.stats.vals.worklog.WorklogAttrValueMapper;
import com.ixderix.rf.stats.worklog.WorklogAttrStatType;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
@Profile("jira")
public final class WorklogAttrHelper {

	private static final Logger log = Utils.getLogger(WorklogAttrHelper.class);

	private final RichPluginsService pluginsService;
	private final DurationFormatterProvider durationFormats;

	private final JqlDateSupport dateSupport;
	private final OptionKeysValidators keysValidators;
	private final OptionKeysClauseMappers clauseMappers;
	private final OptionBeansConverters beansConverters;

	private final TermMappersHelper mappersHelper;
	private final OptionFormattersHelper formatterHelper;
	private final StatClauseMappersHelper clauseHelper;

	/**
	 * Filter factories cover every type except TIME_SPENT, so a TIME_SPENT attribute never gets a
	 * filter handler.
	 */
	private final Map<WorklogAttrType, WorklogAttrFilterFactory> filterFactories;
	private final Map<WorklogAttrType, WorklogAttrValuesFactory> valuesFactories;
	private final Map<WorklogAttrType, WorklogAttrDatesFactory> dateMapperFactories;
	private final Map<WorklogAttrType, WorklogAttrStatTypeFactory> statTypeFactories;

	@Autowired
	public WorklogAttrHelper(@JiraImport DurationFormatterProvider durationFormats,
			@JiraImport JqlDateSupport dateSupport, RichPluginsService pluginsService,
			TermMappersHelper mappersHelper, OptionFormattersHelper formatterHelper,
			StatClauseMappersHelper clauseHelper, OptionKeysValidators keysValidators,
			OptionKeysClauseMappers clauseMappers, OptionBeansConverters beansConverters) {

		this.pluginsService = pluginsService;
		this.durationFormats = durationFormats;

		this.dateSupport = dateSupport;
		this.keysValidators = keysValidators;
		this.clauseMappers = clauseMappers;
		this.beansConverters = beansConverters;

		this.mappersHelper = mappersHelper;
		this.formatterHelper = formatterHelper;
		this.clauseHelper = clauseHelper;

		// The factory lambdas read the injected helpers only when they are invoked, and each call
		// builds new handler objects.
		filterFactories = initFilterFactories();
		valuesFactories = initValuesFactories();
		dateMapperFactories = initDateMapperFactories();
		statTypeFactories = initStatTypeFactories();
	}

	/**
	 * The date and number entries need only the key, name and clause name. The option and text
	 * entries also need the worklog index value field, and they return null without it.
	 */
	private Map<WorklogAttrType, WorklogAttrFilterFactory> initFilterFactories() {
		Map<WorklogAttrType, WorklogAttrFilterFactory> map = new LinkedHashMap<>();

		// DATE_TIME and TEMPO_DATE share a handler class and differ only in the search type:
		// DATE_TIME for date-time values and DATE for date-only values.
		map.put(WorklogAttrType.DATE_TIME, (attrKey, attrName, wqlClauseName, info) -> {
			return new WorklogAttrDateFilterHandler(attrKey, attrName, wqlClauseName, DateSearchType.DATE_TIME);
		});

		map.put(WorklogAttrType.TEMPO_DATE, (attrKey, attrName, wqlClauseName, info) -> {
			return new WorklogAttrDateFilterHandler(attrKey, attrName, wqlClauseName, DateSearchType.DATE);
		});

		map.put(WorklogAttrType.NUMBER, (attrKey, attrName, wqlClauseName, info) -> {
			return new WorklogAttrNumberFilterHandler(attrKey, attrName, wqlClauseName, NumberSearchType.NUMBER_RANGE);
		});

		// User options pass no document predicate. Unless the info says otherwise, they are
		// treated as never empty; the string and option types assume the opposite.
		map.put(WorklogAttrType.USER, (attrKey, attrName, wqlClauseName, info) -> {
			String issueIndexLuceneField = info.worklogIndexValueField;
			if (null == issueIndexLuceneField)
				return null;
			DynamicOptionsLuceneHandler optionsLuceneHandler = new DefaultDynamicOptionsLuceneHandler(
					issueIndexLuceneField, beansConverters.forWorklogUserAttr(),
					null
			);
			// This value is used only when the info gives no empty-value option of its own.
			NonEmptyOption possiblyEmpty = Utils.defaultIfEmpty(info.nonEmptyOption,
					NonEmptyOption.CANNOT_HAVE_EMPTY_VALUES);
			return new WorklogAttrOptionsFilterHandler(attrKey, attrName, wqlClauseName,
					keysValidators.getUserKeyValidator(), optionsLuceneHandler,
					clauseMappers.forWorklogUserAttr(possiblyEmpty));
		});

		map.put(WorklogAttrType.STRING, (attrKey, attrName, wqlClauseName, info) -> {
			String issueIndexLuceneField = info.worklogIndexValueField;
			if (null == issueIndexLuceneField)
				return null;
			NonEmptyOption nonEmptyOption = Utils.defaultIfEmpty(info.nonEmptyOption,
					NonEmptyOption.MIGHT_HAVE_EMPTY_VALUES);
			// The ANY_DOC predicate is passed only when empty values may exist. With
			// CANNOT_HAVE_EMPTY_VALUES, null is passed instead.
			DynamicOptionsLuceneHandler optionsLuceneHandler = new DefaultDynamicOptionsLuceneHandler(
					issueIndexLuceneField, beansConverters.forWorklogStringAttr(),
					nonEmptyOption == NonEmptyOption.CANNOT_HAVE_EMPTY_VALUES ? null : LuceneDocPredicates.ANY_DOC);
			return new WorklogAttrOptionsFilterHandler(attrKey, attrName, wqlClauseName,
					keysValidators.getLabelTextValidator(), optionsLuceneHandler,
					clauseMappers.forWorklogStringAttr(nonEmptyOption));
		});

		map.put(WorklogAttrType.OPTION_DISTINCT, (attrKey, attrName, wqlClauseName, info) -> {
			String issueIndexLuceneField = info.worklogIndexValueField;
			if (null == issueIndexLuceneField)
				return null;
			// A distinct-option attribute without a term parser cannot turn keys into labels, so
			// it gets no filter.
			Function<String, @Nullable ?> valueParser = info.issueTermValueParser;
			if (null == valueParser)
				return null;
			// This keeps the parser's result only when it is a non-blank String. For example,
			// "Billable" stays, while " " or an Integer becomes null. The same function feeds both
			// the key validator and the Msg labels, so a key counts as valid only if it can show a
			// label.
			Function<String, @Nullable String> labelFunc = valueParser.andThen(value -> {
				// force safe cast
				if (value instanceof String) {
					String label = (String) value;
					if (StringUtils.isNotBlank(label)) {
						return label;
					}
				}
				return null;
			});
			// The label text is shown as given, not looked up as a translation key.
			Function<String, @Nullable Msg> keyToLabel = labelFunc.andThen(labelKey -> {
				return null != labelKey ? Msg.exact(labelKey) : null;
			});

			NonEmptyOption nonEmptyOption = Utils.defaultIfEmpty(info.nonEmptyOption,
					NonEmptyOption.MIGHT_HAVE_EMPTY_VALUES);
			DynamicOptionsLuceneHandler optionsLuceneHandler = new DefaultDynamicOptionsLuceneHandler(
					issueIndexLuceneField, beansConverters.forWorklogOptionDistinctAttr(keyToLabel),
					nonEmptyOption == NonEmptyOption.CANNOT_HAVE_EMPTY_VALUES ? null : LuceneDocPredicates.ANY_DOC);
			return new WorklogAttrOptionsFilterHandler(attrKey, attrName, wqlClauseName,
					keysValidators.getHasValueValidator(labelFunc), optionsLuceneHandler,
					clauseMappers.forWorklogOptionDistinctAttr(nonEmptyOption));
		});

		map.put(WorklogAttrType.OPTION_FOLDED_LABELS, (attrKey, attrName, wqlClauseName, info) -> {
			String issueIndexLuceneField = info.worklogIndexValueField;
			if (null == issueIndexLuceneField)
				return null;
			Function<String, @Nullable ?> valueParser = info.issueTermValueParser;
			if (null == valueParser)
				return null;
			// parsed values are either [label, sequence] pairs or plain labels sorted last
			Map<String, StatTermsMapper.SequencedOpt<Integer>> optionsByKeyCache = new HashMap<>();
			// The parser returns [label, sequence] pairs or plain labels. For example, ["High", 2]
			// becomes SequencedOpt(key, "High", 2), and a plain "Other" gets Integer.MAX_VALUE as
			// its sequence. Blank labels, arrays of any other shape and other value types give
			// null.
			Function<@NonNull String, StatTermsMapper.@Nullable SequencedOpt<Integer>> keyValueFunc = key -> {
				try {
					Object value = valueParser.apply(key);
					if (value instanceof Object[]) {
						Object[] array = (Object[]) value;
						if (array.length == 2 && array[0] instanceof String && array[1] instanceof Integer) {
							String label = Utils.nn((String) array[0]);
							Integer sequence = Utils.nn((Integer) array[1]);
							if (StringUtils.isNotBlank(label)) {
								// The cache belongs to this one handler and is keyed by the raw
								// term key. Repeated lookups of a key return the same SequencedOpt
								// instead of parsing it again.
								return optionsByKeyCache.computeIfAbsent(key,
										l -> new StatTermsMapper.SequencedOpt<>(key, label, sequence));
							}
						}
					} else if (value instanceof String) {
						String unsequencedLabel = (String) value;
						if (StringUtils.isNotBlank(unsequencedLabel)) {
							return optionsByKeyCache.computeIfAbsent(key,
									l -> new StatTermsMapper.SequencedOpt<>(key, unsequencedLabel, Integer.MAX_VALUE));
						}
					}
					return null;
				} catch (RuntimeException ex) {
					return null;
				}
			};
			NonEmptyOption nonEmptyOption = Utils.defaultIfEmpty(info.nonEmptyOption,
					NonEmptyOption.MIGHT_HAVE_EMPTY_VALUES);
			DynamicOptionsLuceneHandler optionsLuceneHandler = new DefaultDynamicOptionsLuceneHandler(
					issueIndexLuceneField, beansConverters.forWorklogOptionFoldedLabelsAttr(keyValueFunc),
					nonEmptyOption == NonEmptyOption.CANNOT_HAVE_EMPTY_VALUES ? null : LuceneDocPredicates.ANY_DOC);
			// The one keyValueFunc is handed to the validator, the bean converter and the clause
			// mapper, so all three map keys the same way.
			return new WorklogAttrOptionsFilterHandler(attrKey, attrName, wqlClauseName,
					keysValidators.getHasValueValidator(keyValueFunc), optionsLuceneHandler,
					clauseMappers.forWorklogOptionFoldedLabel(keyValueFunc, nonEmptyOption));
		});

		// The index field is only checked for presence here; the text handler is not given it.
		map.put(WorklogAttrType.FREE_TEXT, (attrKey, attrName, wqlClauseName, info) -> {
			String issueIndexLuceneField = info.worklogIndexValueField;
			if (null == issueIndexLuceneField)
				return null;
			return new WorklogAttrTextFilterHandler(attrKey, attrName, wqlClauseName, TextSearchType.FULL_TEXT
			);
		});

		return Immutable.immutableMapCopy(map);
	}

	/**
	 * Value mappers exist only for NUMBER and TIME_SPENT. They read issueIndexEntryField rather
	 * than the worklog value field used by the filters.
	 */
	private Map<WorklogAttrType, WorklogAttrValuesFactory> initValuesFactories() {
		Map<WorklogAttrType, WorklogAttrValuesFactory> map = new LinkedHashMap<>();

		map.put(WorklogAttrType.NUMBER, (attrKey, attrName, wqlClauseName, info) -> {
			String luceneField = info.issueIndexEntryField;
			@SuppressWarnings("unchecked")
			Function<String, Number> termParser = (Function<String, Number>) info.issueTermValueParser;
			// The non-short-circuit | evaluates both null tests. Because both sides are plain
			// comparisons, the result matches ||.
			if (null == luceneField | null == termParser)
				return null;
			return new WorklogAttrValueMapper(attrKey, luceneField, ValueType.NUMERIC_VAL, termParser,
					ValueFormatter.forNumbers(), wqlClauseName);
		});

		map.put(WorklogAttrType.TIME_SPENT, (attrKey, attrName, wqlClauseName, info) -> {
			String luceneField = info.issueIndexEntryField;
			@SuppressWarnings("unchecked")
			Function<String, Number> termParser = (Function<String, Number>) info.issueTermValueParser;
			if (null == luceneField | null == termParser)
				return null;
			// Time spent is formatted with the host's duration formatter, which is fetched each
			// time this factory runs.
			return new WorklogAttrValueMapper(attrKey, luceneField, ValueType.TIME_TRACKING, termParser,
					ValueFormatter.forTimeTracking(Utils.nn(durationFormats.getFormatter())), wqlClauseName);
		});

		return Immutable.immutableMapCopy(map);
	}

	/**
	 * Only DATE_TIME and TEMPO_DATE get date mappers. The DATE_TIME parser must return Long
	 * values, and the TEMPO_DATE parser must return Strings; the casts are not checked.
	 */
	private Map<WorklogAttrType, WorklogAttrDatesFactory> initDateMapperFactories() {
		Map<WorklogAttrType, WorklogAttrDatesFactory> map = new LinkedHashMap<>();

		map.put(WorklogAttrType.DATE_TIME, (attrKey, attrName, wqlClauseName, info) -> {
			String luceneField = info.issueIndexEntryField;
			@SuppressWarnings("unchecked")
			Function<String, Long> termParser = (Function<String, Long>) info.issueTermValueParser;
			if (null == luceneField | null == termParser)
				return null;
			// Date-time intervals are resolved through the JQL date support, while date-only
			// intervals use the local-date operand handler.
			return new WorklogTermsDateTimeMapper(attrKey, attrName, luceneField, wqlClauseName,
					IntervalsOperandHandler.dateTime(dateSupport), termParser);
		});

		map.put(WorklogAttrType.TEMPO_DATE, (attrKey, attrName, wqlClauseName, info) -> {
			String luceneField = info.issueIndexEntryField;
			@SuppressWarnings("unchecked")
			Function<String, String> termParser = (Function<String, String>) info.issueTermValueParser;
			if (null == luceneField | null == termParser)
				return null;
			return new WorklogTermsDateOnlyMapper(attrKey, attrName, luceneField, wqlClauseName,
					IntervalsOperandHandler.localDate(), termParser);
		});

		return Immutable.immutableMapCopy(map);
	}

	/**
	 * Stat types here cover the option-like types only. Date types get their stat type from the
	 * date mapper in getWorklogAttribute, and NUMBER, TIME_SPENT and FREE_TEXT get none.
	 */
	private Map<WorklogAttrType, WorklogAttrStatTypeFactory> initStatTypeFactories() {
		Map<WorklogAttrType, WorklogAttrStatTypeFactory> map = new LinkedHashMap<>();

		map.put(WorklogAttrType.USER, (attrKey, attrName, wqlClauseName, info) -> {
			String issueIndexLuceneField = info.issueIndexEntryField;
			if (null == issueIndexLuceneField)
				return null;
			return new WorklogOptionsStatType<>(attrKey, attrName, issueIndexLuceneField,
					formatterHelper.forUserCustomField(),
					mappersHelper.forUsers(null),
					wqlClauseName, clauseHelper.forUsers());
		});

		map.put(WorklogAttrType.STRING, (attrKey, attrName, wqlClauseName, info) -> {
			String issueIndexLuceneField = info.issueIndexEntryField;
			if (null == issueIndexLuceneField)
				return null;
			return new WorklogOptionsStatType<>(attrKey, attrName, issueIndexLuceneField,
					formatterHelper.forWorklogString(), mappersHelper.forWorklogString(), wqlClauseName,
					clauseHelper.forWorklogString());
		});

		map.put(WorklogAttrType.OPTION_DISTINCT, (attrKey, attrName, wqlClauseName, info) -> {
			String issueIndexLuceneField = info.issueIndexEntryField;
			if (null == issueIndexLuceneField)
				return null;
			// Unlike the filter path, the raw parser is passed on here, without the non-blank
			// String check.
			Function<String, ?> labelFunc = info.issueTermValueParser;
			if (null == labelFunc)
				return null;
			return new WorklogOptionsStatType<>(attrKey, attrName, issueIndexLuceneField,
					formatterHelper.mappedOption(), mappersHelper.forWorklogOptionDistinct(labelFunc), wqlClauseName,
					clauseHelper.mappedOption());
		});

		map.put(WorklogAttrType.OPTION_FOLDED_LABELS, (attrKey, attrName, wqlClauseName, info) -> {
			String issueIndexLuceneField = info.issueIndexEntryField;
			if (null == issueIndexLuceneField)
				return null;
			Function<String, ?> mappingFunc = info.issueTermValueParser;
			if (null == mappingFunc)
				return null;

			return new WorklogOptionsStatType<>(attrKey, attrName, issueIndexLuceneField,
					formatterHelper.forWorklogOption(), mappersHelper.forWorklogOptionFolded(mappingFunc),
					wqlClauseName, clauseHelper.forWorklogOption());
		});

		return Immutable.immutableMapCopy(map);
	}

	/**
	 * This throwing variant goes through validate(), the source of the declared
	 * RichPluginException. optWorklogIssueStatsInfo uses valid() instead and gives empty for an
	 * invalid state.
	 */
	@NonNullByDefault(DefaultLocation.RETURN_TYPE)
	public Optional<WorklogIssueStatsInfo> getWorklogIssueStatsInfo() throws RichPluginException {
		return pluginsService.getTimeTrackingDashboardsState().validate().getWorklogStatsInfo();
	}

	@NonNullByDefault(DefaultLocation.RETURN_TYPE)
	public Optional<WorklogIssueStatsInfo> optWorklogIssueStatsInfo() {
		return pluginsService.getTimeTrackingDashboardsState().valid().flatMap(ttd -> ttd.getWorklogStatsInfo());
	}

	@NonNullByDefault({ DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE })
	public Optional<WorklogAttribute> getWorklogAttribute(WorklogAttrKey attrKey, TimeTrackingDashboards ttd) {
		WorklogAttrInfo info = ttd.getWorklogAttrsInfo().get(attrKey);
		return Optional.ofNullable(info).map(this::getWorklogAttribute);
	}

	/**
	 * When the dashboards state is not valid, this yields an empty stream rather than failing.
	 */
	public Stream<WorklogAttribute> streamAttributes() {
		Stream<WorklogAttribute> attrs = pluginsService.getTimeTrackingDashboardsState().valid()
				.map(ttd -> streamAttributes(ttd)).orElseGet(Stream::empty);
		return Utils.nn(attrs);
	}

	public Stream<WorklogAttribute> streamAttributes(TimeTrackingDashboards ttd) {
		// Attributes are built lazily, one per description, as the stream is consumed.
		return ttd.getWorklogAttrsInfo().values().stream().map(this::getWorklogAttribute).filter(Objects::nonNull);
	}

	public boolean maybeTempoAttribute(WorklogAttrKey attrKey, TimeTrackingDashboards ttd) {
		// This is true only when worklog permissions are the JIRA type and the key has the tempo_
		// prefix.
		return ttd.getWorklogPermissionType() == WorklogPermissionType.JIRA && attrKey.isTempoAttribute();
	}

	/**
	 * This always returns a WorklogAttribute that keeps the key and name, with unsupported parts
	 * left null. For example, a TIME_SPENT attribute that has an entry field and a parser gets
	 * only a value mapper.
	 */
	private @Nullable WorklogAttribute getWorklogAttribute(WorklogAttrInfo info) {
		WorklogAttrKey worklogAttrKey = info.key;
		Msg attrName = info.getName();
		WorklogAttrType valueType = info.attrType;
		String wqlClauseName = info.wqlClauseName;

		WorklogAttrFilterHandler dynamicFilterHandler;
		WorklogAttrValueMapper valueMapper;
		WorklogTermsDateMapper dateMapper;
		WorklogAttrStatType statType;

		// A missing type or clause name leaves all four parts null, because every factory needs
		// both.
		if (null == valueType || null == wqlClauseName) {
			dynamicFilterHandler = null;
			valueMapper = null;
			dateMapper = null;
			statType = null;
		} else {
			dynamicFilterHandler = Optional.ofNullable(filterFactories.get(valueType))
					.map(factory -> factory.makeFilterHandler(worklogAttrKey, attrName, wqlClauseName, info))
					.orElse(null);
			valueMapper = Optional.ofNullable(valuesFactories.get(valueType))
					.map(factory -> factory.makeValueMapper(worklogAttrKey, attrName, wqlClauseName, info))
					.orElse(null);
			dateMapper = Optional.ofNullable(dateMapperFactories.get(valueType))
					.map(factory -> factory.makeDateMapper(worklogAttrKey, attrName, wqlClauseName, info))
					.orElse(null);

			// When a date mapper exists, the stat type wraps it, so filters and statistics share
			// one date mapping. A date type without a mapper ends up with no stat type, since the
			// stat map has no date entries.
			if (null != dateMapper) {
				statType = new WorklogTermsDateStatType(dateMapper);
			} else {
				statType = Optional.ofNullable(statTypeFactories.get(valueType))
						.map(factory -> factory.makeStatType(worklogAttrKey, attrName, wqlClauseName, info))
						.orElse(null);
			}
		}

		return new WorklogAttribute(worklogAttrKey, attrName, dynamicFilterHandler, valueMapper, dateMapper, statType);
	}

	/**
	 * Each factory returns null when the info lacks a field or parser it needs, and the caller
	 * stores that null as an absent part.
	 */
	@FunctionalInterface
	private interface WorklogAttrFilterFactory {

		@Nullable
		WorklogAttrFilterHandler makeFilterHandler(WorklogAttrKey attrKey, Msg attrName, String wqlClauseName,
				WorklogAttrInfo info);
	}

	@FunctionalInterface
	private interface WorklogAttrValuesFactory {
		@Nullable

		WorklogAttrValueMapper makeValueMapper(WorklogAttrKey attrKey, Msg attrName, String wqlClauseName,
				WorklogAttrInfo info);
	}

	@FunctionalInterface
	private interface WorklogAttrDatesFactory {
		@Nullable
		WorklogTermsDateMapper makeDateMapper(WorklogAttrKey attrKey, Msg attrName, String wqlClauseName,
				WorklogAttrInfo info);
	}

	@FunctionalInterface
	private interface WorklogAttrStatTypeFactory {
		@Nullable
		WorklogAttrStatType makeStatType(WorklogAttrKey attrKey, Msg attrName, String wqlClauseName,
				WorklogAttrInfo info);
	}
}
