// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.query.clause;

import com.atlassian.query.history.HistoryPredicate;
import com.atlassian.query.operator.Operator;

public interface ChangedClause extends Clause {
    String getField();

    Operator getOperator();

    HistoryPredicate getPredicate();
}
