/*
 * Parses one typed number query and turns a batch of parsed queries into a JQL clause. parse
 * recognises the empty markers, comparisons such as ">=3", plain values and "a:b" ranges, yielding
 * a NumberQuerySingle or NumberQueryRange, or null when the text breaks the search type's rules.
 * makeClause walks the queries in order, gathering consecutive equals or not-equals values into
 * one run that flushGroupedOperands writes as a single condition, while comparisons and ranges are
 * added as they come; the builder joins conditions with OR by default.
 */
package com.ixderix.rf.filters.number;

import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.operand.EmptyOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;
import com.google.common.collect.ImmutableSet;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;

import java.text.DecimalFormat;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.Nullable;

abstract class NumberQuery extends ReflectionToString {
    /**
     * Markers that search for an empty or a non-empty value; they are accepted only when the
     * search type allows empty.
     */
    private static final String EMPTY = "empty";
    private static final String NOT_EMPTY = "!empty";
    private static final ImmutableSet<String> EMPTINESS_IDS =
            Immutable.immutableSet(EMPTY, NOT_EMPTY);

    public final String id;

    public NumberQuery(String id) {
        this.id = id;
    }

    public abstract String getLabel(Supplier<DecimalFormat> displayFormat);

    /**
     * Returns null for blank text or for anything that breaks the search type's rules, so callers
     * can drop it.
     */
    public static @Nullable NumberQuery parse(String query, NumberSearchType filterType) {
        if (StringUtils.isBlank(query)) {
            return null;
        }

        if (EMPTINESS_IDS.contains(query)) {
            if (filterType.allowEmpty()) {
                // The empty marker becomes equals with no number and !empty becomes not-equals
                // with no number; makeNumberOperand later turns the missing number into EMPTY.
                Operator operator = EMPTY.equals(query) ? Operator.EQUALS : Operator.NOT_EQUALS;
                return new NumberQuerySingle(query, operator, null);
            } else {
                return null;
            }
        }

        // Without a colon the text is a single value, optionally led by <, >, <= or >=; with a
        // colon it is a range split at the first colon.
        int splitIndex = query.indexOf(':');
        if (splitIndex < 0) {
            Operator operator;
            Number operand;
            char first = query.charAt(0);
            switch (first) {
                case '<':
                case '>':
                    // A lone "<" or ">" has no number; "<=" gets past this check, but its empty
                    // remainder fails in parseNumber.
                    if (query.length() < 2) {
                        return null;
                    } else {
                        char second = query.charAt(1);
                        if (second == '=') {
                            operator = first == '<' ? Operator.LESS_THAN_EQUALS : Operator.GREATER_THAN_EQUALS;
                            operand = parseNumber(query.substring(2), filterType);
                        } else {
                            operator = first == '<' ? Operator.LESS_THAN : Operator.GREATER_THAN;
                            operand = parseNumber(query.substring(1), filterType);
                        }
                    }
                    break;

                default:
                    operator = Operator.EQUALS;
                    operand = parseNumber(query, filterType);
                    break;
            }

            if (null == operand) {
                return null;
            }

            return new NumberQuerySingle(query, operator, operand);
        } else {
            // The second part keeps any later colons, so "1:2:3" fails because "2:3" is not a
            // number.
            Number first = parseNumber(query.substring(0, splitIndex), filterType);
            Number second = parseNumber(query.substring(splitIndex + 1), filterType);
            if (null != first && null != second) {
                // Bounds are ordered by value, so "5:2" becomes the range 2 to 5.
                if (first.doubleValue() > second.doubleValue()) {
                    return new NumberQueryRange(query, second, first);
                } else {
                    return new NumberQueryRange(query, first, second);
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Text with a dot is parsed as a double and all other text as a long; returns null on a parse
     * failure or a value above 1e14.
     */
    private static @Nullable Number parseNumber(String string, NumberSearchType filterType) {
        try {
            Number value;
            if (string.contains(".")) {
                // Decimals are refused for search types that disallow them, for example "1.5" for
                // votes.
                if (false == filterType.allowDecimals()) {
                    return null;
                }
                value = Double.parseDouble(string);
            } else {
                // The same types refuse negative whole numbers; empty text throws either here or
                // in parseLong and ends up as null below.
                if (false == filterType.allowDecimals() && string.charAt(0) == '-') {
                    return null;
                }
                value = Long.parseLong(string);
            }
            // Both kinds are compared as doubles, so 1e14 itself passes and 100000000000001 is
            // rejected.
            if (value.doubleValue() > 1e14) {
                return null;
            } else {
                return value;
            }
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * A null number gives the EMPTY operand and a long gives a numeric operand; a double becomes a
     * string in the locale format, for example "2,5" where the decimal separator is a comma.
     */
    public static Operand makeNumberOperand(@Nullable Number number, DecimalFormat numberFormat) {
        if (null == number) {
            return Utils.nn(EmptyOperand.EMPTY);
        } else if (number instanceof Long) {
            return new SingleValueOperand(number.longValue());
        } else {
            String formatted = numberFormat.format(number.doubleValue());
            return new SingleValueOperand(formatted);
        }
    }

    /**
     * Returns null only for an empty array; otherwise every query adds to one builder, and the
     * builder's clause is returned.
     */
    public static @Nullable Clause makeClause(
            String clauseName, NumberQuery[] queries, Supplier<DecimalFormat> localeFormat) {
        if (queries.length == 0) {
            return null;
        }

        JqlClauseBuilder builder = Utils.nn(JqlQueryBuilder.newClauseBuilder().defaultOr());
        // Pending values of the current equals or not-equals run, kept in first-seen order.
        Set<Operand> groupedOperands = new LinkedHashSet<>();
        // Operator of the pending run, or null when nothing is pending; it is only ever null,
        // EQUALS or NOT_EQUALS.
        Operator groupingOperator = null;
        for (NumberQuery numberQuery : queries) {
            if (numberQuery instanceof NumberQuerySingle) {
                NumberQuerySingle singleNumberQuery = (NumberQuerySingle)numberQuery;
                Operator operator = singleNumberQuery.operator;
                Operand operand = makeNumberOperand(singleNumberQuery.operand, localeFormat.get());
                // A value with the same operator as the pending run joins it, so "1" followed by
                // "2" collects into one run that is later written as IN (1, 2).
                if (operator == groupingOperator) {
                    groupedOperands.add(operand);
                } else {
                    flushGroupedOperands(builder, clauseName, groupingOperator, groupedOperands);
                    if (operator == Operator.EQUALS || operator == Operator.NOT_EQUALS) {
                        groupingOperator = operator;
                        groupedOperands.add(operand);
                    } else {
                        groupingOperator = null;
                        builder.addCondition(clauseName, operator, operand);
                    }
                }
            } else if (numberQuery instanceof NumberQueryRange) {
                NumberQueryRange range = (NumberQueryRange)numberQuery;
                // A range also ends the pending run; its two bounds form a >= and <= pair joined
                // by and().
                flushGroupedOperands(builder, clauseName, groupingOperator, groupedOperands);
                groupingOperator = null;
                Operand first = makeNumberOperand(range.first, localeFormat.get());
                Operand second = makeNumberOperand(range.second, localeFormat.get());
                builder.addCondition(clauseName, Operator.GREATER_THAN_EQUALS, first)
                        .and()
                        .addCondition(clauseName, Operator.LESS_THAN_EQUALS, second);
            } else {
                throw new AssertionError(numberQuery);
            }
        }

        // Writes any run still pending after the last query, such as the trailing "3" in [">5",
        // "3"].
        flushGroupedOperands(builder, clauseName, groupingOperator, groupedOperands);

        return builder.buildClause();
    }

    private static void flushGroupedOperands(
            JqlClauseBuilder builder,
            String clauseName,
            @Nullable Operator operator,
            Set<Operand> groupedOperands) {
        if (null == operator) {
            assert groupedOperands.isEmpty() : groupedOperands;
            return;
        }
        assert operator == Operator.EQUALS || operator == Operator.NOT_EQUALS : operator;
        if (groupedOperands.isEmpty()) {
            return;
        }

        // A single value becomes a plain = or != condition, except EMPTY, which becomes IS EMPTY
        // or IS NOT EMPTY.
        if (groupedOperands.size() == 1) {
            Operand singleOperand = groupedOperands.iterator().next();
            if (singleOperand instanceof EmptyOperand) {
                if (operator == Operator.EQUALS) {
                    builder.addCondition(clauseName).isEmpty();
                } else {
                    builder.addCondition(clauseName).isNotEmpty();
                }
            } else {
                builder.addCondition(clauseName, operator, singleOperand);
            }
        } else {
            // Several values become one IN or NOT IN condition over all of them.
            if (operator == Operator.EQUALS) {
                builder.addCondition(clauseName).in().operands(groupedOperands);
            } else {
                builder.addCondition(clauseName).notIn().operands(groupedOperands);
            }
        }
        // Emptying the set means the next run starts with no leftover values.
        groupedOperands.clear();
    }
}
