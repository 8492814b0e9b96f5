package com.ixderix.rf.collect.lucene;

import com.ixderix.rf.collect.common.AbstractTermsReader;

import java.io.IOException;
import java.util.List;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Reads field values as list of strings
 */
@NonNullByDefault({DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE})
public final class TermsListReader extends AbstractTermsReader implements TermsReader {
    // When true, getTerms asks the base reader for a single value only, even if the document holds
    // several terms for the field.
    private final boolean singleValue;

    /**
     * @param luceneField Lucene field name
     * @param singleValue <code>true</code> if reading single value only
     */
    protected TermsListReader(String luceneField, final boolean singleValue) {
        super(luceneField);
        this.singleValue = singleValue;
    }

    @Override
    public @Nullable List<@NonNull String> getTerms(final int readerDocId) throws IOException {
        // The single-value choice is fixed at construction and applied to every call.
        return getTerms(readerDocId, this.singleValue);
    }
}
