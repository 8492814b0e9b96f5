package com.ixderix.rf.web.servlet.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.search.SearchRequestManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import standin.TestHost;

/** The bulk edit started from the table gadget: the servlet filter in front of the host's bulk-edit page. */
class BulkChangeServletFilterTest {
    private static final String PAGE = "/secure/views/bulkedit/BulkEdit1!default.jspa";

    /** The search and the columns the page shows: the JQL first, then the column ids. */
    private static List<String> shown(TestHost host, String query, String user) throws Exception {
        String page = host.page("GET", PAGE + query, user, null).body();
        List<String> shown = new ArrayList<>();
        Matcher m = Pattern.compile("<p id=\"search\">(.*?)</p>|<li>(.*?)</li>").matcher(page);
        while (m.find()) {
            shown.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        return shown;
    }

    /** Filter 10000 is "project = WEB", shared with everyone; the JQL replaces its query for this bulk edit only. */
    @Test
    void seedsTheSearchAndSwapsTheColumnsForTheRequest() throws Exception {
        try (TestHost host = TestHost.start(false)) {
            SearchRequestManager filters = ComponentAccessor.getComponent(SearchRequestManager.class);
            String savedJql = filters.getSearchRequestById(10000L).getQuery().toString();
            List<String> before = shown(host, "?qoti-jql=project+%3D+APP", "bob");
            assertEquals("", before.get(0));

            assertEquals(List.of("project = APP", "issuekey", "status", "summary"), shown(host,
                    "?reset=true&qoti-fid=10000&qoti-jql=project+%3D+APP&qoti-columns=status,summary", "bob"));
            assertEquals(before, shown(host, "", "bob"));
            assertEquals(savedJql, filters.getSearchRequestById(10000L).getQuery().toString());
        }
    }
}
