/*
 * Active Objects entity for a labelled static filter row in table QRFSTFE0, holding a sequence,
 * label, optional color and optional JQL, and linked to one rich filter. The column-name constants
 * feed both the @Preload list and each @Accessor, so getters and setters for the same column share
 * one name.
 */
package com.ixderix.rf.config.store.ao.entities;

import net.java.ao.Accessor;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

import org.eclipse.jdt.annotation.Nullable;

@Table("QRFSTFE0")
@Preload({StaticFilterEntity.ID, StaticFilterEntity.SEQ, StaticFilterEntity.LABEL, StaticFilterEntity.COLOR, StaticFilterEntity.JQL})
public interface StaticFilterEntity extends SequencedEntity {
	// Column names shared by @Preload and @Accessor, so changing one renames the column for both
	// the getter and the setter.
	static String ID = "ID";
	static String SEQ = "SEQ";
	static String LABEL = "LABEL";
	static String COLOR = "COLOR";
	static String JQL = "JQL";
	static String RICH_FILTER_ID = "RICH_FILTER_ID";

	// The default 2147483647 equals Integer.MAX_VALUE, so a row saved without a sequence takes the
	// largest int value.
	@Override
	@NotNull
	@Default("2147483647")
	@Accessor(SEQ)
	Integer getSequence();

	@Accessor(LABEL)
	@NotNull
	String getLabel();
	@Accessor(COLOR)
	@Nullable
	String getColor();
	// UNLIMITED maps the JQL to an unbounded text column, yet it is still listed in @Preload.
	@Accessor(JQL)
	@StringLength(StringLength.UNLIMITED)
	@Nullable
	String getJql();

	RichFilterEntity getRichFilter();

	@Override
	@Accessor(SEQ)
	void setSequence(int seq);

	@Accessor(LABEL)
	void setLabel(String label);
	@Accessor(COLOR)
	void setColor(String color);
	@Accessor(JQL)
	void setJql(String jql);
}
