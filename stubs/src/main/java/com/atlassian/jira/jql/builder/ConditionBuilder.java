// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.jql.builder;

import com.atlassian.query.operand.EmptyOperand;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;

import java.util.Collection;

/** The operator and value of one condition started with {@code addCondition(name)}. */
public class ConditionBuilder {
    private final JqlClauseBuilder builder;
    private final String clauseName;

    ConditionBuilder(JqlClauseBuilder builder, String clauseName) {
        this.builder = builder;
        this.clauseName = clauseName;
    }

    private JqlClauseBuilder add(Operator operator, Operand operand) {
        return builder.addCondition(clauseName, operator, operand);
    }

    public JqlClauseBuilder eq(String value) {
        return add(Operator.EQUALS, new SingleValueOperand(value));
    }





    public JqlClauseBuilder eqFunc(String functionName, String... args) {
        return add(Operator.EQUALS, new FunctionOperand(functionName, args));
    }

    public JqlClauseBuilder notEqFunc(String functionName, String... args) {
        return add(Operator.NOT_EQUALS, new FunctionOperand(functionName, args));
    }


    public JqlClauseBuilder gtEq(String value) {
        return add(Operator.GREATER_THAN_EQUALS, new SingleValueOperand(value));
    }

    public JqlClauseBuilder gtEq(Operand operand) {
        return add(Operator.GREATER_THAN_EQUALS, operand);
    }

    public JqlClauseBuilder lt(String value) {
        return add(Operator.LESS_THAN, new SingleValueOperand(value));
    }

    public JqlClauseBuilder lt(Operand operand) {
        return add(Operator.LESS_THAN, operand);
    }

    public JqlClauseBuilder ltEq(String value) {
        return add(Operator.LESS_THAN_EQUALS, new SingleValueOperand(value));
    }

    public JqlClauseBuilder isEmpty() {
        return add(Operator.IS, EmptyOperand.EMPTY);
    }

    public JqlClauseBuilder isNotEmpty() {
        return add(Operator.IS_NOT, EmptyOperand.EMPTY);
    }

    public ValueBuilder in() {
        return new ValueBuilder(builder, clauseName, Operator.IN);
    }

    public ValueBuilder notIn() {
        return new ValueBuilder(builder, clauseName, Operator.NOT_IN);
    }


    public JqlClauseBuilder in(Long... values) {
        return add(Operator.IN, new MultiValueOperand(values));
    }



    public JqlClauseBuilder inNumbers(Collection<? extends Number> values) {
        return add(Operator.IN, new MultiValueOperand(values.stream().map(n -> new SingleValueOperand(n.longValue()))
                .toArray(Operand[]::new)));
    }

}
