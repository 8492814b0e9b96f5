package com.ixderix.rf.config.store.ao.entities;

import net.java.ao.Accessor;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The preload list leaves out the JQL and custom value columns, so those are not among the eagerly
 * loaded columns.
 */
@Table("QRFTSE0")
@Preload({TimeSeriesEntity.ID, TimeSeriesEntity.SEQ, TimeSeriesEntity.LABEL, TimeSeriesEntity.COLOR, TimeSeriesEntity.SERIES_KEY, TimeSeriesEntity.VALUE_KEY, TimeSeriesEntity.OPTIONS})
public interface TimeSeriesEntity extends SequencedEntity {
	static String RICH_FILTER_ID = "RICH_FILTER_ID";
	static String ID = "ID";
	static String SEQ = "SEQ";
	static String LABEL = "LABEL";
	static String COLOR = "COLOR";
	// The constant names differ from their column names: SERIES_KEY maps to column SERIES and
	// VALUE_KEY to VALUE.
	static String SERIES_KEY = "SERIES";
	static String VALUE_KEY = "VALUE";
	// CUSTOM_VAL_ACCESSOR is the accessor name used for the custom value entity reference below.
	static String CUSTOM_VAL_ACCESSOR = "CV_";
	static String CUSTOM_VAL_ID = "CV_ID";
	static String JQL = "JQL";
	static String OPTIONS = "OPTIONS";

	// The default 2147483647 is Integer.MAX_VALUE, used for rows saved without an explicit
	// sequence.
	@Override
	@NotNull
	@Default("2147483647")
	@Accessor(SEQ)
	Integer getSequence();

	@Accessor(LABEL)
	@NotNull
	String getLabel();
	// Unlike the static filter entity, color is declared @NotNull here, so each time series row
	// needs one.
	@Accessor(COLOR)
	@NotNull
	String getColor();
	@Accessor(SERIES_KEY)
	@NotNull
	String getSeriesKey();
	@Accessor(VALUE_KEY)
	@NotNull
	String getValueKey();
	/** Optional custom value */
	@Accessor(CUSTOM_VAL_ACCESSOR)
	@Nullable
	CustomValueEntity getCustomValue();

	@Accessor(JQL)
	@Nullable
	@StringLength(StringLength.UNLIMITED)
	String getJql();

	// Unbounded text column that may be null.
	@Accessor(OPTIONS)
	@StringLength(StringLength.UNLIMITED)
	@Nullable
	String getOptionsJson();

	RichFilterEntity getRichFilter();

	@Override
	@Accessor(SEQ)
	void setSequence(int seq);

	@Accessor(LABEL)
	void setLabel(String label);
	@Accessor(COLOR)
	void setColor(String color);
	@Accessor(SERIES_KEY)
	void setSeriesKey(String seriesKey);
	@Accessor(VALUE_KEY)
	void setValueKey(String valueKey);

	// Pass null to clear the reference, since the parameter is @Nullable.
	@Accessor(CUSTOM_VAL_ACCESSOR)
	void setCustomValue(@Nullable CustomValueEntity eventMatch);

	@Accessor(JQL)
	void setJql(@Nullable String jql);
	@Accessor(OPTIONS)
	void setOptionsJson(@Nullable String options);
}
