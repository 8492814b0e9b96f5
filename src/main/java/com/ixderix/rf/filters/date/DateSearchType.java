/*
 * Defines the two date-search precisions, serialised under both Jackson libraries as their
 * lower-case keys, and checks date-bound beans for validity.
 */
package com.ixderix.rf.filters.date;

import com.ixderix.rf.web.rest.beans.DateBound;
import com.ixderix.rf.web.rest.beans.DateBoundsBean;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonValue;

public enum DateSearchType {
	DATE("date"),
	DATE_TIME("datetime");

	@JsonCreator
	@com.fasterxml.jackson.annotation.JsonCreator
	public static DateSearchType forTypeString(String key) {
		switch (key) {
			case "date":
				return DATE;
			case "datetime":
				return DATE_TIME;
			default:
				throw new IllegalArgumentException("Invalid DateSearchType key: '" + key + "'.");
		}
	}

	private final String key;

	private DateSearchType(String key) {
		this.key = key;
	}

	@JsonValue
	@com.fasterxml.jackson.annotation.JsonValue
	public String getKey() {
		return key;
	}

	/**
	 * Both bounds are optional, and each present one must be an exact DateBound constant name for
	 * valueOf; any exception gives false, and the result does not depend on this constant.
	 */
	public boolean isValidBounds(DateBoundsBean bounds) {
		try {
			if (null != bounds.lowerBound)
				DateBound.valueOf(bounds.lowerBound);
			if (null != bounds.upperBound)
				DateBound.valueOf(bounds.upperBound);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
