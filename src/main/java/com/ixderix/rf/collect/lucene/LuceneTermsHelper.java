package com.ixderix.rf.collect.lucene;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Decodes Lucene terms
 */
public interface LuceneTermsHelper {
    /**
     * @param encodedTerm Prefix-coded long term
     * @return Decoded value, <code>null</code> if not decodable
     */
    @Nullable
    Long tryPrefixCodedToLong(String encodedTerm);

    /**
     * @param encodedTerm Prefix-coded double term
     * @return Decoded value, <code>null</code> if not decodable
     */
    @Nullable
    Double tryPrefixCodedToDouble(String encodedTerm);

    /**
     * @param encodedTerm Date-time term
     * @return Timestamp, <code>null</code> if not decodable
     */
    @Nullable
    Long tryParseJiraDateTime(String encodedTerm);

    /**
     * @param encodedTerm SLA date term
     * @return Timestamp, <code>null</code> if not decodable
     */
    @Nullable
    Long tryParseSlaDateTerm(String encodedTerm);
}
