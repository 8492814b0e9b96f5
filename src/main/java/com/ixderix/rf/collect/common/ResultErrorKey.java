/*
 * Error keys for exceeded tally limits, one per TallyKey constant.
 */
package com.ixderix.rf.collect.common;

import com.google.common.base.CaseFormat;

import org.codehaus.jackson.annotate.JsonValue;

public enum ResultErrorKey {
	ROWS_LIMIT_EXCEEDED, COLS_LIMIT_EXCEEDED, VALS_LIMIT_EXCEEDED;

	/**
	 * AssertionError is reached only if a TallyKey constant has no case here.
	 */
	public static ResultErrorKey of(final TallyKey key) {
		switch (key) {
			case ROWS:
				return ROWS_LIMIT_EXCEEDED;
			case COLS:
				return COLS_LIMIT_EXCEEDED;
			case VALS:
				return VALS_LIMIT_EXCEEDED;
			default:
				throw new AssertionError(key);
		}
	}

	@JsonValue
	@com.fasterxml.jackson.annotation.JsonValue
	public String getKey() {
		// For example, ROWS_LIMIT_EXCEEDED serialises as "rows-limit-exceeded" under both Jackson
		// versions.
		return CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_HYPHEN, this.name());
	}
}
