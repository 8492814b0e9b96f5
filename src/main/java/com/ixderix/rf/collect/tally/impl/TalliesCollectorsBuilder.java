/*
 * Declares factories that each build one kind of offset collector from a shared bitset cache; each
 * may return null and may fail with a search exception.
 */
package com.ixderix.rf.collect.tally.impl;

import com.atlassian.jira.issue.search.SearchException;
import com.ixderix.rf.collect.common.BitsetCache;

import org.eclipse.jdt.annotation.Nullable;

public interface TalliesCollectorsBuilder {
    
    @Nullable OffsetDocCollector buildOffsetDocCollector(BitsetCache bitsets) throws SearchException;
    
    @Nullable OffsetDocAggCollector buildOffsetDocAggCollector(BitsetCache bitsets) throws SearchException;
    
    @Nullable OffsetEntryCollector buildOffsetEntryCollector(BitsetCache bitsets) throws SearchException;
    
}
