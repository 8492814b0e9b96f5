/*
 * Contract for results that provide export data, hidden from JSON under both Jackson versions.
 */
package com.ixderix.rf.web.rest.beans.gadget;

import com.ixderix.rf.web.rest.base.GadgetExportData;

import org.codehaus.jackson.annotate.JsonIgnore;

public interface GadgetExportResult {
	
	@SuppressWarnings("null") @JsonIgnore @com.fasterxml.jackson.annotation.JsonIgnore
	public GadgetExportData getExportData();

}
