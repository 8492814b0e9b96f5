/*
 * Persists a named smart filter of a rich filter, with its tag types packed into int bit flags and
 * its clauses held in SmartFilterClauseEntity rows, ordered by the inherited sequence.
 */
package com.ixderix.rf.config.store.ao.entities;

import net.java.ao.Accessor;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Entity class for Rich Filter smart filter data.
 */
@Preload({SmartFilterEntity.ID,SmartFilterEntity.SEQ,SmartFilterEntity.NAME,SmartFilterEntity.TAG_TYPES})
@Table("QRFSMFE0")
public interface SmartFilterEntity extends SequencedEntity {

	static final String ID = "ID";
	static final String SEQ = "SEQ";
	static final String NAME = "NAME";
	// TAG_TYPES is preloaded together with the ID, sequence and name.
	static final String TAG_TYPES = "TAG_TYPES";

	static final String RICH_FILTER_ID = "RICH_FILTER_ID";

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

	// Tag types as bit flags
	@Accessor(TAG_TYPES)
	public int getTagTypesBits();

	// The reverse value names SmartFilterClauseEntity.getSmartFilter; the array is declared
	// non-null.
	@NotNull @OneToMany(reverse = "getSmartFilter")
	public @NonNull SmartFilterClauseEntity[] getSmartFilterClauses();


	@Override
	@Accessor(SEQ)
	public void setSequence(int seq);

	@Accessor(NAME)
	public void setName(String name);

	// Writes all tag-type bits at once; there is no setter for a single flag.
	@Accessor(TAG_TYPES)
	public void setTagTypesBits(int bits);
}
