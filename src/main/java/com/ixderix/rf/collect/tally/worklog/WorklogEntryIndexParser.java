package com.ixderix.rf.collect.tally.worklog;

/**
 * Turns the leading integer of an index string into an int. The uncached implementation decodes on
 * every call.
 */
public interface WorklogEntryIndexParser {

	/**
	 * Decode the integer prefix of the string up to the given index. Return -1 upon error.
	 */
	public int parse(String str, int toIndex);
}
