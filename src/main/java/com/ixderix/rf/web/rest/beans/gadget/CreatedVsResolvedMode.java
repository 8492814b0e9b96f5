/*
 * Two modes, each paired with a lowercase string key.
 */
package com.ixderix.rf.web.rest.beans.gadget;

public enum CreatedVsResolvedMode {
	
	DEFAULT("default"),
	ADVANCED("advanced");
	
	public final String key;
	private CreatedVsResolvedMode(String key) { this.key = key; }
	
}
