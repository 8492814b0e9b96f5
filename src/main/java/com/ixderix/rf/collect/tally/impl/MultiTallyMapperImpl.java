/*
 * Holds a fixed map of tally mappers by key, with a total and a mapped hit count, all supplied by
 * the caller and returned unchanged.
 */
package com.ixderix.rf.collect.tally.impl;

import com.ixderix.rf.collect.tally.MultiTallyMapper;
import com.ixderix.rf.collect.tally.mapper.TallyMapper;
import com.ixderix.rf.util.ReflectionToString;

import java.util.Map;
import java.util.Optional;

public final class MultiTallyMapperImpl<K, MapperType extends TallyMapper>
        extends ReflectionToString
        implements MultiTallyMapper<K, MapperType> {
    private final Map<K, MapperType> tallyMappers;
    private final int totalHitCount;
    /**
     * Stored as given; the constructor does not check it against totalHitCount.
     */
    private final int mappedHitCount;

    public MultiTallyMapperImpl(
            Map<K, MapperType> tallyMappers,
            int totalHitCount,
            int mappedHitCount) {
        this.tallyMappers = tallyMappers;
        this.totalHitCount = totalHitCount;
        this.mappedHitCount = mappedHitCount;
    }

    @Override
    public MapperType getTallyMapper(K key) {
        // Throws IllegalArgumentException both for a missing key and for a key mapped to null, so
        // callers never receive null.
        return Optional.ofNullable(tallyMappers.get(key))
                .orElseThrow(() -> new IllegalArgumentException("Unmapped key: " + key));
    }

    @Override
    public int getTotalHitCount() {
        return totalHitCount;
    }

    @Override
    public int getMappedHitCount() {
        return mappedHitCount;
    }

}
