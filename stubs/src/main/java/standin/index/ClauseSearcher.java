// Stand-in host internals (not host API): written for the plug-in's calls.
package standin.index;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operator.Operator;

import org.apache.lucene.search.Query;

/**
 * The searcher of a sibling plug-in's custom field that answers a clause on its field itself: the Lucene query
 * on the "issues" index, with the errors of a bad clause added to the messages (when validating, also values that do
 * not exist, which a search takes as matching nothing).
 */
public interface ClauseSearcher {
    Query query(String clauseName, Operator operator, Operand operand, ApplicationUser user, MessageSet messages,
            boolean validating);
}
