/*
 * Custom ratio whose stored definition has been resolved. It keeps the stored fields through
 * StoredCustomRatio and adds the resolved numerator and denominator base values and filter
 * clauses, a display format, a decimal format key and a parsed colour. All derived values are
 * computed once in the constructor from the definition, and the getters only return them.
 */
package com.ixderix.rf.config.filters.impl;

import com.ixderix.rf.config.filters.ratio.CustomRatio;
import com.ixderix.rf.config.filters.ratio.CustomRatioDef;
import com.ixderix.rf.config.filters.value.CustomValueColor;
import com.ixderix.rf.query.ValueFilterClause;
import com.ixderix.rf.stats.base.DisplayFormat;
import com.ixderix.rf.stats.base.RatioBaseValue;

import org.eclipse.jdt.annotation.Nullable;

public class ValidCustomRatio extends StoredCustomRatio
        implements CustomRatio {
    private final RatioBaseValue numBase;
    private final RatioBaseValue denomBase;
    private final ValueFilterClause numJql;
    private final ValueFilterClause denomJql;
    private final DisplayFormat displayFormat;
    private final @Nullable String decimalFormatKey;
    
    private final CustomValueColor color;
    
    public ValidCustomRatio(CustomRatioDef customRatio,
            RatioBaseValue numBase, RatioBaseValue denomBase,
            ValueFilterClause numJql, ValueFilterClause denomJql) {
        super(customRatio);
        this.numBase = numBase;
        this.denomBase = denomBase;
        this.numJql = numJql;
        this.denomJql = denomJql;
        // When optParseKey yields nothing for the stored key, whether it is missing or
        // unrecognised, the ratio falls back to PERCENTAGE.
        this.displayFormat = DisplayFormat.optParseKey(customRatio.getDisplayFormatKey()).orElse(DisplayFormat.PERCENTAGE);
        // May be null; it is passed through as stored, not parsed.
        this.decimalFormatKey = customRatio.getDecimalFormatKey();
        // Parsed once here, so getCustomColor does not reinterpret the colour definition on every
        // call.
        this.color = CustomValueColor.parse(customRatio.getCustomColorDef());
    }
    
    @Override
    public CustomValueColor getCustomColor() {
        return color;
    }
    
    @Override
    public RatioBaseValue getNumBase() {
        return numBase;
    }
    
    @Override
    public RatioBaseValue getDenomBase() {
        return denomBase;
    }
    
    @Override
    public ValueFilterClause getNumJql() {
        return numJql;
    }
    
    @Override
    public ValueFilterClause getDenomJql() {
        return denomJql;
    }
    
    @Override
    public DisplayFormat getDisplayFormat() {
        return this.displayFormat;
    }
    
    @Override
    public @Nullable String getDecimalFormatKey() {
        return decimalFormatKey;
    }
}
