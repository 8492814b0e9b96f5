/*
 * Single-value query: an operator with a number, or with null for the empty markers. Its label is
 * the raw text for an empty marker, the bare formatted number for equals, and otherwise the
 * operator's display string placed before the number.
 */
package com.ixderix.rf.filters.number;

import com.atlassian.query.operator.Operator;

import java.text.DecimalFormat;
import java.util.function.Supplier;

import org.eclipse.jdt.annotation.Nullable;

final class NumberQuerySingle extends NumberQuery {
    public final Operator operator;
    public final @Nullable Number operand;

    public NumberQuerySingle(String id, Operator operator, @Nullable Number operand) {
        super(id);
        this.operator = operator;
        this.operand = operand;
    }

    @Override
    public String getLabel(Supplier<DecimalFormat> displayFormat) {
        if (null == operand) {
            return id;
        }

        String number = displayFormat.get().format(operand);
        if (operator == Operator.EQUALS) {
            return number;
        } else {
            return operator.getDisplayString() + number;
        }
    }
}
