/*
 * Builds a section item whose JSON carries only an optional color and label, while encodedData
 * stays on the bean and is kept out of the JSON.
 */
package com.ixderix.rf.web.rest.beans.gadget;

import com.ixderix.rf.util.data.ValidColor;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.eclipse.jdt.annotation.Nullable;

public class ControllerSectionBean extends ControllerItemBean {
		
	@JsonIgnore
	@com.fasterxml.jackson.annotation.JsonIgnore
	public String encodedData;
		
	public ControllerSectionBean(String encodedData, @Nullable ValidColor color, @Nullable String label) {
		super(ControllerItemType.SECTION, makeJson(color, label));
		this.encodedData = encodedData;
	}
	
	private static Map<String, Object> makeJson(@Nullable ValidColor color, @Nullable String label) {
		Map<String, Object> json = new LinkedHashMap<>();
		// A null color simply leaves out the color key, so an empty section serializes to just its
		// type.
		if (color != null) {
			json.put("color", color.colorString);
		}
		// Null or blank labels are dropped, so a label of "  " gives no label key.
		if (StringUtils.isNotBlank(label)) {
			json.put("label", label);
		}
		return json;
	}
	
}
