/*
 * Serializes a validated custom ratio back to the client. The constructor takes the stored
 * definition plus one ValidatedPropertyBean result per property. It resolves the color to a CSS
 * color with a global fallback, derives denomConstant from the denominator base bean and turns a
 * decimal format key into its fraction key. Id, seq and label are not stored as fields; getters
 * read them from the wrapped definition each time the bean is serialized.
 */
package com.ixderix.rf.web.rest.beans.rf;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.config.filters.ratio.CustomRatioDef;
import com.ixderix.rf.config.filters.value.CustomValueColor;
import com.ixderix.rf.stats.vals.display.DisplayKey;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.data.ValidColor;
import com.ixderix.rf.web.rest.beans.info.DisplayFormatBean;
import com.ixderix.rf.web.rest.beans.info.RatioBaseInfoBean;

import java.util.Optional;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.Nullable;

public class CustomRatioOutputBean extends ReflectionToString {

    /**
     * Kept out of the JSON itself; only its id, sequence and label reach the output, through the
     * getters below.
     */
    @JsonIgnore
    @com.fasterxml.jackson.annotation.JsonIgnore
    private final CustomRatioDef customRatio;
    /**
     * Always serialized as true, whatever color the constructor resolves.
     */
    @JsonProperty("customColor")
    @com.fasterxml.jackson.annotation.JsonProperty("customColor")
    public final boolean customColor = true;
    @JsonProperty("cssColor")
    @com.fasterxml.jackson.annotation.JsonProperty("cssColor")
    public final ValidColor cssColor;
    @JsonProperty("numeratorBaseValue")
    @com.fasterxml.jackson.annotation.JsonProperty("numeratorBaseValue")
    public final ValidatedPropertyBean<RatioBaseInfoBean> numeratorBaseValue;
    /**
     * Left out of the JSON entirely when null, under both Jackson versions, instead of being
     * written as null; denomJql below follows the same rule.
     */
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    @JsonProperty("numeratorJql")
    @com.fasterxml.jackson.annotation.JsonProperty("numeratorJql")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public final @Nullable ValidatedPropertyBean<String> numeratorJql;
    @JsonProperty("denomBaseValue")
    @com.fasterxml.jackson.annotation.JsonProperty("denomBaseValue")
    public final ValidatedPropertyBean<RatioBaseInfoBean> denominatorBaseValue;
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    @JsonProperty("denomJql")
    @com.fasterxml.jackson.annotation.JsonProperty("denomJql")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public final @Nullable ValidatedPropertyBean<String> denominatorJql;
    @JsonProperty("denomConstant")
    @com.fasterxml.jackson.annotation.JsonProperty("denomConstant")
    public final @Nullable Long denomConstant;
    @JsonProperty("displayFormat")
    @com.fasterxml.jackson.annotation.JsonProperty("displayFormat")
    public final @Nullable ValidatedPropertyBean<DisplayFormatBean> displayFormat;
    @JsonProperty("decimalFormat")
    @com.fasterxml.jackson.annotation.JsonProperty("decimalFormat")
    public @Nullable String decimalFormat;

    public CustomRatioOutputBean(
        final CustomRatioDef customRatio,
        final CustomValueColor customColor,
        final ValidatedPropertyBean<RatioBaseInfoBean> numeratorBaseBean,
        final ValidatedPropertyBean<String> numeratorJqlBean,
        final ValidatedPropertyBean<RatioBaseInfoBean> denomBaseBean,
        final ValidatedPropertyBean<String> denomJqlBean,
        final ValidatedPropertyBean<DisplayFormatBean> displayFormat,
        final @Nullable String decimalFormatKey
    ) {
        final DisplayKey.@Nullable DecimalFormat decimalFormatBean = DisplayKey.getDecimalFormatFromValueDisplay(decimalFormatKey);
        this.customRatio = customRatio;
        // When the custom color yields no CSS color, ValidColor.DEFAULT_GLOBAL_COLOR is used
        // instead.
        this.cssColor = customColor.map(CustomValueColor.CustomCssColor::getCssColor).orElse(ValidColor.DEFAULT_GLOBAL_COLOR);
        this.numeratorBaseValue = numeratorBaseBean;
        this.numeratorJql = numeratorJqlBean;
        this.denominatorBaseValue = denomBaseBean;
        // Null when the denominator bean has no value or that value has no constant; Optional.map
        // turns a null result into an empty Optional, so orElse(null) covers both cases.
        this.denomConstant = Optional.ofNullable(denomBaseBean.value)
            .map(RatioBaseInfoBean::getConstantValue)
            .orElse(null);
        this.denominatorJql = denomJqlBean;
        this.displayFormat = displayFormat;
        // Only the fraction key of the resolved format is sent; when the lookup above returned
        // null, the property is written as null.
        this.decimalFormat = decimalFormatBean != null ? decimalFormatBean.fractionKey : null;
    }

    @JsonProperty("id")
    @com.fasterxml.jackson.annotation.JsonProperty("id")
    public Integer getId() {
        // Delegates to the wrapped definition on each call, so the serialized id follows that
        // object rather than a copy taken at construction.
        return this.customRatio.getId();
    }

    @JsonProperty("seq")
    @com.fasterxml.jackson.annotation.JsonProperty("seq")
    public Integer getSequence() {
        return this.customRatio.getSequence();
    }

    @JsonProperty("label")
    @com.fasterxml.jackson.annotation.JsonProperty("label")
    public String getLabel() {
        return this.customRatio.getLabel();
    }

}
