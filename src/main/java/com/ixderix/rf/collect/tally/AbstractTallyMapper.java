/*
 * Shared base for tally mappers. It holds the source of new tally arrays, picks the axis-item and
 * cell limits at construction, and keeps the first limit-exceeded error for optResultError to
 * report. Subclasses test wasTallyLimitExceeded before doing work and call tallyLimitExceeded when
 * a limit is hit.
 */
package com.ixderix.rf.collect.tally;

import com.google.common.collect.ImmutableMap;
import com.ixderix.rf.collect.common.ResultError;
import com.ixderix.rf.collect.common.ResultErrorKey;
import com.ixderix.rf.collect.common.TallyKey;
import com.ixderix.rf.collect.tally.mapper.TallyMapper;
import com.ixderix.rf.config.app.PluginConfigHelper;
import com.ixderix.rf.util.ReflectionToString;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import javax.annotation.OverridingMethodsMustInvokeSuper;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

abstract class AbstractTallyMapper extends ReflectionToString implements TallyMapper {
    private static final int AXIS_ITEM_LIMIT = 10_000;
    private static final int TOTAL_CELLS_LIMIT = 1_000_000;
    private static final int DEBUG_AXIS_ITEM_LIMIT = 10;
    private static final int DEBUG_TOTAL_CELLS_LIMIT = 30;

    /**
     * One shared immutable empty set, returned whenever a document yields nothing; adding to it
     * throws, so callers must only read it.
     */
    protected static final Set<double @NonNull []> NO_TALLIES = Collections.emptySet();

    private final TallySource tallySource;
    protected final int axisItemsLimit;
    protected final int totalCellsLimit;

    protected @Nullable ResultError tallyLimitExceeded = null;

    AbstractTallyMapper(TallySource tallySource, @Nullable PluginConfigHelper config) {
        this.tallySource = tallySource;
        // A null config, or one without the debug flag, gives the full limits of 10,000 axis items
        // and 1,000,000 cells; the debug flag cuts them to 10 and 30.
        if (null != config && config.isDebugReducedAxisLimitsEnabled()) {
            this.axisItemsLimit = DEBUG_AXIS_ITEM_LIMIT;
            this.totalCellsLimit = DEBUG_TOTAL_CELLS_LIMIT;
        } else {
            this.axisItemsLimit = AXIS_ITEM_LIMIT;
            this.totalCellsLimit = TOTAL_CELLS_LIMIT;
        }
    }

    AbstractTallyMapper(TallySource tallySource) {
        this(tallySource, null);
    }

    protected final double[] newTally() {
        return this.tallySource.makeTally();
    }

    @Override
    public final Optional<ResultError> optResultError() {
        return Optional.ofNullable(tallyLimitExceeded);
    }

    protected final boolean wasTallyLimitExceeded() {
        return null != tallyLimitExceeded;
    }

    /**
     * Overrides must call super so the error is still recorded. After the first call the field
     * stays fixed, and any later key or limit is dropped.
     */
    @OverridingMethodsMustInvokeSuper
    protected void tallyLimitExceeded(TallyKey key, int limit) {
        if (null != tallyLimitExceeded) {
            return; // only first error is reported
        }
        tallyLimitExceeded = new ResultError(ResultErrorKey.of(key), ImmutableMap.of("limit", limit));
    }
}
