/*
 * Describes a dynamic filter handler as a flat, ordered JSON object: key, displayName and type
 * come first, then whatever getJsonInfo adds. The object is written through the JsonAnyGetter, so
 * none of the bean's own fields appear in it. The handler and display name are also kept as fields
 * for use in Java code. OPTIONS_COMPARATOR sorts beans by display name only.
 */
package com.ixderix.rf.web.rest.beans.info;

import com.google.common.collect.Sets;
import com.ixderix.rf.filters.handler.DynamicFilterHandler;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.cmp.CaseInsensitiveFirstComparator;
import com.ixderix.rf.util.rest.RequestCtx;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.eclipse.jdt.annotation.NonNull;

public final class DynamicFilterInfoBean extends ReflectionToString {
	/**
	 * There is no tiebreaker, so two filters with the same display name compare as 0 and a stable
	 * sort keeps their input order.
	 */
	public static final Comparator<DynamicFilterInfoBean> OPTIONS_COMPARATOR = (a,
			b) -> CaseInsensitiveFirstComparator.NON_NULL.compare(a.displayName, b.displayName);

	@JsonIgnore
	@com.fasterxml.jackson.annotation.JsonIgnore
	public final DynamicFilterHandler handler;

	@JsonIgnore
	@com.fasterxml.jackson.annotation.JsonIgnore
	public final Map<String, ?> json;

	@JsonIgnore
	@com.fasterxml.jackson.annotation.JsonIgnore
	public final String displayName;

	public DynamicFilterInfoBean(DynamicFilterHandler handler, Map<String, ?> json, String displayName) {
		super();
		this.handler = handler;
		this.json = json;
		this.displayName = displayName;
	}

	/**
	 * Each entry of the map becomes a top-level JSON property.
	 */
	@JsonAnyGetter
	@com.fasterxml.jackson.annotation.JsonAnyGetter
	public Map<String, ?> toJson() {
		return json;
	}

	public static DynamicFilterInfoBean of(DynamicFilterHandler handler, RequestCtx ctx) {
		// LinkedHashMap keeps insertion order, so the three common keys are written first and the
		// handler's own entries follow in their iteration order.
		final Map<String, Object> json = new LinkedHashMap<>();
		final String displayName = handler.getDisplayName().get(ctx);
		json.put("key", handler.getKey());
		json.put("displayName", displayName);
		json.put("type", handler.getType());
		final Map<String,@NonNull ?> info = handler.getJsonInfo();
		// The handler's info must not reuse key, displayName or type, because putAll would replace
		// them. For example, an info entry named "type" would overwrite handler.getType(). With
		// assertions disabled, that replacement happens silently.
		assert Sets.intersection(json.keySet(), info.keySet()).isEmpty() : info + " @ " + handler + ": " + Sets.intersection(json.keySet(), info.keySet());
		json.putAll(info);
		// This is the same displayName string that went into the map; the comparator uses it.
		return new DynamicFilterInfoBean(handler, json, displayName);
	}
}
