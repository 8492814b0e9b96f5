/*
 * Join row that places a rich view into a rich queue at a given sequence; it also keeps a direct
 * link to the owning rich filter.
 */
package com.ixderix.rf.config.store.ao.entities;

import net.java.ao.Accessor;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * Entity class linking a rich queue to a rich view.
 */
@Preload({RichQueueViewEntity.ID,RichQueueViewEntity.SEQ})
@Table("QRFRQVE0")
public interface RichQueueViewEntity extends SequencedEntity {

	static final String ID = "ID";
	static final String SEQ = "SEQ";
	static final String RICH_FILTER_ID = "RICH_FILTER_ID";
	static final String RICH_QUEUE_ID = "RICH_QUEUE_ID";
	static final String RICH_VIEW_ACCESSOR = "RICH_VIEW_";
	// Concatenates to RICH_VIEW_ID, the column behind getRichView.
	static final String RICH_VIEW_ID = RICH_VIEW_ACCESSOR + "ID";

	RichFilterEntity getRichFilter();
	// Reverse side of RichQueueEntity.getRichQueueViews.
	RichQueueEntity getRichQueue();
	RichViewEntity getRichView();

	@Override
	@NotNull
	@Accessor(SEQ)
	@Default(""+Integer.MAX_VALUE)
	public Integer getSequence();


	@Override
	@Accessor(SEQ)
	public void setSequence(int sequence);

}
