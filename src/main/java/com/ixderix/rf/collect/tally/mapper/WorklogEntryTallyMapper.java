/*
 * Tally mapper fed by worklog entries. It announces the terms it needs through a consumer,
 * optionally with an offset entry collector, and is then handed an entry iterator.
 */
package com.ixderix.rf.collect.tally.mapper;

import com.ixderix.rf.collect.tally.impl.OffsetEntryCollector;
import com.ixderix.rf.collect.tally.worklog.WorklogEntryIterator;

import java.util.function.Consumer;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public interface WorklogEntryTallyMapper
		extends TallyMapper {

	public void initTerms(
			Consumer< @NonNull String > termConsumer,
			@Nullable OffsetEntryCollector offsetEntryCollector );

	public void initEntries( final WorklogEntryIterator entryIterator );

}
