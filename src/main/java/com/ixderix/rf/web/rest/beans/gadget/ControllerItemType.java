/*
 * Kinds of controller item; Jackson writes each as its lowercase key, so SECTION becomes "section"
 * and not the constant name.
 */
package com.ixderix.rf.web.rest.beans.gadget;

import org.codehaus.jackson.annotate.JsonValue;

public enum ControllerItemType {

	DYNAMIC("dynamic"),
	STATIC("static"),
	SMART("smart"),
	SECTION("section");

	private final String key;

	private ControllerItemType(String key) {
		this.key = key;
	}

	@JsonValue
	@com.fasterxml.jackson.annotation.JsonValue
	public String getKey() {
		return key;
	}

}
