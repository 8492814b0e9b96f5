/*
 * Wraps a dynamic filter as a controller item. Its JSON holds the filter's id, sequence, key and
 * handler type, optional options, and the handler's display name for the request. The handler's
 * own JSON comes after these. The filter definition and handler stay on the bean but are left out
 * of serialization.
 */
package com.ixderix.rf.web.rest.beans.gadget;

import com.ixderix.rf.config.filters.quick.DynamicFilter;
import com.ixderix.rf.config.filters.quick.DynamicFilterDef;
import com.ixderix.rf.filters.handler.DynamicFilterHandler;
import com.ixderix.rf.util.rest.RequestCtx;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.eclipse.jdt.annotation.Nullable;

public final class DynamicFilterBean extends ControllerItemBean {
	
	@JsonIgnore
	@com.fasterxml.jackson.annotation.JsonIgnore
	public final DynamicFilterDef filter;
	
	@JsonIgnore
	@com.fasterxml.jackson.annotation.JsonIgnore
	private final @Nullable DynamicFilterHandler handler;

	private DynamicFilterBean(DynamicFilterDef filter, @Nullable DynamicFilterHandler handler, Map<String, Object> json) {
		super(ControllerItemType.DYNAMIC, json);
		this.filter = filter;
		this.handler = handler;
	}

	public static DynamicFilterBean of(DynamicFilter validFilter, RequestCtx ctx) {
		DynamicFilterHandler handler = validFilter.getHandler();
		Map<String, Object> json = new LinkedHashMap<>();
		json.put("id", validFilter.getId());
		json.put("seq", validFilter.getSequence());
		json.put("key", validFilter.getFilterKeyStr());
		json.put("type", handler.getType());
		@Nullable Map<String, Object> options = validFilter.getOptions();
		// Options are sent only when non-null and non-empty, so an empty map leaves no options
		// key.
		if (null != options && !options.isEmpty()) {
			json.put("options", options);
		}
		json.put("displayName", handler.getDisplayName().get(ctx));
		// The handler's JSON is merged after the fixed keys and the filter-options JSON after
		// that, so later maps overwrite same-named keys; a handler entry named type would replace
		// the handler type set above.
		json.putAll(handler.getJsonInfo());
		json.putAll(handler.getFilterOptionsJson(validFilter));
		return new DynamicFilterBean(validFilter, handler, json);
	}

}
