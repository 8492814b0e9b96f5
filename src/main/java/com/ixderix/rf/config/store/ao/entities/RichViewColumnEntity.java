/*
 * Persists one column of a rich view, identified by a navigable field ID, a smart filter, a custom
 * value or a special column type, each of them nullable, plus JSON options and a sequence for
 * ordering. Rows point back to both the rich filter and the rich view, and the rich view link
 * fills RichViewEntity.getRichViewColumns.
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
 * Entity class for Rich Filter simple column data.
 */
@Preload({RichViewColumnEntity.ID,RichViewColumnEntity.SEQ,RichViewColumnEntity.FIELD_ID,RichViewColumnEntity.OPTIONS})
@Table("QRFPCE0")
public interface RichViewColumnEntity extends SequencedEntity {

	static final String ID = "ID";
	static final String SEQ = "SEQ";

	static final String RICH_FILTER_ID = "RICH_FILTER_ID";
	static final String RICH_VIEW_ID = "RICH_VIEW_ID";

	static final String FIELD_ID = "FIELD_ID";

	static final String SMART_FILTER_ACCESSOR = "SMART_FILTER_";
	// Concatenates to SMART_FILTER_ID; CUSTOM_VALUE_ID below is built the same way, from
	// CUSTOM_VAL_ plus ID.
	static final String SMART_FILTER_ID = SMART_FILTER_ACCESSOR + "ID";
	static final String CUSTOM_VALUE_ACCESSOR = "CUSTOM_VAL_";
	static final String CUSTOM_VALUE_ID = CUSTOM_VALUE_ACCESSOR + "ID";
	static final String SPECIAL_COLUMN_TYPE_ID = "SPECIAL_TYPE_ID";

	static final String OPTIONS = "OPTIONS";

	RichFilterEntity getRichFilter();

	RichViewEntity getRichView();

	// Only the smart filter, the custom value and the options have setters; the field ID and the
	// special type can only be read through this interface.
	@Nullable
	@Accessor(FIELD_ID)
	public String getNavigableFieldId();

	@Nullable
	@Accessor(SMART_FILTER_ACCESSOR)
	public SmartFilterEntity getSmartFilter();

	@Nullable
	@Accessor(CUSTOM_VALUE_ACCESSOR)
	public CustomValueEntity getCustomValue();

	@Nullable
	@Accessor(SPECIAL_COLUMN_TYPE_ID)
	public String getSpecialColumnTypeId();

	// Preloaded even though its length is unlimited.
	@Nullable
	@Accessor(OPTIONS)
	@StringLength(StringLength.UNLIMITED)
	public String getOptionsJson();

	// Ordering
	@Override
	@Accessor(SEQ)
	@NotNull
	@Default(""+Integer.MAX_VALUE)
	public Integer getSequence();

	@Override
	@Accessor(SEQ)
	public void setSequence(int seq);

	@Accessor(SMART_FILTER_ACCESSOR)
	public void setSmartFilter(@Nullable SmartFilterEntity smartFilter);

	@Accessor(CUSTOM_VALUE_ACCESSOR)
	public void setCustomValue(@Nullable CustomValueEntity customValue);

	@Accessor(OPTIONS)
	public void setOptionsJson(@Nullable String json);
}
