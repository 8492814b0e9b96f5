// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.jql.builder;

import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operator.Operator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Collects the values of an IN / NOT IN condition; the condition is added at once and filled as values come. */
public class ValueBuilder {
    private final JqlClauseBuilder builder;
    private final List<Operand> values = new ArrayList<>();

    ValueBuilder(JqlClauseBuilder builder, String clauseName, Operator operator) {
        this.builder = builder;
        builder.addLazy(() -> new com.atlassian.query.clause.TerminalClauseImpl(clauseName, operator,
                new MultiValueOperand(values)));
    }




    public ValueBuilder operands(Collection<? extends Operand> operands) {
        values.addAll(operands);
        return this;
    }


}
