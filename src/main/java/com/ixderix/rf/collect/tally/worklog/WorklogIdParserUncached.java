/*
 * Implements WorklogIdParser by passing each term to PrefixEncoder.tryDecodeLong. It has no
 * fields, so every call decodes the term afresh.
 */
package com.ixderix.rf.collect.tally.worklog;

import com.ixderix.rf.util.lucene.PrefixEncoder;

import org.eclipse.jdt.annotation.Nullable;

public final class WorklogIdParserUncached implements WorklogIdParser {
	/*== Constructors =====================================================================================================*/

	public WorklogIdParserUncached() {
		super();
	}

	/*== Operations =======================================================================================================*/

	@Override
	public @Nullable Long parse( final String string ) {
		// The decoder's result, including null, is returned unchanged.
		return PrefixEncoder.tryDecodeLong( string );
	}
}
