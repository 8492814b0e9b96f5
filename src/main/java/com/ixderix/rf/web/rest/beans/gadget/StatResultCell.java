/*
 * Builds the JSON cell for one statistic result: a number with its formatted text and, for
 * proportion and debug formats, extra part and total numbers with their own texts. The static of
 * overloads pick the cell's shape from the format. A proportion format expects a Percentage and
 * fills part and total from it. A debug format expects an Average and adds its total. Every other
 * format fills only value and text. Number fields go through rounding serializers for both Jackson
 * versions, and null fields are left out of the JSON.
 */
package com.ixderix.rf.web.rest.beans.gadget;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ixderix.rf.stats.vals.StatValFormat;
import com.ixderix.rf.stats.vals.StatisticValue;
import com.ixderix.rf.stats.vals.ValueFormatter;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.data.Average;
import com.ixderix.rf.util.data.Percentage;
import com.ixderix.rf.util.data.Ratio;
import com.ixderix.rf.util.json.CodehausRoundedNumberSerializer;
import com.ixderix.rf.util.json.RoundedNumberSerializer;
import com.ixderix.rf.util.rest.RequestCtx;

import org.codehaus.jackson.annotate.JsonProperty;
import org.eclipse.jdt.annotation.Nullable;

public final class StatResultCell extends ReflectionToString {

    /**
     * Headline number of the cell. It is null when there is no value, when a proportion's ratio is
     * Ratio.NOT_AVAILABLE, or when a percent-format value is negative.
     */
    @JsonProperty("value") @com.fasterxml.jackson.annotation.JsonProperty("value")
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL, using = RoundedNumberSerializer.class)
    @org.codehaus.jackson.map.annotate.JsonSerialize(include = org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion.NON_NULL, using = CodehausRoundedNumberSerializer.class)
    public final @Nullable Number value;

    /**
     * Total side of a proportion, or the total of a debug Average. Null for plain cells.
     */
    @JsonProperty("totalValue") @com.fasterxml.jackson.annotation.JsonProperty("totalValue")
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL, using = RoundedNumberSerializer.class)
    @org.codehaus.jackson.map.annotate.JsonSerialize(include = org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion.NON_NULL, using = CodehausRoundedNumberSerializer.class)
    public final @Nullable Number totalValue;

    /**
     * Partial side of a proportion. The debug path never sets it.
     */
    @JsonProperty("partValue") @com.fasterxml.jackson.annotation.JsonProperty("partValue")
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL, using = RoundedNumberSerializer.class)
    @org.codehaus.jackson.map.annotate.JsonSerialize(include = org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion.NON_NULL, using = CodehausRoundedNumberSerializer.class)
    public final @Nullable Number partValue;

    /**
     * Formatted headline text. Null when the value is null or the proportion ratio is not
     * available.
     */
    @JsonProperty("text") @com.fasterxml.jackson.annotation.JsonProperty("text")
    @org.codehaus.jackson.map.annotate.JsonSerialize(include = org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion.NON_NULL) @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public final @Nullable String text;

    @JsonProperty("totalText") @com.fasterxml.jackson.annotation.JsonProperty("totalText")
    @org.codehaus.jackson.map.annotate.JsonSerialize(include = org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion.NON_NULL) @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public final @Nullable String totalText;

    @JsonProperty("partText") @com.fasterxml.jackson.annotation.JsonProperty("partText")
    @org.codehaus.jackson.map.annotate.JsonSerialize(include = org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion.NON_NULL) @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public final @Nullable String partText;

    /**
     * Plain-cell constructor: the part and total fields are always null.
     */
    private StatResultCell(@Nullable Number value, @Nullable String text) {
        this.value = value;
        this.text = text;
        this.totalValue = null;
        this.partValue = null;
        this.totalText = null;
        this.partText = null;
    }

    /**
     * Full constructor, used only by the proportion and debug branches of of.
     */
    private StatResultCell(@Nullable Number value, @Nullable String text, @Nullable Number partValue,
            Number totalValue, @Nullable String partText, @Nullable String totalText) {
        this.value = value;
        this.text = text;
        this.partValue = partValue;
        this.totalValue = totalValue;
        this.partText = partText;
        this.totalText = totalText;
    }

    /**
     * @return the value
     */
    public @Nullable Number getValue() {
        return value;
    }

    /**
     * @return the text
     */
    public @Nullable String getText() {
        return text;
    }

    /**
     * @return the partValue
     */
    public @Nullable Number getPartValue() {
        return partValue;
    }

    /**
     * @return the formatted part
     */
    public @Nullable String getPartText() {
        return partText;
    }

    /**
     * @return the totalValue
     */
    public @Nullable Number getTotalValue() {
        return totalValue;
    }

    /**
     * @return the total text
     */
    public @Nullable String getTotalText() {
        return totalText;
    }

    /**
     * Formats with the statistic's own format.
     */
    public static StatResultCell of(@Nullable Number value, StatisticValue cell, RequestCtx ctx) {
        return StatResultCell.of(value, cell.getFormat(), ctx);
    }

    public static StatResultCell of(@Nullable Number value, StatValFormat format, RequestCtx ctx) {
        // A null value returns an empty cell before the format is looked at, so no formatter in
        // this overload ever receives null.
        if (null == value) {
            return new StatResultCell(value, null);
        }

        if (format instanceof StatValFormat.StatValProportionFormat) {
            // The assertion message shows the value, its class and the format. With assertions
            // off, a non-Percentage value fails at the cast below with a ClassCastException
            // instead.
            assert value instanceof Percentage : value + " @ " + value.getClass() + " ! " + format;

            StatValFormat.StatValProportionFormat proportionFormat = (StatValFormat.StatValProportionFormat) format;
            Percentage percentage = (Percentage) value;

            @Nullable
            Number partial = percentage.getPartialValue(), full = percentage.getTotalValue();

            // Part and total are formatted even when the ratio is unavailable, so the cell can
            // show part and total texts while its headline stays empty.
            String partFormat = proportionFormat.partFormatter().formatValue(partial, ctx),
                    totalFormat = proportionFormat.totalFormatter().formatValue(full, ctx);

            @Nullable
            Number valueRatio = percentage.getRatio();
            // Reference comparison with the Ratio.NOT_AVAILABLE constant. When it matches, the
            // text here and the number below are both dropped.
            String valueText = (valueRatio != Ratio.NOT_AVAILABLE)
                    ? format.valueFormatter().formatValue(value, ctx) : null;

            @Nullable
            Number valueNumber = (valueRatio == Ratio.NOT_AVAILABLE) ? null : value;

            // negative percentages are not shown
            if ((format instanceof StatValFormat.StatValPercentFormat) && (null != valueNumber)
                    && (valueNumber.doubleValue() < 0.0)) {
                // Only the number is cleared; valueText stays as formatted. For example, a percent
                // value of -5 keeps its text but loses its value.
                valueNumber = null;
            }

            return new StatResultCell(valueNumber, valueText, partial, full, partFormat, totalFormat);

        }

        // Formatted once here and shared by the debug and plain branches below.
        String valueText = format.valueFormatter().formatValue(value, ctx);

        if ((format instanceof StatValFormat.StatValDebugFormat)) {

            // Debug formats are expected to carry an Average. As above, the assertion only runs
            // when assertions are enabled, and the cast enforces the type otherwise.
            assert value instanceof Average : value + " @ " + value.getClass() + " ! " + format;

            StatValFormat.StatValDebugFormat debugFormat = (StatValFormat.StatValDebugFormat) format;

            Average aggregate = (Average) value;

            Number totalNumber = aggregate.getTotalValue();

            // If the Average has no total, the cell falls through to the plain two-field shape.
            if (null != totalNumber) {
                String partFormat = null;
                String totalFormat = debugFormat.totalFormatter().formatValue(totalNumber, ctx);
                // The Average itself is stored as the value, and the part text stays null.
                return new StatResultCell(aggregate, valueText, null, totalNumber, partFormat, totalFormat);
            }
        }

        return new StatResultCell(value, valueText);
    }

    /**
     * Unlike the other overloads, this one does not short-circuit a null value: null is handed
     * straight to the formatter.
     */
    public static StatResultCell of(@Nullable Number value, ValueFormatter formatter, RequestCtx ctx) {
        String valueText = formatter.formatValue(value, ctx);
        return new StatResultCell(value, valueText);

    }

}
