/*
 * Custom value whose stored definition has been resolved against a base value, a total type, a
 * format and a filter clause. These sit on top of the stored fields inherited from
 * StoredCustomValue. Its display name is the stored label, wrapped by Msg.exact.
 */
package com.ixderix.rf.config.filters.impl;

import com.ixderix.rf.config.filters.value.CustomValue;
import com.ixderix.rf.config.filters.value.CustomValueColor;
import com.ixderix.rf.config.filters.value.CustomValueDef;
import com.ixderix.rf.query.ValueFilterClause;
import com.ixderix.rf.stats.base.BaseValue;
import com.ixderix.rf.stats.base.TotalType;
import com.ixderix.rf.stats.vals.StatValFormat;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public final class ValidCustomValue extends StoredCustomValue
                                 implements CustomValue {
    
    private final CustomValueColor customColor;
    private final BaseValue baseValue;
    private final TotalType totalType;
    private final ValueFilterClause valueFilter;
    private final StatValFormat format;
    
    /**
     * valueFormat must itself be non-null, because orElseGet is called on it. Pass
     * Optional.empty() to fall back to the base value's format.
     */
    public ValidCustomValue(CustomValueDef customValue, BaseValue baseValue, TotalType totalType, Optional<StatValFormat> valueFormat, ValueFilterClause valueFilter) {
        super(customValue);
        this.customColor = CustomValueColor.parse(customValue.getCustomColorDef());
        this.baseValue = baseValue;
        this.totalType = totalType;
        this.valueFilter = valueFilter;
        // An explicit format wins. Otherwise orElseGet calls baseValue.getFormat, and only in that
        // case.
        this.format = valueFormat.orElseGet(baseValue::getFormat);
        // With assertions on, the total type must be one the base value allows. A null filter
        // clause is accepted only when the stored filter JQL is blank.
        assert baseValue.getAllowedTotalTypes().contains(totalType) : this;
        assert valueFilter != null || StringUtils.isBlank(getFilterJql()) : this;
    }
    
    @Override
    public Msg getDisplayName() {
        return Msg.exact(getLabel());
    }
    
    @Override
    public CustomValueColor getCustomColor() {
        return customColor;
    }
    
    @Override
    public BaseValue getBaseValue() {
        return baseValue;
    }
    
    @Override
    public TotalType getTotalType() {
        return totalType;
    }
    
    @Override
    public final ValueFilterClause getValueFilter() {
        return valueFilter;
    }
    
    @Override
    public StatValFormat getFormat() {
        return format;
    }
}
