/*
 * Base for controller items sent to the client as JSON: subclasses pass a type and a prebuilt map,
 * and Jackson writes the map's entries as top-level properties beside the type.
 */
package com.ixderix.rf.web.rest.beans.gadget;

import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.data.ValidColor;

import java.util.Map;
import java.util.Optional;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonIgnore;

public abstract class ControllerItemBean extends ReflectionToString {

	public final ControllerItemType itemType;
	
	@JsonIgnore
	@com.fasterxml.jackson.annotation.JsonIgnore
	private final Map<String, Object> json;
	
	@JsonAnyGetter
	@com.fasterxml.jackson.annotation.JsonAnyGetter
	public Map<String, Object> toJson() {
		return json;
	}
	
	protected ControllerItemBean(ControllerItemType itemType, Map<String, Object> json) {
		this.itemType = itemType;
		this.json = json;
	}
	
	/**
	 * Edits the shared map in place and returns this for chaining; an empty color removes any
	 * earlier cssColor key.
	 */
	public ControllerItemBean withColor(Optional<ValidColor> color) {
		if (color.isPresent()) {
			json.put("cssColor", color.get().colorString);
		} else {
			json.remove("cssColor");
		}
		return this;
	}
	
}
