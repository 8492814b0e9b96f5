package com.ixderix.rf.collect.lucene;

/**
 * Deferred choice of a relevant terms reader, resolved when reading
 */
public interface RelevantTermsReaderSrc {
    /**
     * @param factory Term readers factory
     * @return Relevant terms reader
     */
    RelevantTermsReader get(TermReadersFactory factory);
}
