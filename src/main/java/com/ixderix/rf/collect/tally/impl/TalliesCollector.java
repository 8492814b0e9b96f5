package com.ixderix.rf.collect.tally.impl;

import com.google.common.collect.Sets;
import com.ixderix.rf.collect.lucene.MandatoryTermReader;
import com.ixderix.rf.collect.lucene.TermReader;
import com.ixderix.rf.collect.lucene.TermReadersFactory;
import com.ixderix.rf.collect.lucene.TermsReader;
import com.ixderix.rf.collect.tally.mapper.TallyMapper;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.lucene.index.LeafReaderContext;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;

/**
 * Collects tallies per segment document and, when an aggregate collector is present, pairs
 * subtasks with parents. Pairs not closed within a segment are finished by a second pass through
 * TalliesSubtasksCollector.
 */
public final class TalliesCollector extends ReflectionToString {
    
    protected static final Logger log = Utils.getLogger(TalliesCollector.class);

    private final TallyMapper tallyMapper;
    private final @Nullable OffsetDocCollector docCollector;
    private final @Nullable OffsetDocAggCollector aggCollector;
    private final @Nullable WorklogEntryTalliesCollector worklogCollector;
    
    private long totalHitCount;
    private long mappedHitCount;
    
    protected static final class ParentRecord extends ReflectionToString {
        public final long globalDocId;
        public final Set<String> subtaskIds;
        /**
         * double[] keeps Object equality, so set membership and difference go by array identity,
         * not contents.
         */
        public final Set<double[]> tallies;
        
        public ParentRecord(long globalDocId, Set<String> subtaskIds, Set<double[]> tallies) {
            this.globalDocId = globalDocId;
            this.subtaskIds = subtaskIds;
            this.tallies = tallies;
        }
    }

    protected static final class SubtaskRecord extends ReflectionToString {
        public final int readerDocId;
        public final String parentId;
        @SuppressWarnings("null")
        public final Set<double[]> tallies;
        
        public SubtaskRecord(int readerDocId, Set<double[]> tallies, String parentId) {
            this.readerDocId = readerDocId;
            this.tallies = tallies;
            this.parentId = parentId;
        }
    }
    
    /**
     * This stores parent issues whose subtasks have not been encountered yet. When the subtasks are encountered, the
     * aggregated tallies can be dumped, and this parent record killed once no subtasks are left.<br>
     * This map keeps track of the parent issue IDs and the subtask IDs which we're waiting on.
     */
    private final Map<String, ParentRecord> recordedParents = new HashMap<>();
    
    /**
     * This stores reported subtasks which currently have not seen their parent yet. This map is cleared out with each
     * new reader step. This map keeps track of the subtask IDs for which we're waiting on the parents.
     */
    private final Map<String, SubtaskRecord> readerSubtasks = new LinkedHashMap<>();
    
    /**
     * Subtasks left over from finished reader steps whose parents were not seen during those steps.
     */
    private final Map<String, SubtaskRecord> remainingSubtasks = new HashMap<>();

    private final MandatoryTermReader issueIdTerms;
    private final TermReader parentIdTerms;
    private final TermsReader subtaskIdTerms;
    
    public TalliesCollector(TallyMapper tallyMapper,
                            @Nullable OffsetDocCollector valueCollectors,
                            @Nullable OffsetDocAggCollector aggregateCollectors,
                            @Nullable WorklogEntryTalliesCollector worklogCollector,
                            TermReadersFactory termReaders) {
        this.docCollector = valueCollectors;
        this.aggCollector = aggregateCollectors;
        this.worklogCollector = worklogCollector;
        this.tallyMapper = tallyMapper;
        // Only the aggregate step reads issue, parent and subtask terms, so without it they stay
        // null. Every use below is behind the same aggCollector check.
        if (null != aggCollector) {
            issueIdTerms = termReaders.issueIdTerms();
            parentIdTerms = termReaders.parentIdTerms();
            subtaskIdTerms = termReaders.subtaskIdTerms();
        } else {
            issueIdTerms = null;
            parentIdTerms = null;
            subtaskIdTerms = null;
        }
    }

    public long getTotalHitCount() {
        return totalHitCount;
    }
    
    public long getMappedHitCount() {
        return mappedHitCount;
    }

    /**
     * Initialize the mapper, collectors and term readers for a new reader segment.
     * 
     * @param ctx The context of the reader segment.
     * @throws IOException
     */
    protected void initSegment(@NonNull LeafReaderContext ctx) throws IOException {
        // Document IDs are segment-relative, so every reader must move to the same segment
        // together.
        tallyMapper.setNextReader(ctx);
        if (null != docCollector) {
            docCollector.setNextReader(ctx);
        }
        if (null != worklogCollector) {
            worklogCollector.setNextReader(ctx);
        }
        if (null != aggCollector) {
            aggCollector.setNextReader(ctx);
            issueIdTerms.setNextReader(ctx);
            parentIdTerms.setNextReader(ctx);
            subtaskIdTerms.setNextReader(ctx);
        }
    }
    
    /**
     * Finish tallying with the current reader. Subtasks whose parents were not seen in this segment are moved to
     * {@link #remainingSubtasks}.
     */
    protected void finishSegment() {
        tallyMapper.clearReader();
        if (null != docCollector) {
            docCollector.clearReader();
        }
        if (null != worklogCollector) {
            worklogCollector.clearReader();
        }
        if (null != aggCollector) {
            aggCollector.clearReader();
            issueIdTerms.clearReader();
            parentIdTerms.clearReader();
            subtaskIdTerms.clearReader();
            // SubtaskRecord holds a segment-relative doc ID, so pairing from readerSubtasks must
            // happen while its segment is open. Leftovers move to remainingSubtasks for the second
            // pass.
            if (false == readerSubtasks.isEmpty()) {
                // A parent seen later in this segment should already have claimed its subtasks.
                // The message lists subtask IDs whose parent is still recorded.
                assert readerSubtasks.values().stream().map(sr -> sr.parentId).noneMatch(recordedParents::containsKey)
                    : readerSubtasks.entrySet().stream()
                    .filter(entry -> null != recordedParents.get(entry.getValue().parentId))
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());
                remainingSubtasks.putAll(readerSubtasks);
                readerSubtasks.clear();
            }
        }
        // Always holds: without an aggregate collector readerSubtasks is never filled.
        assert readerSubtasks.isEmpty() : readerSubtasks;
    }
    
    /**
     * Collect the tallies of a specific reader document. {@link #initSegment(LeafReaderContext)} must have already
     * been called to setup the reader.<br>
     * Note that with {@link OffsetDocAggCollector}s, the full results <i>may not</i> be available until after the
     * subtasks pass is finished.
     * 
     * @param docBase The document base of the current segment.
     * @param readerDocId The document ID of the giving segment.
     * @return whether the document has any tallies.
     * @throws IOException
     */
    protected boolean collectDocTallies(long docBase, int readerDocId) throws IOException {
        totalHitCount++;
        Set<double[]> tallies = tallyMapper.getTallies(readerDocId);
        // Runs before the emptiness check, so documents without tallies still take part in parent
        // and subtask pairing.
        if (null != aggCollector) {
            collectAggregates(aggCollector, docBase, readerDocId, tallies);
        }
        if (false == tallies.isEmpty()) {
            mappedHitCount++;
            if (null != docCollector) {
                docCollector.collect(readerDocId, tallies);
            }
            if (null != worklogCollector) {
                worklogCollector.collect(readerDocId, tallies);
            }
            return true;
        }
        return false;
    }
    
    /**
     * No parent ID plus subtask IDs means a parent; a parent ID means a subtask; neither means
     * nothing to do.
     */
    private final void collectAggregates(OffsetDocAggCollector aggDocsCollector, long docBase, int readerDocId, Set<double[]> tallies) throws IOException {
        String parentId = parentIdTerms.getTerm(readerDocId);
        if (null == parentId) {
            List<String> subtaskIds = subtaskIdTerms.getTerms(readerDocId);
            if (null == subtaskIds) {
                /* There is no parent, and no subtasks */
                return;
            }
            List<String> missingSubtaskIds = new ArrayList<>(subtaskIds.size());
            // The global ID is kept because the parent may be paired after its segment has been
            // cleared.
            long globalDocId = docBase + readerDocId;
            for (String subtaskId : subtaskIds) {
                // Only current-segment subtasks are looked up. Those from earlier segments carry
                // doc IDs of another reader and are paired in the second pass.
                SubtaskRecord subtaskRecord = readerSubtasks.remove(subtaskId);
                if (null == subtaskRecord) {
                    missingSubtaskIds.add(subtaskId);
                    continue;
                }
                /* We have found a matching subtask for this parent */
                collectAggValues(aggDocsCollector, globalDocId, subtaskRecord.readerDocId, tallies, subtaskRecord.tallies);
            }
            if (missingSubtaskIds.isEmpty()) {
                return;
            } else {
                String issueId = issueIdTerms.getTerm(readerDocId);
                // Sized so the missing IDs fit without rehash. For example, 4 IDs give capacity 6,
                // a table of 8 and a resize threshold of 6.
                HashSet<String> subtaskIdsSet = new HashSet<>(missingSubtaskIds.size() * 3/2, 0.75f);
                subtaskIdsSet.addAll(missingSubtaskIds);
                // Keyed by the parent's own issue ID, which subtasks hold as their parent ID. A
                // duplicate ID replaces the earlier record.
                recordedParents.put(issueId, new ParentRecord(globalDocId, subtaskIdsSet, tallies));
            }
        } else {
            /* Parent is not null, so this issue is a subtask */
            String subtaskId = issueIdTerms.getTerm(readerDocId);
            // Debug-only check. Such an issue is handled purely as a subtask here.
            if (log.isDebugEnabled()) {
                List<String> subtaskIds = subtaskIdTerms.getTerms(readerDocId);
                if (CollectionUtils.isNotEmpty(subtaskIds)) {
                    log.debug("Issue with ID {} has both parent ({}) and subtasks: {}", subtaskId, parentId, subtaskIds);
                }
            }
            ParentRecord parentRecord = recordedParents.get(parentId);
            if (null == parentRecord) {
                // Keyed by subtask ID, so a repeated subtask ID replaces the earlier record.
                readerSubtasks.put(subtaskId, new SubtaskRecord(readerDocId, tallies, parentId));
                return;
            }
            /* We've found this subtasks parent, so it is safe to collect the data. */
            assert parentRecord.subtaskIds.contains(subtaskId) : subtaskId + " !@ " + parentRecord;
            collectAggValues(aggDocsCollector, parentRecord.globalDocId, readerDocId, parentRecord.tallies, tallies);
            // The record is dropped after its last missing subtask is paired. An empty
            // recordedParents therefore means every parent is complete.
            parentRecord.subtaskIds.remove(subtaskId);
            if (parentRecord.subtaskIds.isEmpty()) {
                recordedParents.remove(parentId);
            }
        } 
    }
    
    protected static void collectAggValues(OffsetDocAggCollector aggCollector, long parentGlobalDocId,
                                           int subtaskReaderDocId, Set<double[]> parentTallies,
                                           Set<double[]> subtaskTallies) throws IOException {
        // Only parent tallies the subtask does not share (by identity) are aggregated. If none are
        // left, collect is not called.
        Collection<double[]> tallies = difference(parentTallies, subtaskTallies);
        if (tallies.isEmpty()) {
            return;
        }
        aggCollector.collect(parentGlobalDocId, subtaskReaderDocId, tallies);
    }
    
    /**
     * Used when the subtask's own tallies are unknown, so the whole parent set is collected.
     */
    protected static void collectAggValues(OffsetDocAggCollector aggCollector, long parentGlobalDocId,
                                           int subtaskReaderDocId, Set<double[]> parentTallies) throws IOException {
        if (parentTallies.isEmpty()) {
            return;
        }
        aggCollector.collect(parentGlobalDocId, subtaskReaderDocId, parentTallies);
    }
    
    /**
     * If either set is empty the parent set is returned as is. Otherwise Guava returns a live,
     * unmodifiable view.
     */
    private static Set<double[]> difference(Set<double[]> parentTallies, Set<double[]> subtaskTallies) {
        if (parentTallies.isEmpty() || subtaskTallies.isEmpty()) {
            return parentTallies;
        } else {
            return Utils.nn(Sets.difference(parentTallies, subtaskTallies));
        }
    }

    /**
     * Null means no second pass is needed. The returned collector shares these maps, not copies,
     * so its removals and clears empty them here too.
     */
    protected final @Nullable TalliesSubtasksCollector getAggSubtasksCollector() {
        OffsetDocAggCollector aggDocCollector = aggCollector;
        if (null == aggDocCollector) {
            log.debug("No agg collectors, not doing aggregates step.");
            return null;
        } else if (recordedParents.isEmpty() && remainingSubtasks.isEmpty()) {
            log.debug("No issues recorded, not doing aggregates step.");
            return null;
        } else {
            return new TalliesSubtasksCollector(aggDocCollector,
                                                recordedParents,
                                                remainingSubtasks,
                                                issueIdTerms, 
                                                parentIdTerms);
        }
    }

    
    /**
     * This class acts as a supplemental pass through the readers to tie together the recorded parents and remaining
     * subtasks left over from the main pass, as necessary for aggregate tallies. Instances of this class progress
     * through document IDs for a single reader at {@link #collectDocTallies(int)}.
     */
    protected static final class TalliesSubtasksCollector extends ReflectionToString {
         
        private final OffsetDocAggCollector aggCollector;
        private final MandatoryTermReader issueIdTerms;
        private final TermReader parentIdTerms;

        /**
         * This stores parent issues whose subtasks have not been encountered yet. When the subtasks are encountered,
         * the aggregated tallies can be dumped, and this parent record killed once no subtasks are left.<br>
         * This map keeps track of the parent issue IDs and the subtask IDs which we're waiting on.
         */
        private final Map<String, ParentRecord> recordedParents;
        
        /**
         * This stores reported subtasks which have not seen their parent yet. This map keeps track of the subtask IDs
         * for which we're waiting on the parents.
         */
        private final Map<String, SubtaskRecord> remainingSubtasks;
        
        protected TalliesSubtasksCollector(OffsetDocAggCollector aggCollector,
                                           Map<String, ParentRecord> recordedParents,
                                           Map<String, SubtaskRecord> remainingSubtasks,
                                           MandatoryTermReader issueIdTerms,
                                           TermReader parentIdTerms) {
            this.aggCollector = aggCollector;
            this.issueIdTerms = issueIdTerms;
            this.parentIdTerms = parentIdTerms;
            this.recordedParents = recordedParents;
            this.remainingSubtasks = remainingSubtasks;
        }
        
        public void initSegment(@NonNull LeafReaderContext ctx) {
            aggCollector.setNextReader(ctx);
            issueIdTerms.setNextReader(ctx);
            parentIdTerms.setNextReader(ctx);
        }
        
        /**
         * Doc IDs refer to the segment set by initSegment of this pass.
         */
        public void collectDocTallies(int readerDocId) throws IOException {
            String subtaskId = issueIdTerms.getTerm(readerDocId);
            String parentId = parentIdTerms.getTerm(readerDocId);
            if (null == parentId) {
                /* WARNING! This ignores subtasks that have unassigned parents! */
                log.info("Issue with ID {} has a subtask issue type, but has no parent.", subtaskId);
            }
            // Removed even when no parent is recorded, so such a subtask is dropped from further
            // pairing.
            SubtaskRecord subtaskRecord = remainingSubtasks.remove(subtaskId);
            ParentRecord parentRecord = recordedParents.get(parentId);
            if (null != subtaskRecord) {
                if (null != parentRecord) {
                    collectAggValues(aggCollector, parentRecord.globalDocId, readerDocId,
                                           parentRecord.tallies, subtaskRecord.tallies);
                    // The parent shrinks only if it listed this subtask, and it is dropped once
                    // nothing is left.
                    if (parentRecord.subtaskIds.remove(subtaskId) && parentRecord.subtaskIds.isEmpty()) {
                        recordedParents.remove(parentId);
                    }
                }
            } else if (null != parentRecord) {
                if (parentRecord.subtaskIds.remove(subtaskId)) {
                    collectAggValues(aggCollector, parentRecord.globalDocId, readerDocId,
                                     parentRecord.tallies);
                    if (parentRecord.subtaskIds.isEmpty()) {
                        recordedParents.remove(parentId);
                    }
                }
            }
        }
        
        public void finishSegment() {
            aggCollector.clearReader();
            issueIdTerms.clearReader();
            parentIdTerms.clearReader();
        }
        
        /**
         * Assertions expect every pair closed. Otherwise counts are logged at info and contents at
         * debug. The maps, shared with TalliesCollector, are then cleared.
         */
        protected void endCollection() {
            assert recordedParents.isEmpty() && remainingSubtasks.isEmpty() : "\n" + recordedParents + "\n" + remainingSubtasks;
            if (log.isInfoEnabled()) {
                if (false == recordedParents.isEmpty()) {
                    log.info("{} recorded parents remaining after collection.", recordedParents.size());
                    log.debug("Remaining recorded parents: {}", recordedParents);
                }
                if (false == remainingSubtasks.isEmpty()) {
                    log.info("{} subtasks remaining after collection.", remainingSubtasks.size());
                    log.debug("Remaining subtasks: {}", remainingSubtasks);
                }
            }
            recordedParents.clear();
            remainingSubtasks.clear();
        }
    }
    
}
