/*
 * Persists a named queue of a rich filter with an optional color and optional JQL, ordered by the
 * inherited sequence. Its views are linked through RichQueueViewEntity rows that point back
 * through getRichQueue.
 */
package com.ixderix.rf.config.store.ao.entities;

import net.java.ao.Accessor;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Entity class for a named collection of queue configs.
 */
@Preload({RichQueueEntity.ID,RichQueueEntity.SEQ,RichQueueEntity.NAME,RichQueueEntity.COLOR,RichQueueEntity.JQL})
@Table("QRFRQE0")
public interface RichQueueEntity extends SequencedEntity {

	static final String RICH_FILTER_ID = "RICH_FILTER_ID";
	static final String ID = "ID";
	static final String SEQ = "SEQ";
	static final String NAME = "NAME";
	static final String COLOR = "COLOR";
	static final String JQL = "JQL";

	RichFilterEntity getRichFilter();

	@Override
	@NotNull
	@Accessor(SEQ)
	@Default(""+Integer.MAX_VALUE)
	public Integer getSequence();

	@NotNull @Accessor(NAME)
	public String getName();

	// The color is optional here, unlike the color of custom values.
	@Accessor(COLOR)
	@Nullable
	public String getColor();

	// Filled from the RichQueueViewEntity rows whose getRichQueue returns this queue; the array is
	// declared non-null.
	@NotNull @OneToMany(reverse = "getRichQueue")
	public @NonNull RichQueueViewEntity[] getRichQueueViews();

	@Accessor(JQL)
	@StringLength(StringLength.UNLIMITED)
	@Nullable
	public String getJql();

	@Override
	@Accessor(SEQ)
	public void setSequence(int sequence);

	@Accessor(NAME)
	public void setName(String name);

	@Accessor(COLOR)
	public void setColor(@Nullable String color);

	@Accessor(JQL)
	public void setJql(@Nullable String jql);

}
