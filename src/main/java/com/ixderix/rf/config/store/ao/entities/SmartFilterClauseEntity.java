/*
 * Persists one clause of a smart filter: an optional label, color and JQL, with a sequence. Each
 * row links to its smart filter, whose getSmartFilterClauses reads it back, and also links
 * directly to the rich filter.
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
 * Entity class for Rich Filter smart filter clause data.
 */
@Preload({SmartFilterClauseEntity.ID,SmartFilterClauseEntity.SEQ,SmartFilterClauseEntity.COLOR,SmartFilterClauseEntity.LABEL,SmartFilterClauseEntity.JQL})
@Table("QRFSMFCE0")
public interface SmartFilterClauseEntity extends SequencedEntity {

	static final String ID = "ID";
	static final String SEQ = "SEQ";
	static final String COLOR = "COLOR";
	static final String LABEL = "LABEL";
	static final String JQL = "JQL";

	static final String RICH_FILTER_ID = "RICH_FILTER_ID";
	// Column that ActiveObjects derives from getSmartFilter and setSmartFilter.
	static final String SMART_FILTER_ID = "SMART_FILTER_ID";

	RichFilterEntity getRichFilter();

	SmartFilterEntity getSmartFilter();

	// Ordering
	@Override
	@Accessor(SEQ)
	@NotNull
	@Default(""+Integer.MAX_VALUE)
	public Integer getSequence();

	// Display Style
	@Accessor(COLOR)
	@Nullable
	public String getColor();

	// Display Name
	@Accessor(LABEL)
	@Nullable
	public String getLabel();

	// Label, color and JQL are all nullable, so a clause may carry any subset of them.
	@Accessor(JQL)
	@StringLength(StringLength.UNLIMITED)
	@Nullable
	public String getJql();

	@Override
	@Accessor(SEQ)
	public void setSequence(int seq);

	@Accessor(COLOR)
	public void setColor(@Nullable String color);

	@Accessor(LABEL)
	public void setLabel(@Nullable String label);

	@Accessor(JQL)
	public void setJql(@Nullable String jql);

	// Has no @Accessor, so the column name comes from the method name and matches SMART_FILTER_ID.
	public void setSmartFilter(SmartFilterEntity entity);
}
