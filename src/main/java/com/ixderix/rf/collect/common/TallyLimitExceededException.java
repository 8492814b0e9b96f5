/*
 * Unchecked exception carrying which tally dimension reached its limit and the value of that
 * limit. The static factories fix the key, and ResultErrorKey.of maps that key to an error key.
 */
package com.ixderix.rf.collect.common;

public class TallyLimitExceededException extends RuntimeException {

	public final TallyKey key;
	public final int limit;

	public TallyLimitExceededException(final TallyKey key, final int limit) {
		this.key = key;
		this.limit = limit;
	}

	public static TallyLimitExceededException rows(final int limit) {
		return new TallyLimitExceededException(TallyKey.ROWS, limit);
	}

	public static TallyLimitExceededException cols(final int limit) {
		return new TallyLimitExceededException(TallyKey.COLS, limit);
	}

	public static TallyLimitExceededException vals(final int limit) {
		return new TallyLimitExceededException(TallyKey.VALS, limit);
	}
}
