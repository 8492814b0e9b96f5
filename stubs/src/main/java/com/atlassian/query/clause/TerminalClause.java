// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.query.clause;

import com.atlassian.query.operand.Operand;
import com.atlassian.query.operator.Operator;

import io.atlassian.fugue.Option;

public interface TerminalClause extends Clause {
    Operand getOperand();

    Operator getOperator();

    Option<Property> getProperty();
}
