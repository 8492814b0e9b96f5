// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.query.clause;

import com.atlassian.query.history.HistoryPredicate;

public interface WasClause extends TerminalClause {
    String getField();

    HistoryPredicate getPredicate();
}
