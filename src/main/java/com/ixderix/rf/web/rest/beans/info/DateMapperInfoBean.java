/*
 * Holds a snapshot of a DateMapper for JSON: its key, display name resolved for the request, date
 * search type and source. The fields themselves carry the JSON names, so no getters are needed for
 * serialization. NAME_COMPARATOR sorts beans by display name with
 * CaseInsensitiveFirstComparator.NON_NULL and then by key string.
 */
package com.ixderix.rf.web.rest.beans.info;

import com.ixderix.rf.filters.date.DateSearchType;
import com.ixderix.rf.stats.date.DateMapper;
import com.ixderix.rf.stats.date.DateMapperKey;
import com.ixderix.rf.stats.date.DateMapperSource;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.cmp.CaseInsensitiveFirstComparator;
import com.ixderix.rf.util.rest.RequestCtx;

import java.util.Comparator;

import org.codehaus.jackson.annotate.JsonProperty;

public class DateMapperInfoBean extends ReflectionToString {

	/**
	 * The key string tiebreak gives two mappers with the same display name a fixed order instead
	 * of comparing them as equal.
	 */
	public static final Comparator<DateMapperInfoBean> NAME_COMPARATOR = Comparator
			.comparing(DateMapperInfoBean::getDisplayName, CaseInsensitiveFirstComparator.NON_NULL)
			.thenComparing(o -> o.key.keyString());

	@JsonProperty("key")
	@com.fasterxml.jackson.annotation.JsonProperty("key")
	private final DateMapperKey key;

	@JsonProperty("displayName")
	@com.fasterxml.jackson.annotation.JsonProperty("displayName")
	public final String displayName;

	/**
	 * The field name differs from its JSON name: it is written as "dateType".
	 */
	@JsonProperty("dateType")
	@com.fasterxml.jackson.annotation.JsonProperty("dateType")
	private final DateSearchType dateSearchType;

	@JsonProperty("source")
	@com.fasterxml.jackson.annotation.JsonProperty("source")
	private final DateMapperSource mapperSource;

	/**
	 * Takes the parts directly; of builds the same bean from a DateMapper.
	 */
	public DateMapperInfoBean(DateMapperKey dateMapperKey, String displayName, DateSearchType dateSearchType,
			DateMapperSource mapperSource) {
		this.key = dateMapperKey;
		this.displayName = displayName;
		this.dateSearchType = dateSearchType;
		this.mapperSource = mapperSource;
	}

	/**
	 * Only the display name needs ctx; the other parts are copied from the mapper as they are.
	 */
	public static DateMapperInfoBean of(DateMapper dateMapper, RequestCtx ctx) {
		return new DateMapperInfoBean(dateMapper.getDateMapperKey(), dateMapper.getDisplayName().get(ctx),
				dateMapper.getDateSearchType(), dateMapper.getDateMapperSource());
	}

	public String getDisplayName() {
		return displayName;
	}
}
