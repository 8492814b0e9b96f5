/*
 * Mapper that gives every matched document the same single tally array, created on first use, so
 * each hit maps to that one tally, which getUniqueTally exposes.
 */
package com.ixderix.rf.collect.tally;

import com.ixderix.rf.collect.tally.mapper.TallyMapperFactory;
import com.ixderix.rf.util.Immutable;

import java.util.Set;

import org.apache.lucene.index.LeafReaderContext;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

@SuppressWarnings("rawtypes")
public final class UniqueTallyMapper extends AbstractIssueTallyMapper {
    /**
     * One shared factory; each call creates a fresh mapper from the context's tally source.
     */
    private static final TallyMapperFactory FACTORY = ctx -> new UniqueTallyMapper(ctx.tallySource);

    @SuppressWarnings("unchecked")
    public static TallyMapperFactory<UniqueTallyMapper> factory() {
        return FACTORY;
    }


    private @Nullable Set<double @NonNull []> tallySet;
    private double @Nullable [] uniqueTally;

    private UniqueTallyMapper(TallySource tallySource) {
        super(tallySource);
    }

    @Override
    public Set<double @NonNull []> getCountedTallies(int readerDocId) {
        final @Nullable Set<double @NonNull []> set = tallySet;
        if (null != set) {
            return set;
        }
        assert null == uniqueTally;
        // Runs once per mapper and sets both fields together, so a non-null tallySet means
        // uniqueTally is set; getUniqueTally returns null until the first document.
        return tallySet = Immutable.immutableSet(uniqueTally = newTally());
    }

    @Override
    public void setNextReader(@NonNull LeafReaderContext ctx) {}

    @Override
    public void clearReader() {}

    public double @Nullable [] getUniqueTally() {
        return uniqueTally;
    }
}
