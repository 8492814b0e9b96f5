/*
 * Common contract for offset collectors: offset assignment, optional per-tally initialization, and
 * attaching to and detaching from a reader.
 */
package com.ixderix.rf.collect.tally.impl;

import org.apache.lucene.index.LeafReaderContext;
import org.eclipse.jdt.annotation.NonNull;

interface OffsetCollector {

    int setOffset(int offset);

    default void initialize(double[] tally) {
        // nop
    }

    void setNextReader(@NonNull LeafReaderContext ctx);

    void clearReader();

}
