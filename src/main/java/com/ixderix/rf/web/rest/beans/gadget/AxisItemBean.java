/*
 * Builds the JSON beans that describe each item on a chart or table axis in REST responses. Each
 * bean pairs the server-side AxisItem with a type string, a label and, depending on the subclass,
 * a colour, hover text and serialized JQL clauses. Static factory methods pick a subclass per axis
 * kind (option values, smart filter clauses, time intervals, statistic values, time series, slices
 * and gauges) and resolve labels through the RequestCtx. Clause output comes in two shapes:
 * SplitClauseBean arrays from SplitClauseBean.union, and SerializedClause trees produced by
 * running a QueryToBeanVisitor over a JQL Clause for the context's user. Serialization annotations
 * are written in pairs, Jackson 1 (codehaus) and Jackson 2 (fasterxml), so property names and
 * null-omission rules match whichever library writes the bean.
 */
package com.ixderix.rf.web.rest.beans.gadget;

import com.atlassian.query.clause.Clause;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.config.filters.quick.SmartFilterClause;
import com.ixderix.rf.config.filters.quick.SmartFilterClauseDef;
import com.ixderix.rf.config.filters.quick.SmartFilterDef;
import com.ixderix.rf.config.filters.series.TimeSeries;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.query.SeriesFilterClause;
import com.ixderix.rf.stats.axis.GaugeStatAxis;
import com.ixderix.rf.stats.axis.IssueTermsStatAxis;
import com.ixderix.rf.stats.axis.OptionsStatAxis;
import com.ixderix.rf.stats.axis.WorklogTermsStatAxis;
import com.ixderix.rf.stats.axis.item.AxisItem;
import com.ixderix.rf.stats.axis.item.IrrelevantItem;
import com.ixderix.rf.stats.axis.item.SmartClauseItem;
import com.ixderix.rf.stats.axis.item.ValueItem;
import com.ixderix.rf.stats.date.ChartDisplayType;
import com.ixderix.rf.stats.date.DateMapperKey;
import com.ixderix.rf.stats.date.TimeIntervals;
import com.ixderix.rf.stats.gauge.GlobalGaugeType;
import com.ixderix.rf.stats.gauge.RatioGaugeType;
import com.ixderix.rf.stats.gauge.SlaSuccessGaugeType;
import com.ixderix.rf.stats.mapper.format.OptionFormatter;
import com.ixderix.rf.stats.series.SeriesValue;
import com.ixderix.rf.stats.series.SeriesValueKey;
import com.ixderix.rf.stats.split.Slice;
import com.ixderix.rf.stats.split.SplitTypeSmartFilterStatAxis;
import com.ixderix.rf.stats.vals.StatValKey;
import com.ixderix.rf.stats.vals.StatisticValue;
import com.ixderix.rf.stats.vals.sla.SlaSuccessCountStatVal;
import com.ixderix.rf.stats.vals.sla.SlaSuccessPercentStatVal;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.jql.QueryToBeanVisitor;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.beans.gadget.SerializedQueryBean.SerializedClause;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Base bean for one axis item. The constructor is private, so instances come only from the static
 * factories and the nested subclasses below. The "type" string is how the client tells ordinary
 * values apart from special items such as "total", "other", "none" or "irrelevant".
 */
public class AxisItemBean<T> extends ReflectionToString {

    // msgs
    private static final Msg INITIAL_TEXT = Msg.of("com.ixderix.qrf.axis.label.initial.text");
    private static final Msg TOTAL_TEXT = Msg.of("com.ixderix.qrf.axis.label.total.text");
    private static final Msg OTHER_TEXT = Msg.of("com.ixderix.qrf.axis.label.other.text");
    private static final Msg GAUGE_TEXT = Msg.of("com.ixderix.qrf.axis.label.gauge.text");
    private static final Msg NO_WORKLOGS_TEXT = Msg.of("com.ixderix.qrf.axis.label.no-worklogs.text");
    private static final Msg NO_WORKLOGS_HOVER = Msg.of("com.ixderix.qrf.axis.label.no-worklogs.hover");
    private static final Msg FIELD_IRRELEVANT_TEXT = Msg.of("com.ixderix.qrf.axis.label.irrelevant.field.text");
    private static final Msg FIELD_IRRELEVANT_HOVER = Msg.of("com.ixderix.qrf.axis.label.irrelevant.field.hover");
    private static final Msg WORKLOGS_IRRELEVANT_TEXT = Msg.of("com.ixderix.qrf.axis.label.irrelevant.worklogs.text");
    private static final Msg WORKLOGS_IRRELEVANT_HOVER = Msg.of("com.ixderix.qrf.axis.label.irrelevant.worklogs.hover");
    private static final Msg NONE_TEXT = Msg.of("com.ixderix.qrf.axis.label.none-clause.text");
    private static final Msg NONE_HOVER = Msg.of("com.ixderix.qrf.axis.label.none-clause.hover");
    private static final Msg EMPTY_JQL_HOVER = Msg.of("com.ixderix.qrf.axis.split.smart-clause.empty-jql.hover");
    private static final Msg SLICE_PERCENTAGE_TEXT = Msg.of("com.ixderix.qrf.axis.label.slice-percentage.text");

    /**
     * Keeps millisecond precision, and the X offset pattern prints "Z" for a zero offset.
     * TimeAxisItemBean converts every date to UTC before formatting, so serialized dates always
     * end in "Z".
     */
    private static final DateTimeFormatter isoDataFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX");
    /**
     * Lower-cased text of the irrelevant singleton. slice() compares it with a lower-cased slice
     * label to detect irrelevant slices by label alone.
     */
    private static final String IRRELEVANT = IrrelevantItem.SINGLETON.toString().toLowerCase();

    @JsonProperty("type")
    @com.fasterxml.jackson.annotation.JsonProperty("type")
    public final String type;

    @JsonProperty("labelText")
    @com.fasterxml.jackson.annotation.JsonProperty("labelText")
    public final String labelText;

    /**
     * The only non-final field of the base bean. It is left out of the JSON when null, so items
     * without a colour send no cssColor property.
     */
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    @JsonProperty("cssColor")
    @com.fasterxml.jackson.annotation.JsonProperty("cssColor")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public @Nullable String cssColor;

    /**
     * Hidden from both Jackson versions; the wrapped AxisItem is only for server-side code that
     * needs to match beans back to axis items.
     */
    @JsonIgnore
    @com.fasterxml.jackson.annotation.JsonIgnore
    public final AxisItem<T> axisItem;

    private AxisItemBean(final AxisItem<T> axisItem, final String type,
                         final String labelText,
                         final @Nullable String cssColor) {
        this.axisItem = axisItem;
        this.type = type;
        this.labelText = labelText;
        this.cssColor = cssColor;
    }

    public String getType() {
        return this.type;
    }

    public String getLabelText() {
        return this.labelText;
    }

    public @Nullable String getCssColor() {
        return this.cssColor;
    }

    public final AxisItem<T> getAxisItem() {
        return this.axisItem;
    }

    /**
     * Bean for fixed, non-value items (total, other, irrelevant, no-worklogs, none, initial).
     * hoverText and splitClauses are omitted from the JSON when null.
     */
    public static final class SpecialAxisItemBean<T> extends AxisItemBean<T> {

        @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
        @JsonProperty("hoverText")
        @com.fasterxml.jackson.annotation.JsonProperty("hoverText")
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public final @Nullable String hoverText;

        @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
        @JsonProperty("splitClauses")
        @com.fasterxml.jackson.annotation.JsonProperty("splitClauses")
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public final @Nullable SplitClauseBean[] splitClauses;

        private SpecialAxisItemBean(final AxisItem<T> item, final String type, final String labelText,
                                    @Nullable final String cssColor,
                                    @Nullable final String hoverText,
                                    @Nullable final SplitClauseBean[] splitClauses) {
            super(item, type, labelText, cssColor);
            this.hoverText = hoverText;
            this.splitClauses = splitClauses;
        }
    }

    /**
     * Uses the shared AxisItem.total() and passes SplitClauseBean.EMPTY for the split clauses,
     * where totalInterval() passes null and the property is then dropped.
     */
    public static <T> AxisItemBean<T> total(final RequestCtx ctx) {
        final String text = TOTAL_TEXT.get(ctx);
        return new SpecialAxisItemBean<>(AxisItem.total(), "total", text, null, null, SplitClauseBean.EMPTY);
    }

    public static <T> AxisItemBean<T> other(final RequestCtx ctx) {
        final String text = OTHER_TEXT.get(ctx);
        // The "other" bucket is the only special item here with a fixed hex colour chosen on the
        // server; total, initial and none either pass null or take a colour from the caller.
        return new SpecialAxisItemBean<>(AxisItem.other(), "other", text, "#f79232", null, SplitClauseBean.EMPTY);
    }

    /**
     * Takes the label verbatim with no message lookup, and binds it to AxisItem.emptyValue(), so
     * it carries no option value and no colour.
     */
    public static <T> AxisItemBean<T> text(final String text) {
        return new AxisItemBean<>(AxisItem.emptyValue(), "text", text, null);
    }

    /**
     * Shares AxisItem.irrelevant() and the "irrelevant" type with worklogsIrrelevant(); only the
     * message keys for label and hover differ.
     */
    private static <T> AxisItemBean<T> irrelevant(@Nullable final String color, final RequestCtx ctx) {
        final String text = FIELD_IRRELEVANT_TEXT.get(ctx);
        final String hover = FIELD_IRRELEVANT_HOVER.get(ctx);
        return new SpecialAxisItemBean<>(AxisItem.irrelevant(), "irrelevant", text, color, hover, null);
    }

    /**
     * Only reached from option() for worklog term axes; it has no colour and no split clauses.
     */
    private static <T> AxisItemBean<T> noWorklogs(final RequestCtx ctx) {
        final String text = NO_WORKLOGS_TEXT.get(ctx);
        final String hover = NO_WORKLOGS_HOVER.get(ctx);
        return new SpecialAxisItemBean<>(AxisItem.noWorklogs(), "no-worklogs", text, null, hover, null);
    }

    /**
     * Same item and type as irrelevant(), but with worklog-specific label and hover messages, so
     * the client cannot tell the two apart by type.
     */
    private static <T> AxisItemBean<T> worklogsIrrelevant(@Nullable final String color, final RequestCtx ctx) {
        final String text = WORKLOGS_IRRELEVANT_TEXT.get(ctx);
        final String hover = WORKLOGS_IRRELEVANT_HOVER.get(ctx);
        return new SpecialAxisItemBean<>(AxisItem.irrelevant(), "irrelevant", text, color, hover, null);
    }

    /**
     * Bean for one value of an options axis. labelHtml is sent only when the axis formatter
     * produces HTML, and clauses hold the value's filter as a serialized clause tree for the
     * client.
     */
    public static final class OptionsAxisItemBean<T> extends AxisItemBean<T> {

        @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
        @JsonProperty("labelHtml")
        @com.fasterxml.jackson.annotation.JsonProperty("labelHtml")
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public final @Nullable String labelHtml;

        @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
        @JsonProperty("splitClauses")
        @com.fasterxml.jackson.annotation.JsonProperty("splitClauses")
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public final @Nullable SplitClauseBean[] splitClauses;

        /*
         * Serialized clauses for this option.
         */
        @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
        @JsonProperty("clauses")
        @com.fasterxml.jackson.annotation.JsonProperty("clauses")
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public final SerializedClause clauses;

        private OptionsAxisItemBean(final AxisItem<T> item,
                                    final String labelText,
                                    @Nullable final String labelHtml,
                                    @Nullable final String cssColor,
                                    final boolean isNone,
                                    @Nullable final SplitClauseBean[] splitClauses, @Nullable final SerializedClause clause) {
            // A null option value (the empty bucket) is typed "none"; any other value is
            // "field-value".
            super(item, isNone ? "none" : "field-value", labelText, cssColor);
            // At least one label form must exist; the assertion message is this bean's reflective
            // toString.
            assert null != labelHtml || null != labelText : this;
            this.labelHtml = labelHtml;
            this.splitClauses = splitClauses;
            this.clauses = clause;
        }
    }

    /**
     * Builds the bean for an options-axis item. The order of checks matters: the special
     * singletons noWorklogs, irrelevant and total are matched by identity first, and only after
     * them is a ValueItem unpacked. For a ValueItem holding value v, the colour comes from the
     * axis colour provider, split clauses and the serialized clause come from optSplitClauses(v)
     * and optClauses(v), and the labels come from the axis formatter.
     */
    public static <T> AxisItemBean<T> option(final OptionsStatAxis<T> optionsAxis,
                                             final AxisItem<T> item,
                                             final JqlHelper jql,
                                             final RequestCtx ctx) {
        // A no-worklogs item is only expected on worklog term axes; with assertions disabled, any
        // axis still gets the no-worklogs bean.
        if (item == AxisItem.noWorklogs()) {
            assert optionsAxis instanceof WorklogTermsStatAxis : optionsAxis;
            return AxisItemBean.noWorklogs(ctx);
        } else if (item == AxisItem.<T>irrelevant()) {
            if (optionsAxis instanceof WorklogTermsStatAxis) {
                return AxisItemBean.worklogsIrrelevant("#B3BAC5", ctx);
            } else if (optionsAxis instanceof IssueTermsStatAxis) {
                return AxisItemBean.irrelevant("#B3BAC5", ctx);
            }
            throw new AssertionError(optionsAxis);
        } else if (item == AxisItem.<T>total()) {
            return total(ctx);
        }
        @Nullable
        final T value;
        @Nullable
        final String cssColor;
        // The empty bucket has no value, so the colour provider is skipped and the fixed grey is
        // used instead.
        if (item == AxisItem.emptyValue()) {
            value = null;
            cssColor = "#6B778C"; // GRAY
        } else if (item instanceof ValueItem) {
            final ValueItem<T> valueItem = (ValueItem<T>) item;
            value = valueItem.getValue();
            // The colour provider is asked even when the ValueItem holds null, so isNone below can
            // be true for a ValueItem as well as for emptyValue.
            cssColor = optionsAxis.getColorProvider().getCssColor(value);
        } else {
            throw new AssertionError(item);
        }
        final boolean isNone = null == value;
        // Stays null, and is then left out of the JSON, when the axis offers no split clauses for
        // this value.
        final @Nullable
        SplitClauseBean[] splitClauses = optionsAxis.optSplitClauses(value)
                .map(union -> SplitClauseBean.union(union,jql, ctx.user))
                                                    .orElse(null);
        // The Boolean paired with the clause marks whether it must be read as a worklog clause. It
        // defaults to false when the axis has no clause, and in that case no visitor runs anyway.
        final Optional<Pair<Clause, Boolean>> clauseAndType = optionsAxis.optClauses(value);
        final Optional<Clause> clause = clauseAndType.map(Pair::getKey);
        final Boolean isWorklog = clauseAndType.map(Pair::getValue).orElse(false);

        final OptionFormatter<T> formatter = optionsAxis.getOptionsFormatter();
        final String labelText = formatter.toText(value, ctx);
        // toHtml is called only for HTML formatters; otherwise labelHtml stays null and only
        // labelText is serialized.
        final String labelHtml = formatter.isHtmlFormatter() ? formatter.toHtml(value, ctx) : null;
        // The worklog flag is passed to the visitor constructor here, whereas the other factories
        // use the plain jqlVisitor factory.
        final SerializedClause serializedClause =
                clause.map(c -> c.accept(new QueryToBeanVisitor(jql, ctx.user, isWorklog))).orElse(null);
        return new OptionsAxisItemBean<>(item, labelText, labelHtml, cssColor, isNone, splitClauses, serializedClause);
    }

    /**
     * Bean for one clause of a smart filter axis. hoverText is always serialized because
     * smartClause() always fills it, either with the clause's sanitized JQL or with a fallback
     * message.
     */
    public static final class SmartAxisItemBean extends AxisItemBean<SmartFilterClause> {

        @JsonProperty("hoverText")
        @com.fasterxml.jackson.annotation.JsonProperty("hoverText")
        public final String hoverText;

        @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
        @JsonProperty("clauses")
        @com.fasterxml.jackson.annotation.JsonProperty("clauses")
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public final SerializedClause clause;

        private SmartAxisItemBean(final AxisItem<SmartFilterClause> axisItem,
                                  final String labelText, final String hoverText,
                                  @Nullable final String cssColor, @Nullable final SerializedClause clause) {
            super(axisItem, "smart-clause", labelText, cssColor);
            this.hoverText = hoverText;
            this.clause = clause;
        }
    }

    /**
     * Builds a smart clause bean. The label comes from the clause definition, the hover text from
     * the sanitized JQL seen by the request user, and the serialized clause from the filter
     * clause's input, if any.
     */
    private static SmartAxisItemBean smartClause(final SmartClauseItem item,
                                                 final SmartFilterDef.TagTypes smartFilterTags,
                                                 final JqlHelper jql,
                                                 final RequestCtx ctx) {
        final SmartFilterClauseDef smartClause = item.getSmartClause();
        final String labelText = smartClause.getLabel();
        // When the clause has no JQL, or sanitizing yields none for this user, the hover shows the
        // empty-JQL message instead of a blank string.
        final String jqlString = jql.optSanitizedClauseJql(item.getSmartClause().optJqlClause(), ctx.user)
                .orElseGet(() -> EMPTY_JQL_HOVER.get(ctx));
        // The clause colour is used only when the smart filter's tags enable colours; otherwise
        // cssColor is null and omitted from the JSON.
        final @Nullable String cssColor =
                Optional.ofNullable(smartFilterTags.hasColors() ? smartClause.getCssColor() : null).orElse(null);
        // A null filter clause input gives a null clauses property, which NON_NULL then drops from
        // the output.
        final SerializedClause clause = Optional.ofNullable(item.getFilterClause().getInput())
                                                .map(c -> c.accept(QueryToBeanVisitor.jqlVisitor(jql,ctx.user)))
                                                .orElse(null);
        assert null != labelText : smartClause;
        return new SmartAxisItemBean(item, labelText, jqlString, cssColor, clause);
    }

    /**
     * Bean for items that match no smart clause. It uses the "none" type shared with empty option
     * values and slices, so the client treats all three alike.
     */
    private static AxisItemBean<SmartFilterClause> noneClause(final RequestCtx ctx,
                                                              @Nullable final String cssColor) {
        final String text = NONE_TEXT.get(ctx);
        final String hover = NONE_HOVER.get(ctx);
        return new SpecialAxisItemBean<>(AxisItem.noSmartClause(), "none", text, cssColor, hover, null);
    }

    /**
     * noSmartClause is matched by identity, while total is matched with equals(); anything else
     * must be a SmartClauseItem. With assertions off, any other item fails on the cast with a
     * ClassCastException.
     */
    public static AxisItemBean<SmartFilterClause> smart(final AxisItem<SmartFilterClause> item,
                                                        final SmartFilterDef.TagTypes smartFilterTags,
                                                        final JqlHelper jql,
                                                        final RequestCtx ctx) {
        if (item == AxisItem.<SmartFilterClause>noSmartClause()) {
            return noneClause(ctx, "#6B778C");
        } else if (item.equals(AxisItem.total())) {
            return AxisItemBean.total(ctx);
        }
        assert item instanceof SmartClauseItem : item;
        return smartClause((SmartClauseItem) item, smartFilterTags, jql, ctx);
    }

    /**
     * Bean for one time interval, keyed by the interval's integer index. It carries a long label
     * (labelText), a short label and the interval's boundary date as a UTC string.
     */
    public static final class TimeAxisItemBean extends AxisItemBean<Integer> {

        @JsonProperty("shortLabel")
        @com.fasterxml.jackson.annotation.JsonProperty("shortLabel")
        public final String shortLabel;

        @JsonProperty("date")
        @com.fasterxml.jackson.annotation.JsonProperty("date")
        public final String date;

        @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
        @JsonProperty("present")
        @com.fasterxml.jackson.annotation.JsonProperty("present")
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public final @Nullable Boolean present;

        protected TimeAxisItemBean(final AxisItem<Integer> axisItem,
                                   final String longLabel,
                                   final String shortLabel,
                                   final ZonedDateTime date,
                                   final boolean present) {
            // Interval beans never carry a colour; the base cssColor is always null here.
            super(axisItem, "interval", longLabel, null);
            this.shortLabel = shortLabel;
            // The boundary is converted to UTC before formatting, so the same instant gives the
            // same string whatever the zone of the TimeIntervals.
            this.date = date.withZoneSameInstant(ZoneOffset.UTC.normalized()).format(isoDataFormat);
            // false is stored as null so that NON_NULL drops "present" for every interval except
            // the current one; isNow() maps null back to false.
            this.present = present ? Boolean.TRUE : null;
        }

        /**
         * Hidden as a getter, but the annotated shortLabel field is still serialized, so the
         * property appears once in the JSON.
         */
        @JsonIgnore
        @com.fasterxml.jackson.annotation.JsonIgnore
        public String getShortLabel() {
            return this.shortLabel;
        }

        @JsonIgnore
        @com.fasterxml.jackson.annotation.JsonIgnore
        public boolean isNow() {
            return Boolean.TRUE.equals(this.present);
        }
    }

    /**
     * index selects both the labels and the boundary, so it must lie within
     * getDateTimeBoundaries(); an index outside that array throws ArrayIndexOutOfBoundsException.
     */
    public static TimeAxisItemBean interval(final int index,
                                            final TimeIntervals intervals,
                                            final RequestCtx ctx) {
        final String longLabel = intervals.getLongLabel(index, ctx.i18n);
        final String shortLabel = intervals.getShortLabel(index, ctx.i18n);
        final boolean present = intervals.isPresentIndex(index);
        return new TimeAxisItemBean(AxisItem.optionValue(index), longLabel, shortLabel,
                intervals.getDateTimeBoundaries()[index],
                present);
    }

    /**
     * Uses option value -1, which lies outside the 0-based indexes that interval() passes, so the
     * initial bucket cannot collide with a real interval.
     */
    public static AxisItemBean<Integer> initialInterval(final RequestCtx ctx) {
        AxisItemBean<Integer> itemBean = new SpecialAxisItemBean<>(AxisItem.optionValue(-1), "initial",
                INITIAL_TEXT.get(ctx), null, null, null);
        return itemBean;
    }

    /**
     * Differs from total() in its Integer item type and in passing null split clauses, so no
     * splitClauses property is written.
     */
    public static AxisItemBean<Integer> totalInterval(final RequestCtx ctx) {
        AxisItemBean<Integer> itemBean =
                new SpecialAxisItemBean<>(AxisItem.total(), "total", TOTAL_TEXT.get(ctx), null, null, null);
        return itemBean;
    }

    /**
     * Base for beans that report a statistic key plus optional negative-value details. The private
     * constructor limits subclasses to those nested in this file.
     */
    public static abstract class NegativeValuesAxisItemBean<T> extends AxisItemBean<T> {

        @JsonProperty("statValKey")
        @com.fasterxml.jackson.annotation.JsonProperty("statValKey")
        public final StatValKey statValKey;

        @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
        @JsonProperty("negativeValues")
        @com.fasterxml.jackson.annotation.JsonProperty("negativeValues")
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public final @Nullable NegativeValuesBean negativeValues;

        private NegativeValuesAxisItemBean(final AxisItem<T> item, final String type, final String labelText,
                                           @Nullable final String cssColor, final StatValKey statValKey,
                                           @Nullable final NegativeValuesBean negativeValues) {
            super(item, type, labelText, cssColor);
            this.statValKey = statValKey;
            this.negativeValues = negativeValues;
        }
    }

    /**
     * Bean for one statistic value column. The constructor path never sets a colour, so cssColor
     * is always null.
     */
    public static final class StatValAxisItemBean extends NegativeValuesAxisItemBean<StatisticValue> {

        private StatValAxisItemBean(final AxisItem<StatisticValue> item, final String type, final String labelText,
                                    final StatValKey statValKey,
                                    @Nullable final NegativeValuesBean negativeValues) {
            super(item, type, labelText, null, statValKey, negativeValues);
        }

        /**
         * Note the argument order: statValKey comes before labelText here and after it in the
         * constructor above. This overload fixes the type to "stat-val".
         */
        private StatValAxisItemBean(final AxisItem<StatisticValue> item,
                                    final StatValKey statValKey, final String labelText,
                                    @Nullable final NegativeValuesBean negativeValues) {
            this(item, "stat-val", labelText, statValKey, negativeValues);
        }
    }

    /**
     * Label from the statistic's localized name; the key from the same statistic.
     */
    public static StatValAxisItemBean statVal(final StatisticValue statVal,
                                              @Nullable final NegativeValuesBean negativeValues,
                                              final RequestCtx ctx) {
        final String labelText = statVal.getName().get(ctx);
        return new StatValAxisItemBean(AxisItem.optionValue(statVal), statVal.getKey(), labelText, negativeValues);
    }

    /**
     * Unpacks an already built StatValBean, so its negative-values details are reused rather than
     * recomputed.
     */
    public static StatValAxisItemBean statVal(final StatValBean statValBean, final RequestCtx ctx) {
        return statVal(statValBean.statVal, statValBean.negativeValues, ctx);
    }

    /**
     * Builds the negative-values details from a raw count before delegating; a zero count is
     * passed to NegativeValuesBean.of like any other.
     */
    public static StatValAxisItemBean statVal(final StatisticValue statVal, final int negativeCount,
                                              final JqlHelper jql,
                                              final RequestCtx ctx) {
        final NegativeValuesBean negativeValues = NegativeValuesBean.of(negativeCount, statVal, jql, ctx);
        return AxisItemBean.statVal(statVal, negativeValues, ctx);
    }

    /**
     * shortLabel picks the bare percent sign over the longer slice-percentage text. No
     * negative-value details are attached to percentage columns.
     */
    private static StatValAxisItemBean statValPercent(final String type, final StatisticValue statVal,
                                                      final boolean shortLabel, final RequestCtx ctx) {
        final String labelText = (shortLabel ? Msg.PERCENT_CHAR : SLICE_PERCENTAGE_TEXT).get(ctx);
        return new StatValAxisItemBean(AxisItem.optionValue(statVal), type, labelText, statVal.getKey(), null);
    }

    public static StatValAxisItemBean statValPercentOfTotal(final StatisticValue item,
                                                            final boolean shortLabel, final RequestCtx ctx) {
        return statValPercent("stat-val-percent-of-total", item, shortLabel, ctx);
    }

    public static StatValAxisItemBean statValPercentOfSum(final StatisticValue item,
                                                          final boolean shortLabel, final RequestCtx ctx) {
        return statValPercent("stat-val-percent-of-sum", item, shortLabel, ctx);
    }

    /**
     * The label is the statistic's own name, unlike the percentage columns above, which use
     * generic percent labels.
     */
    public static StatValAxisItemBean statValPercentRatio(final StatisticValue item, final RequestCtx ctx) {
        return new StatValAxisItemBean(AxisItem.optionValue(item), "ratio-percent", item.getName().get(ctx),
                item.getKey(), null);
    }

    /**
     * Wraps the SLA success percent value but reports the key and field name of its success-count
     * statistic, so the client sees the count's key on a "stat-val" bean.
     */
    public static StatValAxisItemBean slaStatVal(final SlaSuccessPercentStatVal item, final RequestCtx ctx) {
        final SlaSuccessCountStatVal countStatVal = item.getSlaSuccessCountStatVal();
        final String labelText = countStatVal.getFieldName().get(ctx);
        return new StatValAxisItemBean(AxisItem.optionValue(item), countStatVal.getKey(), labelText, null);
    }

    /**
     * Bean for one time series. It adds the series and date-mapper keys, the chart display type,
     * optional hit counts and the series filter in three forms: split clauses, sanitized JQL and a
     * serialized clause tree.
     */
    public static final class SeriesValAxisItemBean extends
            NegativeValuesAxisItemBean<TimeSeries> {

        @JsonProperty("seriesValKey")
        @com.fasterxml.jackson.annotation.JsonProperty("seriesValKey")
        public final SeriesValueKey seriesValKey;

        @JsonProperty("dateMapperKey")
        @com.fasterxml.jackson.annotation.JsonProperty("dateMapperKey")
        public final DateMapperKey dateMapperKey;

        /**
         * NON_EMPTY drops this property when the array is null and also when it is empty, unlike
         * the NON_NULL arrays elsewhere.
         */
        @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
        @JsonProperty("filterSplitClauses")
        @com.fasterxml.jackson.annotation.JsonProperty("filterSplitClauses")
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        private final @Nullable SplitClauseBean[] filterSplitClauses;

        @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
        @JsonProperty("filterJql")
        @com.fasterxml.jackson.annotation.JsonProperty("filterJql")
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public final @Nullable String filterJql;

        @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
        @JsonProperty("clauses")
        @com.fasterxml.jackson.annotation.JsonProperty("clauses")
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public final SerializedClause clauses;

        @JsonProperty("displayType")
        @com.fasterxml.jackson.annotation.JsonProperty("displayType")
        public final ChartDisplayType displayType;

        @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
        @JsonProperty("hitCounts")
        @com.fasterxml.jackson.annotation.JsonProperty("hitCounts")
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public final @Nullable HitCountsBean hitCounts;

        private SeriesValAxisItemBean(final TimeSeries series,
                                      final SeriesValueKey seriesValKey,
                                      final String labelText,
                                      final String cssColor,
                                      final DateMapperKey dateMapperKey,
                                      final StatValKey statValKey,
                                      @Nullable final SplitClauseBean[] filterSplitClauses,
                                      @Nullable final String filterJql,
                                      final ChartDisplayType displayType,
                                      @Nullable final HitCountsBean hitCounts,
                                      @Nullable final NegativeValuesBean negativeValues,
                                      @Nullable final SerializedClause clauses) {
            // The series itself becomes the option value, so each series bean refers back to its
            // TimeSeries.
            super(AxisItem.optionValue(series),
                    "series", labelText, cssColor, statValKey, negativeValues);
            this.filterSplitClauses = filterSplitClauses;
            this.filterJql = filterJql;
            this.displayType = displayType;
            this.dateMapperKey = dateMapperKey;
            this.seriesValKey = seriesValKey;
            this.hitCounts = hitCounts;
            this.clauses = clauses;
        }

        /**
         * Returns the key's string form rather than the DateMapperKey object held in the field.
         */
        public final String getDateMapperKey() {
            return this.dateMapperKey.keyString();
        }

        public @Nullable HitCountsBean getHitCounts() {
            return this.hitCounts;
        }
    }

    /**
     * Pulls keys, label, colour and filter data from the series. The same SeriesFilterClause feeds
     * three outputs: split clauses from union, filterJql from its input JQL, and clauses from its
     * input's parsed clause.
     */
    public static SeriesValAxisItemBean seriesVal(final TimeSeries series,
                                                  @Nullable final HitCountsBean hitCounts,
                                                  @Nullable final NegativeValuesBean negativeValues,
                                                  final ChartDisplayType displayType,
                                                  final JqlHelper jql,
                                                  final RequestCtx ctx) {
        final SeriesValue value = series.getSeriesValue();
        final StatisticValue statVal = series.getStatVal();
        final DateMapperKey dateMapperKey = series.getDateMapperKey();
        final String labelText = series.getDisplayName().get(ctx);
        final SeriesFilterClause seriesFilter = series.getSeriesFilter();
        final @Nullable SplitClauseBean[] splitClauses = SplitClauseBean.union(seriesFilter,jql,ctx.user);
        // filterJql is null, and thus omitted, when the filter has no input JQL clause or
        // sanitizing yields nothing for the user.
        final @Nullable String filterJql = jql.optSanitizedClauseJql(seriesFilter.optInputJqlClause(), ctx.user)
                                         .orElse(null);
        final String cssColor = series.getCssColor();
        // Null when the filter input has no parsed clause; getInput() itself is dereferenced
        // without a null check.
        final SerializedClause clauses =
                Optional.ofNullable(seriesFilter.getInput().parsedClause)
                        .map(c -> c.accept(QueryToBeanVisitor.jqlVisitor(jql,ctx.user)))
                        .orElse(null);
        return new SeriesValAxisItemBean
                (series, value.getKey(), labelText, cssColor, dateMapperKey, statVal.getKey(), splitClauses,
                        filterJql, displayType, hitCounts, negativeValues, clauses);
    }

    /**
     * Bean for one slice of a split axis. Unlike the other subclasses it has a public constructor,
     * and it adds a CSS class name next to the colour.
     */
    public static final class SliceAxisItemBean extends AxisItemBean<Slice> {

        @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
        @JsonProperty("hoverText")
        @com.fasterxml.jackson.annotation.JsonProperty("hoverText")
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public final @Nullable String hoverText;

        @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
        @JsonProperty("cssClass")
        @com.fasterxml.jackson.annotation.JsonProperty("cssClass")
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public final @Nullable String cssClass;

        @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
        @JsonProperty("splitClauses")
        @com.fasterxml.jackson.annotation.JsonProperty("splitClauses")
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public final @Nullable SplitClauseBean[] splitClauses;

        @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
        @JsonProperty("clauses")
        @com.fasterxml.jackson.annotation.JsonProperty("clauses")
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public final SerializedClause clauses;

        public SliceAxisItemBean(final Slice slice, final String labelText, final String type,
                                 @Nullable final String hoverText, final String cssColor,
                                 @Nullable final String cssClass,
                                 @Nullable final SplitClauseBean[] splitClauses,
                                 @Nullable final SerializedClause clauses) {
            super(AxisItem.optionValue(slice), type, labelText, cssColor);
            this.hoverText = hoverText;
            this.cssClass = cssClass;
            this.splitClauses = splitClauses;
            this.clauses = clauses;
        }
    }

    /**
     * Builds a slice bean and picks its type. The no-clause singleton is "none". A label equal to
     * IRRELEVANT once both are lower-cased takes the IRRELEVANT text itself as the type, and every
     * other slice is "slice". Hover text, split clauses and the serialized clause are each null
     * when the slice offers none.
     */
    public static SliceAxisItemBean slice(final Slice slice, final JqlHelper jql, final RequestCtx ctx) {
        final String labelText = slice.getLabel().get(ctx);
        final String type =
                slice.equals(SplitTypeSmartFilterStatAxis.NoClauseSlice.SINGLETON) ? "none" :
                        labelText.toLowerCase().equals(IRRELEVANT) ? IRRELEVANT : "slice";
        final String hoverText = slice.getHover(jql, ctx.user).map(msg -> msg.get(ctx)).orElse(null);
        final @Nullable SplitClauseBean[] splitClauses =
                slice.optSplitClauses().map(union -> SplitClauseBean.union(union, jql, ctx.user)).orElse(null);
        final SerializedClause clauses =
                Optional.ofNullable(slice.clauses()).map(c -> c.accept(QueryToBeanVisitor.jqlVisitor(jql,ctx.user)))
                       .orElse(null);
        return new SliceAxisItemBean(slice, labelText, type, hoverText, slice.getCssColor(), slice.getClassName(),
                splitClauses, clauses);
    }

    /**
     * Bean for a gauge column. The Boolean option value marks the gauge value itself (true)
     * against the other columns (false), and only the true bean is typed "gauge".
     */
    public static final class GaugeAxisItemBean extends AxisItemBean<Boolean> {

        @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
        @JsonProperty("clauses")
        @com.fasterxml.jackson.annotation.JsonProperty("clauses")
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public final @Nullable SerializedClause clauses;

        public GaugeAxisItemBean(final boolean isGaugeValue, final String labelText,
                                 @Nullable final SerializedClause clauses) {
            // Both the total and the percent columns use optionValue(false) and the "total" type;
            // only their labels and clauses tell them apart.
            super(AxisItem.optionValue(isGaugeValue), isGaugeValue ? "gauge" : "total", labelText, null);
            this.clauses = clauses;
        }
    }

    /**
     * Returns three beans in a fixed order: gauge value, total, percent. The value and total beans
     * serialize the gauge type's own split clauses when present, and the percent bean never has
     * clauses.
     */
    public static GaugeAxisItemBean[] forGaugeAxis(final GaugeStatAxis axis, final JqlHelper jql,
                                                   final RequestCtx ctx) {
        final GlobalGaugeType gaugeType = axis.getGaugeType();
        final GaugeAxisItemBean valueBean = new GaugeAxisItemBean(true, gaugeType.getLabel().get(ctx),
                gaugeType.getGaugeSplitClauses().map(c -> c.accept(QueryToBeanVisitor.jqlVisitor(jql,ctx.user))).orElse(null));
        final GaugeAxisItemBean totalBean = new GaugeAxisItemBean(false, TOTAL_TEXT.get(ctx),
                gaugeType.getTotalSplitClauses().map(c -> c.accept(QueryToBeanVisitor.jqlVisitor(jql,ctx.user))).orElse(null));

        // Uses the bare percent sign as its label, reusing the "total" type from the constructor.
        final GaugeAxisItemBean percentBean = new GaugeAxisItemBean(false, Msg.PERCENT_CHAR.get(ctx), null);

        return new GaugeAxisItemBean[]{valueBean, totalBean, percentBean};
    }

    /**
     * Same three-column order as forGaugeAxis, but no bean gets clauses and the value label comes
     * from the SLA gauge.
     */
    public static GaugeAxisItemBean[] forSlaGaugeAxis(final SlaSuccessGaugeType slaGauge, final RequestCtx ctx) {
        final GaugeAxisItemBean valueBean = new GaugeAxisItemBean(true, slaGauge.getLabel().get(ctx), null);
        final GaugeAxisItemBean totalBean = new GaugeAxisItemBean(false, TOTAL_TEXT.get(ctx), null);
        final GaugeAxisItemBean percentBean = new GaugeAxisItemBean(false, Msg.PERCENT_CHAR.get(ctx), null);

        return new GaugeAxisItemBean[]{valueBean, totalBean, percentBean};
    }

    /**
     * Like forGaugeAxis, except the value label is the generic gauge message rather than a label
     * read from the gauge type.
     */
    public static GaugeAxisItemBean[] forCustomRatioGaugeAxis(final RatioGaugeType gaugeType, final JqlHelper jql,
                                                              final RequestCtx ctx) {
        final GaugeAxisItemBean valueBean = new GaugeAxisItemBean(true, GAUGE_TEXT.get(ctx),
                gaugeType.getGaugeSplitClauses().map(c -> c.accept(QueryToBeanVisitor.jqlVisitor(jql,ctx.user))).orElse(null));
        final GaugeAxisItemBean totalBean = new GaugeAxisItemBean(false, TOTAL_TEXT.get(ctx),
                gaugeType.getTotalSplitClauses().map(c -> c.accept(QueryToBeanVisitor.jqlVisitor(jql,ctx.user))).orElse(null));

        final GaugeAxisItemBean percentBean = new GaugeAxisItemBean(false, Msg.PERCENT_CHAR.get(ctx), null);

        return new GaugeAxisItemBean[]{valueBean, totalBean, percentBean};
    }

    /**
     * All three labels are generic messages, and no bean carries clauses.
     */
    public static GaugeAxisItemBean[] forSmartGaugeGaugeAxis(final RequestCtx ctx) {
        final GaugeAxisItemBean valueBean = new GaugeAxisItemBean(true, GAUGE_TEXT.get(ctx), null);
        final GaugeAxisItemBean totalBean = new GaugeAxisItemBean(false, TOTAL_TEXT.get(ctx), null);

        final GaugeAxisItemBean percentBean = new GaugeAxisItemBean(false, Msg.PERCENT_CHAR.get(ctx), null);

        return new GaugeAxisItemBean[]{valueBean, totalBean, percentBean};
    }
}
