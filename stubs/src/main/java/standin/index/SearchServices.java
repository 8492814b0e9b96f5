// Stand-in host internals (not host API): written for the plug-in's calls.
package standin.index;

import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.jql.util.JqlDateSupport;
import com.atlassian.jira.jql.util.JqlStringSupport;

import java.util.List;

import standin.data.JiraData;
import standin.siblings.Sibling;

/** The search side of the stand-in host over the data: indexes, JQL search, clause handlers, saved filters, JQL tools. */
public final class SearchServices {
    private SearchServices() {
    }

    public static List<Object> all(JiraData data, List<Sibling> siblings) {
        IssueIndexes indexes = new IssueIndexes(data, siblings);
        return List.of(indexes, new IssueSearch(data, indexes), new ClauseHandlers(data), new SavedFilters(data),
                new JqlQueryParser(), JqlStringSupport.INSTANCE, new JqlDateSupport());
    }
}
