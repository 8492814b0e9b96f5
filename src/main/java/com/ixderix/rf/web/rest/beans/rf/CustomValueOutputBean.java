/*
 * Serializes a validated custom value back to the client. The public constructor stores the
 * definition and the per-property validation results, and falls back to a global default color. It
 * also splits the value display: a display string that resolves to a decimal format is sent as
 * decimalFormat and thousandSeparator, and any other string is sent as valueDisplay. The protected
 * copy constructor lets a subclass start from a bean that is already built, and id, seq and label
 * are read on demand from the wrapped definition.
 */
package com.ixderix.rf.web.rest.beans.rf;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.config.filters.value.CustomValueColor;
import com.ixderix.rf.config.filters.value.CustomValueDef;
import com.ixderix.rf.stats.vals.display.DisplayKey;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.data.ValidColor;
import com.ixderix.rf.web.rest.beans.info.BaseValueInfoBean;
import com.ixderix.rf.web.rest.beans.info.TotalTypeInfoBean;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

@NonNullByDefault({DefaultLocation.FIELD, DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE})
public class CustomValueOutputBean extends ReflectionToString {

    @JsonIgnore
    @com.fasterxml.jackson.annotation.JsonIgnore
    private final CustomValueDef customValue;
    // Always true in the output; the copy constructor does not copy it because the initializer
    // already sets it.
    @JsonProperty("customColor")
    @com.fasterxml.jackson.annotation.JsonProperty("customColor")
    public final boolean customColor = true;
    @JsonProperty("cssColor")
    @com.fasterxml.jackson.annotation.JsonProperty("cssColor")
    public final ValidColor cssColor;
    @JsonProperty("baseValue")
    @com.fasterxml.jackson.annotation.JsonProperty("baseValue")
    public final ValidatedPropertyBean<BaseValueInfoBean> baseValueBean;
    @JsonProperty("startBound")
    @com.fasterxml.jackson.annotation.JsonProperty("startBound")
    public final @Nullable ValidatedPropertyBean<String> startBound;
    @JsonProperty("nowIfStartMissing")
    @com.fasterxml.jackson.annotation.JsonProperty("nowIfStartMissing")
    public final @Nullable Boolean nowIfStartMissing;
    @JsonProperty("endBound")
    @com.fasterxml.jackson.annotation.JsonProperty("endBound")
    public final @Nullable ValidatedPropertyBean<String> endBound;
    @JsonProperty("nowIfEndMissing")
    @com.fasterxml.jackson.annotation.JsonProperty("nowIfEndMissing")
    public final @Nullable Boolean nowIfEndMissing;
    @JsonProperty("totalType")
    @com.fasterxml.jackson.annotation.JsonProperty("totalType")
    public final ValidatedPropertyBean<TotalTypeInfoBean> totalTypeBean;
    // Left out of the JSON when null, which happens whenever the display string resolved to a
    // decimal format; decimalFormat and thousandSeparator have no such rule and are written as
    // null in the opposite case.
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    @JsonProperty("valueDisplay")
    @com.fasterxml.jackson.annotation.JsonProperty("valueDisplay")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public final @Nullable String valueDisplay;
    @JsonProperty("decimalFormat")
    @com.fasterxml.jackson.annotation.JsonProperty("decimalFormat")
    public final @Nullable String decimalFormat;
    @JsonProperty("thousandSeparator")
    @com.fasterxml.jackson.annotation.JsonProperty("thousandSeparator")
    public final @Nullable Boolean useGrouping;
    @JsonProperty("jql")
    @com.fasterxml.jackson.annotation.JsonProperty("jql")
    public final ValidatedPropertyBean<String> jqlBean;

    public CustomValueOutputBean(
        final CustomValueDef customValue,
        final CustomValueColor customColor,
        final ValidatedPropertyBean<BaseValueInfoBean> baseValue,
        final @Nullable ValidatedPropertyBean<String> startBound, final @Nullable Boolean nowIfStartMissing,
        final @Nullable ValidatedPropertyBean<String> endBound, final @Nullable Boolean nowIfEndMissing,
        final ValidatedPropertyBean<TotalTypeInfoBean> totalType,
        final @Nullable String valueDisplay,
        final ValidatedPropertyBean<String> jqlBean
    ) {
        super();
        this.customValue = customValue;
        // When the custom color yields no CSS color, ValidColor.DEFAULT_GLOBAL_COLOR is used
        // instead.
        this.cssColor = customColor.map(CustomValueColor.CustomCssColor::getCssColor).orElse(ValidColor.DEFAULT_GLOBAL_COLOR);
        this.baseValueBean = baseValue;
        this.startBound = startBound;
        this.nowIfStartMissing = nowIfStartMissing;
        this.endBound = endBound;
        this.nowIfEndMissing = nowIfEndMissing;
        this.totalTypeBean = totalType;

        // The lookup decides which form is sent. For example, if it returns a format whose
        // fractionKey is F and whose useGrouping is true, the output has decimalFormat F,
        // thousandSeparator true and no valueDisplay key. If it returns null, valueDisplay is sent
        // as given and the other two are null.
        final DisplayKey.@Nullable DecimalFormat decimalFormatBean = DisplayKey.getDecimalFormatFromValueDisplay(valueDisplay);
        if (decimalFormatBean == null) {
            this.decimalFormat = null;
            this.useGrouping = null;
            this.valueDisplay = valueDisplay;
        } else {
            this.decimalFormat = decimalFormatBean.fractionKey;
            this.useGrouping = decimalFormatBean.useGrouping;
            this.valueDisplay = null;
        }
        this.jqlBean = jqlBean;
    }

    // Copies each field's reference, so the new bean shares the same definition and validation
    // beans with src rather than deep copies.
    protected CustomValueOutputBean(final CustomValueOutputBean src) {
        this.customValue = src.customValue;
        this.cssColor = src.cssColor;
        this.baseValueBean = src.baseValueBean;
        this.startBound = src.startBound;
        this.nowIfStartMissing = src.nowIfStartMissing;
        this.endBound = src.endBound;
        this.nowIfEndMissing = src.nowIfEndMissing;
        this.totalTypeBean = src.totalTypeBean;
        this.valueDisplay = src.valueDisplay;
        this.decimalFormat = src.decimalFormat;
        this.useGrouping = src.useGrouping;
        this.jqlBean = src.jqlBean;
    }

    @JsonProperty("id")
    @com.fasterxml.jackson.annotation.JsonProperty("id")
    public Integer getId() {
        // Reads the wrapped definition on each call, like the sequence and label getters below.
        return this.customValue.getId();
    }

    @JsonProperty("seq")
    @com.fasterxml.jackson.annotation.JsonProperty("seq")
    public Integer getSequence() {
        return this.customValue.getSequence();
    }

    @JsonProperty("label")
    @com.fasterxml.jackson.annotation.JsonProperty("label")
    public String getLabel() {
        return this.customValue.getLabel();
    }

}
