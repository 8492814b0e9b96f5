/*
 * Persists one dynamic filter of a rich filter: a required handler key, flags for natural and
 * reversed sorting, and JSON options. It is ordered among its siblings by the inherited sequence.
 */
package com.ixderix.rf.config.store.ao.entities;

import net.java.ao.Accessor;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Entity class for Rich Filter dynamic filter data.
 */
@Preload({DynamicFilterEntity.ID,DynamicFilterEntity.SEQ,DynamicFilterEntity.HANDLER_KEY,DynamicFilterEntity.NATURALLY_SORTED})
@Table("QRFDYFE0")
public interface DynamicFilterEntity extends SequencedEntity {

	static public final String ID = "ID";
	static public final String SEQ = "SEQ";
	// The handler key is stored in the FIELD_ID column.
	static public final String HANDLER_KEY = "FIELD_ID";

	static public final String RICH_FILTER_ID = "RICH_FILTER_ID";
	static public final String NATURALLY_SORTED = "NATSORT";
	// Stored in the REVERTSORT column, which is not in @Preload and is fetched on first read.
	static public final String REVERSED_ORDER = "REVERTSORT";
	static public final String OPTIONS = "OPTIONS";

	RichFilterEntity getRichFilter();

	// Ordering
	@Override
	@Accessor(SEQ)
	@NotNull
	@Default(""+(Integer.MAX_VALUE))
	public Integer getSequence();

	@Accessor(HANDLER_KEY)
	@NotNull
	public String getHandlerKey();

	@Accessor(NATURALLY_SORTED)
	public boolean getNaturallySorted();

	@Accessor(REVERSED_ORDER)
	public boolean getReversedOrder();

	// Unlimited-length JSON text; it is null when no options are stored.
	@Accessor(OPTIONS)
	@StringLength(StringLength.UNLIMITED)
	@Nullable
	public String getOptionsJson();

	// Only the sequence, the sort flags and the options have setters here; the handler key can
	// only be read through this interface.
	@Override
	@Accessor(SEQ)
	public void setSequence(int seq);

	@Accessor(NATURALLY_SORTED)
	public void setNaturallySorted(boolean naturallySorted);

	@Accessor(REVERSED_ORDER)
	public void setReversedOrder(boolean reverseOrder);

	@Accessor(OPTIONS)
	public void setOptionsJson(@Nullable String json);

}
