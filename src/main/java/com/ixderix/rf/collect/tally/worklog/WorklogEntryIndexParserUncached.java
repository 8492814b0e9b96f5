/*
 * Decodes the integer prefix anew on every call, starting at index 0, with -1 on failure and no
 * stored state.
 */
package com.ixderix.rf.collect.tally.worklog;

import com.ixderix.rf.util.lucene.PrefixEncoder;

public class WorklogEntryIndexParserUncached implements WorklogEntryIndexParser {

	@Override
	public int parse(String string, int toIndex) {
		return PrefixEncoder.tryDecodeInt(string, 0, toIndex, -1);
	}
}
