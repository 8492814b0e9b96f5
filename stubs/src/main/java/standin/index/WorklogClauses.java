// Stand-in host internals (not host API): written for the plug-in's calls.
package standin.index;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.query.clause.Clause;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.search.Query;

import java.util.Map;

import standin.data.JiraData;

/**
 * Clauses on the fields of the "worklog" index, by clause names a sibling gives them, turned into Lucene queries
 * on that index as JQL is turned on the issue index (values as JQL takes them: users, dates, durations).
 */
public final class WorklogClauses {
    private final JqlFields fields;

    /** The clause names and the worklog index fields they stand for (worklog_id, worklog_author, ...). */
    public WorklogClauses(JiraData data, Map<String, String> clauseFields) {
        this.fields = new JqlFields(data, clauseFields);
    }

    /** The clause as a query on the "worklog" index; errors go to the messages (as JQL validation or search has them). */
    public Query query(Clause clause, ApplicationUser user, MessageSet messages, boolean validating) {
        return clause.accept(new JqlLucene(fields, new StandardAnalyzer(), user, messages, validating));
    }
}
