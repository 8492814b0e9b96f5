/*
 * Reads terms of one Lucene field for a document when the field may be absent. Both methods
 * delegate to AbstractTermsReader.getTerms with the flag set to true, and return null when it
 * yields null.
 */
package com.ixderix.rf.collect.common;

import com.ixderix.rf.collect.lucene.TermReader;

import java.io.IOException;
import java.util.List;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

@NonNullByDefault({ DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE })
public final class OptionalTermReader extends AbstractTermsReader implements TermReader {

	public OptionalTermReader(final String luceneField) {
		super(luceneField);
	}

	@Override
	public @Nullable String getTerm(final int readerDocId) throws IOException {
		final List<@NonNull String> termLst = super.getTerms(readerDocId, true);
		if (null == termLst) {
			return null;
		}
		// Only the first term is returned for a multi-valued field. The rest are ignored.
		return termLst.get(0);
	}

	@Override
	public @Nullable List<@NonNull String> getTerms(final int readerDocId) throws IOException {
		return super.getTerms(readerDocId, true);
	}
}
