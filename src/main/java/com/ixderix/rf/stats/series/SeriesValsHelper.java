package com.ixderix.rf.stats.series;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.ixderix.rf.config.app.PluginConfigHelper;
import com.ixderix.rf.config.filters.RichFilterDef;
import com.ixderix.rf.config.filters.value.CustomValue;
import com.ixderix.rf.exceptions.InternalException;
import com.ixderix.rf.exceptions.MsgException;
import com.ixderix.rf.exceptions.plugin.RichPluginException;
import com.ixderix.rf.exceptions.validation.SeriesValueValidationException;
import com.ixderix.rf.exceptions.validation.StatValValidationException;
import com.ixderix.rf.plugin.RichPluginsService;
import com.ixderix.rf.plugin.rfsdd.ServiceDeskDashboards;
import com.ixderix.rf.stats.base.ValueSource;
import com.ixderix.rf.stats.base.ValueType;
import com.ixderix.rf.stats.vals.CustomStatVal;
import com.ixderix.rf.stats.vals.CustomValsHelper;
import com.ixderix.rf.stats.vals.StatValKey;
import com.ixderix.rf.stats.vals.StatValsHelper;
import com.ixderix.rf.stats.vals.StatisticValue;
import com.ixderix.rf.stats.vals.sla.SlaType;
import com.ixderix.rf.util.Utils;

import java.util.Objects;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Produce <code>SeriesValue</code> instances from string based input values.
 * 
 */
@Profile("jira")
@JiraComponent
public final class SeriesValsHelper {
	private static final Logger log = Utils.getLogger(SeriesValsHelper.class);
	
	private final StatValsHelper statValsHelper;
	private final RichPluginsService pluginsService;
	private final PluginConfigHelper configHelper;
	private final CustomValsHelper customValsHelper;

	@Autowired
	public SeriesValsHelper(StatValsHelper statValsHelper, CustomValsHelper customValsHelper,
			PluginConfigHelper configHelper, RichPluginsService pluginsService) {
		this.statValsHelper = statValsHelper;
		this.customValsHelper = customValsHelper;
		this.configHelper = configHelper;
		this.pluginsService = pluginsService;
	}
	
	/**
	 * Given an input string, parse out a single SeriesValue instance or
	 * throw an exception.
	 * 
	 * @param input the string form of a {@link SeriesValueKey}
	 * @return the description of a value that we can plot on a line chart
	 * @throws RichPluginException when the feature configuration disallows
	 * finding this value.
	 * @throws SeriesValueValidationException when no SeriesValue matches 
	 * the inputs.
	 */
	public SeriesValue parseSeriesVal(String input, RichFilterDef richFilter, @Nullable ApplicationUser user) throws RichPluginException, SeriesValueValidationException {
		// A null or malformed key string fails with a key error before any value lookup happens.
		SeriesValueKey key = SeriesValueKey.parse(input).orElseThrow(()->SeriesValueValidationException.key(input));
		
		try {
			return getSeriesValue(key, richFilter, user);
		} catch (InternalException e) {
			log.debug("Exception parsing stat type", e);
			throw SeriesValueValidationException.invalid(e, key);
		}
	}
		
	/**
	 * Get a <code>SeriesValOpt</code> stream containing all possible and compatible
	 * values that can be used to populate a new time series cfg.
	 * 
	 * @param user the user for whom possible data is streamed
	 * @return the supported stat values followed by the supported SLA values
	 */
	public Stream<SeriesValOpt> streamSeriesValOpts(@Nullable ApplicationUser user) {
		Stream<SeriesValOpt> statVals = streamStatValOpts(user); 
		Stream<SeriesValOpt> slaVals = streamSlaFieldOpts(user);
		
		// Stat values always come before SLA values in the result.
		return Stream.concat(statVals, slaVals);
	}
	
	/**
	 * Stream stat vals available to the given user for possible use for 
	 * display on the timeline.
	 * 
	 * <p>Besides the issue count, only numeric, time tracking and request feedback
	 * issue fields and numeric or time tracking worklog attributes are allowed;
	 * sigma values only when enabled.
	 */
	private Stream<SeriesValOpt> streamStatValOpts(@Nullable ApplicationUser user) {
		// Read once, so every stat val in this stream sees the same sigma setting.
		boolean allowSigma = configHelper.isSigmaTimeSeriesEnabled();
		
		return statValsHelper.streamStatVals(user) 
			.map(statVal -> {
				// The issue count is always offered, whatever its source or value type.
				if (statVal.getKey() == StatValKey.COUNT) {
					return SeriesValOpt.statVal(statVal); // for issue count
				}
				
				ValueSource source = statVal.getValueSource();
				ValueType valueType = statVal.getValueType();
				if (source == ValueSource.ISSUE_FIELD) {
					if (valueType == ValueType.NUMERIC_VAL || valueType == ValueType.TIME_TRACKING ||
							valueType == ValueType.REQUEST_FEEDBACK) {
						// The sigma switch is only checked for issue fields. Worklog attributes
						// skip this check.
						if (statVal.isSigma() && !allowSigma) {
							return null;
						}
						return SeriesValOpt.statVal(statVal);
					}
				} else if (source == ValueSource.WORKLOG_ATTR) {
					if (valueType == ValueType.NUMERIC_VAL || valueType == ValueType.TIME_TRACKING) {
						return SeriesValOpt.statVal(statVal);
					}
				}
				
				// Any other source or type is dropped. The nulls are removed by the filter that
				// follows.
				return null;
			})
			.filter(Objects::nonNull);
	}
	
	/**
	 * Stream SLA values available on this instance.
	 * 
	 * <p>Only return SLA value instances when Service Desk Dashboards is valid
	 * and an SLA field predicate is present.
	 * 
	 * <p>If no SLA value is supported, we do {@link Stream#empty()}.
	 */
	private Stream<SeriesValOpt> streamSlaFieldOpts(@Nullable ApplicationUser user) {
		// An invalid Service Desk Dashboards state yields no SLA options, with no exception,
		// unlike getSlaSeriesValue.
		ServiceDeskDashboards sdd = pluginsService.getServiceDeskDashboardsState().valid().orElse(null);
		if (null != sdd && sdd.getSlaFieldPredicate().isPresent()) {
			// One option per supported SLA type. Only the keys of the map are used.
			return statValsHelper.supportedSlaStatValTypes(sdd, user).keySet().stream().map(SeriesValOpt::slaType);
		}
		return Stream.empty();
	}
	
	/**
	 * Returns null for value kinds that time series do not support. Each caller decides whether
	 * that is a user error or an internal error.
	 */
	private @Nullable StatValSeriesValue getStatSeriesValue(StatisticValue statVal) {
		return statVal.map(m -> m
		 			.hitCount(SeriesValue::ofIssueCount)
		 			.fieldSum(SeriesValue::ofFieldSum)
		 			.timeTrackingSum(SeriesValue::ofFieldSum)
		 			
		 			// sigma values only when sigma is enabled and based on a non time tracking field sum
		 			.aggFieldSum(aggStatVal -> {
		 				// The setting is read on every call, so a change applies to the next
		 				// parse.
		 				if (configHelper.isSigmaTimeSeriesEnabled()) {
		 					// Only aggregates whose base is a non-time-tracking field sum. Any
		 					// other base yields null.
		 					if (aggStatVal.getBaseStatVal().test(p -> p.fieldSum().notTimeTrackingSum().elseFalse())) {
		 						return SeriesValue.ofSigmaSum(aggStatVal);
		 					}
		 				}
		 				return null;
		 			})

		 			.worklogAttrSum(SeriesValue::ofWorklogAttr)
		 			
		 			.customStatVal(customVal -> {
		 				ValueSource source = customVal.getValueSource();
		 				ValueType valueType = customVal.getValueType();
		 				
		 				// Counts are accepted only for issue and worklog entities. Every other
		 				// type yields null, which is reported as an unsupported custom value.
		 				switch (valueType) {
		 				case ENTITY_COUNT:
		 					switch (source) {
		 					case ISSUE_ENTITY:
		 					case WORKLOG_ENTITY:
		 						return SeriesValue.ofCustomStatVal(customVal);
		 					default:
		 						return null;
		 					}
		 				case NUMERIC_VAL:
		 				case TIME_DURATION:
		 				case TIME_TRACKING:
		 				case REQUEST_FEEDBACK:
		 					return SeriesValue.ofCustomStatVal(customVal);
		 				default:
		 					return null;
		 				}
		 			})
		 			
		 			.ratingAvg(SeriesValue::ofRequestFeedbackRating)
		 			
		 			.orElse(null))
		 ;
	}
	
	/**
	 * Resolve the SeriesValue for the given key, depending on whether it names a
	 * custom value, an SLA value or a statistic value.
	 */
	private SeriesValue getSeriesValue(SeriesValueKey key, RichFilterDef richFilter, @Nullable ApplicationUser user) throws RichPluginException, InternalException, SeriesValueValidationException {
		// The custom prefix is checked before the SLA prefix. Any key with neither prefix is
		// parsed as a statistic value key.
		if (key.isCustomValue()) {
			return getCustomSeriesValue(key, richFilter, user);
		} else if (key.isSlaValue()) {
			return getSlaSeriesValue(key, user);
		} else {
			return getStatSeriesValue(key, user);
		}
	}

	/**
	 * Get a SeriesValue for an existing CustomValue.
	 * 
	 * <p>We re-validate the custom value by using the id from its key, but still
	 * want to provide a user-friendly error to the user.
	 */
	private SeriesValue getCustomSeriesValue(SeriesValueKey key, RichFilterDef richFilter, @Nullable ApplicationUser user) throws SeriesValueValidationException, RichPluginException {
		assert key.isCustomValue() : key;

		// extract the id of the custom value using the key 
		Integer customValueId = key.getCustomValueId().orElseThrow(()->SeriesValueValidationException.key(key.keyString()));
		
		CustomValue customVal; 
		try {
			// Internal failures are reported together with the key. Message exceptions are passed
			// on without it.
			customVal = customValsHelper.validateCustomValue(customValueId, richFilter, user); 
		} catch (InternalException e) {
			throw SeriesValueValidationException.invalidCustomValue(e, key);
		} catch (MsgException e) {
			throw SeriesValueValidationException.invalidCustomValue(e);
		}
		
		CustomStatVal statVal = statValsHelper.customStatVal(customVal, user);
		StatValSeriesValue seriesVal = getStatSeriesValue(statVal);
		// Reported as a user-facing validation error, whereas an unsupported statistic value
		// becomes an InternalException.
		if (null == seriesVal) {
			throw SeriesValueValidationException.unsupportedCustomValue();
		}
		return seriesVal;
	}
	
	/**
	 * Get a SeriesValue for an existing StatisticValue, or fail.
	 */
	private StatValSeriesValue getStatSeriesValue(SeriesValueKey key, @Nullable ApplicationUser user) throws RichPluginException, InternalException, SeriesValueValidationException {
		assert !key.isSlaValue() : key;
		
		StatisticValue statVal;
		try {
			// The raw key string is parsed with null as the second argument.
			statVal = statValsHelper.parseStatVal(key.keyString, null, user);
		} catch (StatValValidationException e) {
			throw SeriesValueValidationException.invalid(e);
		}
		
		StatValSeriesValue seriesVal = getStatSeriesValue(statVal);
		if (null == seriesVal) {
			// parseSeriesVal turns this into a validation error that carries the key.
			throw new InternalException("Unsupported statistic value for time series: " + key);
		}
		return seriesVal;
	}
	
	private SlaFieldSeriesValue getSlaSeriesValue(SeriesValueKey key, @Nullable ApplicationUser user) throws InternalException, RichPluginException {
		// Unlike streaming options, this throws when Service Desk Dashboards is not valid.
		ServiceDeskDashboards sdd = pluginsService.getServiceDeskDashboardsState().validate();
		SlaType slaType = key.getSlaType().orElseThrow(() -> new InternalException("Can't extract SLA type from series value key: " + key));
		StatValsHelper.SlaStatValFunc statValFunc = statValsHelper.slaStatValFunc(slaType, sdd, user);
		return new SlaFieldSeriesValue(slaType, statValFunc);
	}
}
