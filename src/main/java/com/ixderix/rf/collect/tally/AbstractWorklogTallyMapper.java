/*
 * Base for mappers that tally an issue document through its worklog entries. For each document it
 * walks the entries of a WorklogEntryIterator, asks the subclass for each entry's tallies, passes
 * non-empty ones to an optional OffsetEntryCollector, and merges them into the issue's result.
 * Calls must come in order: initTerms, then initEntries (which sets the iterator), then
 * setNextReader per segment, getTallies per document, and clearReader. Here the hit count rises
 * only for documents that yield tallies and for calls made after or at a limit error.
 */
package com.ixderix.rf.collect.tally;

import com.ixderix.rf.collect.common.TallyLimitExceededException;
import com.ixderix.rf.collect.series.TimeSeriesTallyMapper;
import com.ixderix.rf.collect.tally.impl.OffsetEntryCollector;
import com.ixderix.rf.collect.tally.mapper.WorklogEntryTallyMapper;
import com.ixderix.rf.collect.tally.worklog.WorklogEntryIterator;
import com.ixderix.rf.config.app.PluginConfigHelper;
import com.ixderix.rf.util.Utils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.OverridingMethodsMustInvokeSuper;

import org.apache.lucene.index.LeafReaderContext;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;

public abstract class AbstractWorklogTallyMapper extends AbstractTallyMapper implements WorklogEntryTallyMapper {
    private static final Logger log = Utils.getLogger(AbstractWorklogTallyMapper.class);

    /**
     * Stays null until initEntries runs; setNextReader, clearReader and getTallies dereference it,
     * so they fail if called earlier.
     */
    private WorklogEntryIterator entryIterator = null;
    private @Nullable OffsetEntryCollector worklogCollector;
    private long hitCount = 0;

    protected AbstractWorklogTallyMapper(TallySource tallySource, @Nullable PluginConfigHelper config) {
        super(tallySource, config);
    }

    protected AbstractWorklogTallyMapper(TallySource tallySource) {
        super(tallySource);
    }


    @Override
    public final void initTerms(Consumer<@NonNull String> luceneFieldConsumer,
            @Nullable OffsetEntryCollector worklogCollector) {
        initTerms(luceneFieldConsumer);
        if (null != worklogCollector) {
            worklogCollector.initTerms(luceneFieldConsumer);
            this.worklogCollector = worklogCollector; // storing and using only if there's something to be collected
        }
    }

    protected abstract void initTerms(Consumer<@NonNull String> luceneFieldConsumer);

    @Override
    public final void initEntries(WorklogEntryIterator entryIterator) {
        this.entryIterator = entryIterator;
        // The subclass and the collector are attached to the same iterator instance, which
        // getCountableTallies later positions and advances.
        attach(entryIterator);

        if (null != this.worklogCollector) {
            this.worklogCollector.attach(entryIterator);
        }
    }

    protected abstract void attach(WorklogEntryIterator entryIterator);

    @Override
    @OverridingMethodsMustInvokeSuper
    public void setNextReader(@NonNull LeafReaderContext ctx)
            throws IOException {
        entryIterator.setNextReader(ctx);

        if (null != this.worklogCollector) {
            this.worklogCollector.setNextReader(ctx);
        }
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    public void clearReader() {
        entryIterator.clearReader();

        if (null != this.worklogCollector) {
            this.worklogCollector.clearReader();
        }
    }

    @Override
    public final Set<double @NonNull []> getTallies(int readerDocId)
            throws IOException {
        // After a limit error the document is not examined but still counts as a hit; the
        // assertion requires that a TimeSeriesTallyMapper never reaches this branch.
        if (wasTallyLimitExceeded()) {
            assert !(this instanceof TimeSeriesTallyMapper) : this;
            hitCount++;
            return NO_TALLIES;
        }
        try {
            return getCountableTallies(readerDocId);
        } catch (TallyLimitExceededException e) {
            assert !(this instanceof TimeSeriesTallyMapper) : this;
            tallyLimitExceeded(e.key, e.limit);
            hitCount++;
            return NO_TALLIES;
        }
    }

    private final Set<double @NonNull []> getCountableTallies(int readerDocId)
            throws IOException {// might throw TallyLimitExceededException
        this.entryIterator.setNextDocId(readerDocId);
        setReaderDocId(readerDocId);
        final Set<double @NonNull []> issueTallies;
        if (this.entryIterator.hasEntry()) {
            // Arrays do not override equals, so this set compares by identity. The same tally
            // array reached from several entries is kept once, while distinct arrays with equal
            // contents are all kept.
            issueTallies = new HashSet<>();
            do {
                final long worklogId = this.entryIterator.worklogId();
                log.debug("Collecting worklog entry tallies for worklogId {}", worklogId);
                final Set<double @NonNull []> entryTallies = getEntryTallies(worklogId);
                final boolean hasEntryTallies = !entryTallies.isEmpty();
                // Entries without tallies are neither collected nor merged. Example: three entries
                // giving {A}, {} and {A, B} produce the result {A, B}, two collectEntry calls and
                // one hit.
                if (hasEntryTallies) {
                    if (null != this.worklogCollector) {
                        this.worklogCollector.collectEntry(entryTallies, readerDocId, worklogId);
                    }
                    issueTallies.addAll(entryTallies);
                }
                this.entryIterator.advanceNext();
            } while (this.entryIterator.hasEntry());
        } else {
            // An issue with no worklog entries gets its tallies from the subclass instead.
            issueTallies = getNoEntryTallies();
        }
        this.entryIterator.clearDocId();
        clearReaderDocId();

        // Either branch can end empty, for example when every entry yields nothing; that case
        // returns the shared empty set and is not counted.
        if (issueTallies.isEmpty()) {
            return NO_TALLIES;
        }
        hitCount++;
        return issueTallies;
    }

    @Override
    public final long getHitCount() {
        return hitCount;
    }

    protected abstract void setReaderDocId(int readerDocId)
            throws IOException;

    protected abstract Set<double @NonNull []> getEntryTallies(long worklogId)
            throws IOException;

    protected abstract Set<double @NonNull []> getNoEntryTallies()
            throws IOException;

    protected abstract void clearReaderDocId();
}
