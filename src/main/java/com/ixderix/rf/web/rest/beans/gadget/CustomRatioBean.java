/*
 * Turns a custom ratio into the labels and color a gadget needs. The numerator label and, unless
 * shared, the denominator label are resolved for the request context, and the bean flags whether
 * the denominator is constant. Objects are made only through of, which unwraps a ratio stat value
 * to its CustomRatio.
 */
package com.ixderix.rf.web.rest.beans.gadget;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.config.filters.ratio.CustomRatio;
import com.ixderix.rf.config.filters.value.CustomValueColor;
import com.ixderix.rf.stats.vals.CustomRatioStatVal;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.data.ValidColor;
import com.ixderix.rf.util.rest.RequestCtx;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.Nullable;

public class CustomRatioBean extends ReflectionToString {

	/**
	 * Each field carries both the codehaus and fasterxml annotations, so either Jackson version
	 * writes the same property names.
	 */
	@JsonProperty("label") @com.fasterxml.jackson.annotation.JsonProperty("label") public final String label;
	@JsonProperty("numeratorLabel") @com.fasterxml.jackson.annotation.JsonProperty("numeratorLabel") public final String numeratorLabel;
	@JsonProperty("denomLabel") @com.fasterxml.jackson.annotation.JsonProperty("denomLabel") public final String denomLabel;
	@JsonProperty("isDenomConstant") @com.fasterxml.jackson.annotation.JsonProperty("isDenomConstant") public final boolean isDenomConstant;
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	@JsonProperty("cssColor") @com.fasterxml.jackson.annotation.JsonProperty("cssColor") @JsonInclude(JsonInclude.Include.NON_NULL) @Nullable public final ValidColor cssColor;

	private CustomRatioBean(CustomRatio customRatio, RequestCtx ctx) {
		this.label = customRatio.getLabel();
		this.numeratorLabel = customRatio.getNumBase().getName().get(ctx);
		// When the denominator reuses the numerator, its label is copied from the numerator rather
		// than resolved again for ctx.
		this.denomLabel = (customRatio.getDenomBase().isSameAsNumerator()) ? this.numeratorLabel : customRatio.getDenomBase().getName().get(ctx);
		this.isDenomConstant = customRatio.getDenomBase().isConstant();
		// A ratio without a custom color gives null here, and the NON_NULL inclusion then drops
		// cssColor from the output.
		this.cssColor = customRatio.getCustomColor().map(CustomValueColor.CustomCssColor::getCssColor).orElse(null);
	}
	
	public static CustomRatioBean of(CustomRatioStatVal cr, RequestCtx ctx) {
		return new CustomRatioBean(cr.getCustomRatio(), ctx);
	}
		
}
