/*
 * Serializes a DisplayFormat as a key and a name, with the name resolved for the request context.
 * The constructor is private, so of is the only way to build the bean, and it resolves the name
 * once with ctx.
 */
package com.ixderix.rf.web.rest.beans.info;

import com.ixderix.rf.stats.base.DisplayFormat;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.rest.RequestCtx;

import org.codehaus.jackson.annotate.JsonProperty;

public class DisplayFormatBean extends ReflectionToString {

	@JsonProperty("key")
	@com.fasterxml.jackson.annotation.JsonProperty("key")
	protected final String key;
	
	@JsonProperty("name")
	@com.fasterxml.jackson.annotation.JsonProperty("name")
	protected final String name;
	
	private DisplayFormatBean(String displayFormatKey, String name) {
		this.key = displayFormatKey;
		this.name = name;
	}
	
	public static DisplayFormatBean of(DisplayFormat displayFormat, RequestCtx ctx) {
		return new DisplayFormatBean(displayFormat.getKey(), displayFormat.getName().get(ctx));
	}
}
