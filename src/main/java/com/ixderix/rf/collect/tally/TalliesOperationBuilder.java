/*
 * Builder for one tally operation: it combines reader building with collector building and exposes
 * the factory that creates its mapper.
 */
package com.ixderix.rf.collect.tally;

import com.ixderix.rf.collect.tally.impl.TalliesCollectorsBuilder;
import com.ixderix.rf.collect.tally.mapper.TallyMapper;
import com.ixderix.rf.collect.tally.mapper.TallyMapperFactory;

public interface TalliesOperationBuilder<MapperType extends TallyMapper>
        extends TallyReadersBuilder, TalliesCollectorsBuilder {
    TallyMapperFactory<MapperType> getTallyMapperFactory();
}
