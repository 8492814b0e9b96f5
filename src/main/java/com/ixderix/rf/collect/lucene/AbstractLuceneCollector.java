package com.ixderix.rf.collect.lucene;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.SimpleCollector;

/**
 * {@link LuceneCollector} that can be passed to an {@link org.apache.lucene.search.IndexSearcher} as is. The searcher
 * does not call {@link #endCollection()}.
 */
public abstract class AbstractLuceneCollector extends SimpleCollector implements LuceneCollector {

    @Override
    protected final void doSetNextReader(final LeafReaderContext ctx) throws IOException {
        setNextReader(ctx);
    }
}
