/*
 * Persists one custom value of a rich filter: a label, a color, a base value key, a total type
 * key, an optional renderer key, JQL and JSON options. Rows attach to a rich filter through
 * getRichFilter and sort by the inherited sequence.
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
 * Entity class for Rich Filter custom value data.
 *
 * The JQL field is not mandatory.
 * @see CustomRatioEntity
 */
@Preload({CustomValueEntity.ID,CustomValueEntity.SEQ,CustomValueEntity.LABEL,CustomValueEntity.COLOR,CustomValueEntity.BASE_VALUE,CustomValueEntity.TOTAL_TYPE,CustomValueEntity.OPTIONS})
@Table("QRFCVE0")
public interface CustomValueEntity extends SequencedEntity {

	static public final String RICH_FILTER_ID = "RICH_FILTER_ID";
	static public final String ID = "ID";
	static public final String SEQ = "SEQ";
	static public final String LABEL = "LABEL";
	static public final String COLOR = "COLOR";

	// Column names differ from constant names here: BASE, TOTAL and DISPLAY hold the base value
	// key, the total type key and the renderer key.
	static public final String BASE_VALUE = "BASE";

	static public final String TOTAL_TYPE = "TOTAL";

	// Renderer handler key
	static public final String VALUE_DISPLAY = "DISPLAY";
	static public final String JQL = "JQL";

	// OPTIONS is preloaded even though its length is unlimited, whereas the JQL and DISPLAY
	// columns are fetched on first read.
	static public final String OPTIONS = "OPTIONS";

	RichFilterEntity getRichFilter();

	// Ordering
	@Override
	@Accessor(SEQ)
	@NotNull
	@Default(""+Integer.MAX_VALUE)
	public Integer getSequence();

	// Display Name
	@Accessor(LABEL)
	@NotNull
	public String getLabel();

	// Display Style
	@Accessor(COLOR)
	@NotNull
	public String getColor();

	@Accessor(BASE_VALUE)
	@NotNull
	public String getBaseValueKey();

	@Accessor(TOTAL_TYPE)
	@NotNull
	public String getTotalTypeKey();

	@Accessor(VALUE_DISPLAY)
	@Nullable
	public String getValueDisplayKey();

	@Accessor(JQL)
	@StringLength(StringLength.UNLIMITED)
	@Nullable
	public String getJql();

	// The entity stores raw JSON text and does not parse it.
	@Accessor(OPTIONS)
	@StringLength(StringLength.UNLIMITED)
	@Nullable
	public String getOptionsJson();

	// New rows keep the default sequence of Integer.MAX_VALUE until this is called, so in
	// ascending order they come after every row whose sequence has been set.
	@Override
	@Accessor(SEQ)
	public void setSequence(int seq);

	@Accessor(LABEL)
	public void setLabel(String label);

	@Accessor(COLOR)
	public void setColor(String color);

	@Accessor(BASE_VALUE)
	public void setBaseValueKey(String baseKey);

	@Accessor(TOTAL_TYPE)
	public void setTotalTypeKey(String totalKey);

	@Accessor(VALUE_DISPLAY)
	public void setValueDisplayKey(@Nullable String rendererHandlerKey);

	@Accessor(JQL)
	public void setJql(@Nullable String jql);

	@Accessor(OPTIONS)
	public void setOptionsJson(@Nullable String json);

}
