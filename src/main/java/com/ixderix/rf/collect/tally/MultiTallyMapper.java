/*
 * Result of a keyed multi-operation run: one mapper per key, plus overall hit counts.
 */
package com.ixderix.rf.collect.tally;

import com.ixderix.rf.collect.tally.mapper.TallyMapper;

public interface MultiTallyMapper<K, MapperType extends TallyMapper> {
    MapperType getTallyMapper(K key);

    int getTotalHitCount();

    int getMappedHitCount();
}
