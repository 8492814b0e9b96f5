/*
 * Keeps one tally readers builder per key, created on first request from the mapper factory
 * registered under that key and the shared term readers factory. Callers ask for builders by key
 * through getReadersBuilder, and getOperationBuilders then returns a map of the builders created
 * so far.
 */
package com.ixderix.rf.collect.tally.impl;

import com.ixderix.rf.collect.lucene.TermReadersFactory;
import com.ixderix.rf.collect.tally.MultiTalliesOperationBuilder;
import com.ixderix.rf.collect.tally.TalliesOperationBuilder;
import com.ixderix.rf.collect.tally.mapper.TallyMapper;
import com.ixderix.rf.collect.tally.mapper.TallyMapperFactory;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.ReflectionToString;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

public final class MultiTalliesOperationBuilderImpl<KeyType, MapperType extends TallyMapper>
        extends ReflectionToString
        implements MultiTalliesOperationBuilder<KeyType, MapperType> {
    private final Map<@NonNull KeyType, @NonNull ? extends TallyMapperFactory<MapperType>> mapperFactories;
    private final Map<@NonNull KeyType, @NonNull TallyReadersBuilderImpl<MapperType>> tallyBuilders;
    private final TermReadersFactory termReaders;

    public MultiTalliesOperationBuilderImpl(
            Map<@NonNull KeyType, @NonNull ? extends TallyMapperFactory<MapperType>> mapperFactories,
            TermReadersFactory termReaders) {
        this.mapperFactories = mapperFactories;
        this.termReaders = termReaders;

        this.tallyBuilders = new HashMap<>();
    }

    @Override
    public TalliesOperationBuilder<MapperType> getReadersBuilder(@NonNull KeyType key) {
        // Through computeIfAbsent, repeated requests for the same key return the same builder, so
        // anything set on it builds up. The assert reports a key with no registered factory only
        // when assertions are enabled.
        return tallyBuilders.computeIfAbsent(key, k -> {
            final var mapperFactory = mapperFactories.get(k);
            assert null != mapperFactory : k + " @ " + mapperFactories;
            return new TallyReadersBuilderImpl<>(mapperFactory, termReaders);
        });
    }

    @Override
    public Map<@NonNull KeyType, @NonNull TalliesOperationBuilder<MapperType>> getOperationBuilders() {
        // Keys never passed to getReadersBuilder are missing here, even when a mapper factory
        // exists for them.
        return Immutable.immutableMapCopy(tallyBuilders);
    }

}
