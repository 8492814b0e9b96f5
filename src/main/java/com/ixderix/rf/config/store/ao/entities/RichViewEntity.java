/*
 * Persists a named view of a rich filter with JSON options and a sequence. Its columns are
 * RichViewColumnEntity rows that name this view through getRichView.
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
 * Entity class for Rich Filter view data.
 *
 */
@Preload({RichViewEntity.ID,RichViewEntity.SEQ,RichViewEntity.NAME})
@Table("QRFPE0")
public interface RichViewEntity extends SequencedEntity {

	static final String ID = "ID";
	static final String SEQ = "SEQ";
	static final String NAME = "NAME";

	static final String RICH_FILTER_ID = "RICH_FILTER_ID";
	// OPTIONS is left out of @Preload, so the JSON is loaded on first read.
	static final String OPTIONS = "OPTIONS";

	RichFilterEntity getRichFilter();

	// Ordering
	@Override
	@Accessor(SEQ)
	@NotNull
	@Default(""+Integer.MAX_VALUE)
	public Integer getSequence();

	// Display Name
	@Accessor(NAME)
	@NotNull
	public String getName();

	@Accessor(OPTIONS)
	@StringLength(StringLength.UNLIMITED)
	@Nullable
	public String getOptionsJson();

	// The reverse value must match RichViewColumnEntity.getRichView; the array is declared
	// non-null.
	@NotNull @OneToMany(reverse = "getRichView")
	public @NonNull RichViewColumnEntity[] getRichViewColumns();

	@Override
	@Accessor(SEQ)
	public void setSequence(int seq);

	@Accessor(NAME)
	public void setName(String name);

	@Accessor(OPTIONS)
	public void setOptionsJson(@Nullable String json);

}
