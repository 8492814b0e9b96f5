/*
 * Persists one ratio entry of a rich filter: a label, a color, display and decimal formats, and a
 * numerator and a denominator, each given as a base value with optional JQL. Rows belong to a rich
 * filter through getRichFilter and are ordered by the SEQ column declared by SequencedEntity.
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
 * Entity class for Rich Filter custom ratio data.
 *
 * A ratio value is the division of two JQL queries.
 * @see CustomValueEntity
 */
@Preload({CustomRatioEntity.ID,CustomRatioEntity.SEQ,CustomRatioEntity.LABEL,CustomRatioEntity.COLOR,CustomRatioEntity.DISPLAY_FORMAT})
@Table("QRFCRE0")
public interface CustomRatioEntity extends SequencedEntity {

	// Names the foreign-key column that ActiveObjects derives from getRichFilter.
	static public final String RICH_FILTER_ID = "RICH_FILTER_ID";
	static public final String ID = "ID";
	static public final String SEQ = "SEQ";
	static public final String LABEL = "LABEL";
	static public final String COLOR = "COLOR";

	static public final String NUMERATOR_BASE_VALUE = "NUMERATOR_BASE";
	// The numerator JQL is stored in the column named JQL, not NUMERATOR_JQL.
	static public final String NUMERATOR_JQL = "JQL";
	static public final String DENOM_BASE_VALUE = "DENOM_BASE";
	static public final String DENOM_JQL = "DENOM_JQL";
	static public final String DISPLAY_FORMAT = "DISPLAY_FORMAT";
	static public final String DECIMAL_FORMAT = "DECIMAL_FORMAT";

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

	// Both base values are required, while the JQL beside each one is optional.
	@Accessor(NUMERATOR_BASE_VALUE)
	@NotNull
	public String getNumeratorBaseValue();

	@Accessor(DENOM_BASE_VALUE)
	@NotNull
	public String getDenomBaseValue();

	// Reads the DISPLAY_FORMAT column, which setDisplayFormatKey writes; it is null when no
	// display format is set.
	@Accessor(DISPLAY_FORMAT)
	@Nullable
	public String getValueDisplayKey();

	// Both JQL columns have unlimited length and are left out of @Preload, so ActiveObjects
	// fetches them only when they are read.
	@Accessor(NUMERATOR_JQL)
	@StringLength(StringLength.UNLIMITED)
	@Nullable
	public String getNumeratorJql();

	@Accessor(DENOM_JQL)
	@StringLength(StringLength.UNLIMITED)
	@Nullable
	public String getDenomJql();

	@Accessor(DECIMAL_FORMAT)
	@Nullable
	public String getDecimalFormat();

	// Takes a primitive int, so a sequence can't be set back to null; new rows keep the default
	// Integer.MAX_VALUE, 2147483647, until this is called.
	@Override
	@Accessor(SEQ)
	public void setSequence(int seq);

	@Accessor(LABEL)
	public void setLabel(String label);

	@Accessor(COLOR)
	public void setColor(String colorHex);

	@Accessor(NUMERATOR_BASE_VALUE)
	public void setNumeratorBaseValue(String baseValue);

	@Accessor(DENOM_BASE_VALUE)
	public void setDenomBaseValue(String baseValue);

	@Accessor(DISPLAY_FORMAT)
	public void setDisplayFormatKey(@Nullable String formatKey);

	@Accessor(DECIMAL_FORMAT)
	public void setDecimalFormat(@Nullable String decimalFormat);

	@Accessor(NUMERATOR_JQL)
	public void setNumeratorJql(@Nullable String jql);

	@Accessor(DENOM_JQL)
	public void setDenomJql(@Nullable String jql);
}
