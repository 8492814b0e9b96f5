/*
 * Base for mappers that map each matched document straight to its tallies. getTallies wraps the
 * subclass's getCountedTallies, counts the call, and turns a TallyLimitExceededException into an
 * error recorded by the parent class. Once an error is recorded, later calls skip the subclass and
 * return the shared empty set.
 */
package com.ixderix.rf.collect.tally;

import com.ixderix.rf.collect.common.TallyLimitExceededException;
import com.ixderix.rf.config.app.PluginConfigHelper;

import java.io.IOException;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public abstract class AbstractIssueTallyMapper extends AbstractTallyMapper {
    private long hitCount = 0;

    public AbstractIssueTallyMapper(TallySource tallySource, @Nullable PluginConfigHelper config) {
        super(tallySource, config);
    }

    public AbstractIssueTallyMapper(TallySource tallySource) {
        super(tallySource);
    }

    @Override
    public final Set<double @NonNull []> getTallies(int readerDocId)
            throws IOException {
        // Incremented before the limit check, so the count covers every call, including calls that
        // return NO_TALLIES or an empty set.
        hitCount++;
        if (wasTallyLimitExceeded()) {
            return NO_TALLIES;
        }
        try {
            return getCountedTallies(readerDocId);
        } catch (TallyLimitExceededException e) {
            tallyLimitExceeded(e.key, e.limit);
            return NO_TALLIES;
        }
    }

    /**
     * @return non-empty: issue hit,
     *         empty: issue not hit
     */
    public abstract Set<double @NonNull []> getCountedTallies(int readerDocId) throws IOException;

    @Override
    public final long getHitCount() {
        return hitCount;
    }
}
