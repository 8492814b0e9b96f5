/*
 * Assembles the JSON description of one statistic value: its key, localized name, types, display
 * formats, CSS styling, the filter and value queries behind its tally, and extra detail for
 * custom, custom-ratio and debug statistics. The of factory reads the statistic's tally and
 * renders each query in two forms. Split clause arrays come from SplitClauseBean.union, and a
 * serialized clause tree comes from QueryToBeanVisitor; both use the request's user. Subtype beans
 * are filled only when the statistic is an instance of the matching class. Every optional part is
 * null when absent and is then left out of the JSON.
 */
package com.ixderix.rf.web.rest.beans.gadget;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.stats.base.TotalType;
import com.ixderix.rf.stats.base.ValueSource;
import com.ixderix.rf.stats.base.ValueType;
import com.ixderix.rf.stats.vals.CustomRatioStatVal;
import com.ixderix.rf.stats.vals.CustomStatVal;
import com.ixderix.rf.stats.vals.DebugStatVal;
import com.ixderix.rf.stats.vals.StatValFormat;
import com.ixderix.rf.stats.vals.StatValKey;
import com.ixderix.rf.stats.vals.StatisticValue;
import com.ixderix.rf.stats.vals.tally.StatValTally;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.jql.QueryToBeanVisitor;
import com.ixderix.rf.util.rest.RequestCtx;

import java.util.Optional;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class StatValBean extends ReflectionToString {

    /**
     * Source statistic, kept for server-side use. Both ignore annotations keep it out of the JSON.
     */
    @JsonIgnore @com.fasterxml.jackson.annotation.JsonIgnore
    public final StatisticValue statVal;

    /**
     * Taken from statVal in the constructor, not passed in separately.
     */
    @JsonProperty("key") @com.fasterxml.jackson.annotation.JsonProperty("key")
    public final StatValKey key;

    @JsonProperty("name") @com.fasterxml.jackson.annotation.JsonProperty("name")
    public final String name;

    @JsonProperty("type") @com.fasterxml.jackson.annotation.JsonProperty("type")
    public final ValueType type;

    @JsonProperty("source") @com.fasterxml.jackson.annotation.JsonProperty("source")
    public final ValueSource source;

    @JsonProperty("total") @com.fasterxml.jackson.annotation.JsonProperty("total")
    public final TotalType total;

    /**
     * Written as "format" in the JSON. It is built from the format argument of of, which can
     * differ from the statistic's own format, whereas statValFormat always comes from
     * statVal.getFormatBean().
     */
    @JsonProperty("format") @com.fasterxml.jackson.annotation.JsonProperty("format")
    public final ValueFormatBean pdfFormat;

    @JsonProperty("statValFormat") @com.fasterxml.jackson.annotation.JsonProperty("statValFormat")
    public final StatValFormatBean statValFormat;

    @JsonProperty("cssClass") @com.fasterxml.jackson.annotation.JsonProperty("cssClass")
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL) @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public final @Nullable String cssClass;

    @JsonProperty("cssColor") @com.fasterxml.jackson.annotation.JsonProperty("cssColor")
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL) @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public final @Nullable String cssColor;

    /**
     * Null when the tally has no filter split clauses. An empty union gives SplitClauseBean.EMPTY,
     * which is non-null, so the JSON then holds an empty array rather than omitting the field.
     */
    @JsonProperty("filterSplitClauses") @com.fasterxml.jackson.annotation.JsonProperty("filterSplitClauses")
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL) @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public final @NonNull SplitClauseBean @Nullable [] filterSplitClauses;

    /**
     * Filter query as a serialized clause tree. Null when the tally returns no filter clauses.
     */
    @JsonProperty("filterClauses") @com.fasterxml.jackson.annotation.JsonProperty("filterClauses")
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL) @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public final SerializedQueryBean.@Nullable SerializedClause filterClauses;

    /**
     * Value-side counterpart of filterSplitClauses, with the same null and empty rules.
     */
    @JsonProperty("valueSplitClauses") @com.fasterxml.jackson.annotation.JsonProperty("valueSplitClauses")
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL) @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public final @NonNull SplitClauseBean @Nullable [] valueSplitClauses;

    @JsonProperty("valueClauses") @com.fasterxml.jackson.annotation.JsonProperty("valueClauses")
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL) @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public final SerializedQueryBean.@Nullable SerializedClause valueClauses;

    /**
     * Passed through unchanged from the caller of of.
     */
    @JsonProperty("negativeValues") @com.fasterxml.jackson.annotation.JsonProperty("negativeValues")
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL) @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public final @Nullable NegativeValuesBean negativeValues;

    /**
     * Set only when the statistic is a CustomStatVal.
     */
    @JsonProperty("custom") @com.fasterxml.jackson.annotation.JsonProperty("custom")
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL) @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public final @Nullable CustomValueBean customBean;

    /**
     * Set only when the statistic is a CustomRatioStatVal.
     */
    @JsonProperty("customRatio") @com.fasterxml.jackson.annotation.JsonProperty("customRatio")
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL) @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public final @Nullable CustomRatioBean customRatioBean;

    /**
     * Set only for DebugStatVal statistics, from tryGroupValKey.
     */
    @JsonProperty("groupValKey") @com.fasterxml.jackson.annotation.JsonProperty("groupValKey")
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL) @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public final @Nullable StatValKey groupValKey;

    /**
     * key and statValFormat are derived from statVal rather than passed in, and the optional CSS
     * color is stored as null when empty so that it is omitted from the JSON.
     */
    private StatValBean(StatisticValue statVal, String name, ValueType type, ValueSource source, TotalType total,
            ValueFormatBean pdfFormat, @Nullable String cssClass, Optional<String> optCssColor, @NonNull SplitClauseBean @Nullable [] filterSplitClauses,
            SerializedQueryBean.@Nullable SerializedClause filterClauses, @NonNull SplitClauseBean @Nullable [] valueSplitClauses,
            SerializedQueryBean.@Nullable SerializedClause valueClauses,
            @Nullable NegativeValuesBean negativeValues, @Nullable CustomValueBean customBean,
            @Nullable CustomRatioBean customRatioBean, @Nullable StatValKey groupValKey) {
        super();
        this.statVal = statVal;
        this.key = statVal.getKey();
        this.name = name;
        this.type = type;
        this.source = source;
        this.total = total;
        this.pdfFormat = pdfFormat;
        this.statValFormat = statVal.getFormatBean();
        this.cssClass = cssClass;
        this.cssColor = optCssColor.orElse(null);
        this.filterSplitClauses = filterSplitClauses;
        this.filterClauses = filterClauses;
        this.valueSplitClauses = valueSplitClauses;
        this.valueClauses = valueClauses;
        this.negativeValues = negativeValues;
        this.customBean = customBean;
        this.customRatioBean = customRatioBean;
        this.groupValKey = groupValKey;
    }

    /**
     * Uses the statistic's own format for the "format" field.
     */
    public static StatValBean of(StatisticValue statVal, @Nullable NegativeValuesBean negative, JqlHelper jql, RequestCtx ctx) {
        return StatValBean.of(statVal, statVal.getFormat(), negative, jql, ctx);
    }

    /**
     * Every argument is read once here, and no state is kept beyond the returned bean. Each
     * optional part resolves to null rather than throwing when absent.
     */
    public static StatValBean of(StatisticValue statVal, StatValFormat format, @Nullable NegativeValuesBean negative, JqlHelper jql, RequestCtx ctx) {

        StatValTally tally = statVal.getTally();

        // The tally returns the split clauses as an Optional; when present, each union is rendered
        // with the request user from ctx.
        @NonNull SplitClauseBean @Nullable [] filterSplitClauses = tally.getFilterSplitClauses()
                .map(spl -> SplitClauseBean.union(spl, jql, ctx.user)).orElse(null);

        // The tally may return null clauses, hence the Optional.
        SerializedQueryBean.SerializedClause filterClauses = Optional.ofNullable(tally.getFilterClauses())
                .map(qc -> qc.accept(QueryToBeanVisitor.jqlVisitor(jql, ctx.user))).orElse(null);

        @NonNull
        SplitClauseBean @Nullable [] valueSplitClauses = tally.getValueSplitClauses()
                .map(spl -> SplitClauseBean.union(spl, jql, ctx.user)).orElse(null);

        // Same null guard as for the filter clauses, using the same visitor built for this
        // request's user.
        SerializedQueryBean.SerializedClause valueClauses = Optional.ofNullable(tally.getValueClauses())
                .map(vt -> vt.accept(QueryToBeanVisitor.jqlVisitor(jql, ctx.user))).orElse(null);

        // The filter-then-cast chain yields null for any statistic that is not a CustomStatVal, so
        // only matching subtypes get a bean. The same pattern repeats for custom ratios and debug
        // statistics below.
        CustomValueBean customBean = Optional.of(statVal).filter(CustomStatVal.class::isInstance)
                .map(CustomStatVal.class::cast).map(cv -> CustomValueBean.of(cv, jql, ctx)).orElse(null);

        CustomRatioBean customRatioBean = Optional.of(statVal).filter(CustomRatioStatVal.class::isInstance)
                .map(CustomRatioStatVal.class::cast).map(cr -> CustomRatioBean.of(cr, ctx)).orElse(null);

        StatValKey groupValKey = Optional.of(statVal).filter(DebugStatVal.class::isInstance)
                .map(DebugStatVal.class::cast).map(DebugStatVal::tryGroupValKey).orElse(null);

        // The name is resolved per request through getName().get(ctx), and the display format is
        // converted with format.toJson(ctx). Both therefore depend on the request context.
        return new StatValBean(statVal, statVal.getName().get(ctx), statVal.getValueType(), statVal.getValueSource(),
                statVal.getTotalType(), format.toJson(ctx), statVal.getCssClass(), statVal.optCssColor(),
                filterSplitClauses, filterClauses, valueSplitClauses, valueClauses, negative,
                customBean, customRatioBean, groupValKey);

    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

}
