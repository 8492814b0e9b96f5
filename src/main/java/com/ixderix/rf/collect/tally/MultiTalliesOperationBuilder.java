/*
 * Builder for several tally operations run together, each under its own key with its own operation
 * builder and reader builder.
 */
package com.ixderix.rf.collect.tally;

import com.ixderix.rf.collect.tally.mapper.TallyMapper;

import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

public interface MultiTalliesOperationBuilder<KeyType, MapperType extends TallyMapper> {
    TallyReadersBuilder getReadersBuilder(@NonNull KeyType key);

    Map<@NonNull KeyType, @NonNull TalliesOperationBuilder<MapperType>> getOperationBuilders();
}
