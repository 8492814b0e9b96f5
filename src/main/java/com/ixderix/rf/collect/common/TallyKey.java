/*
 * Names the tally dimension (rows, columns or values) that a limit applies to.
 */
package com.ixderix.rf.collect.common;

public enum TallyKey {
	ROWS, COLS, VALS;
}
