package com.ixderix.rf.web.servlet.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItem;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutManager;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutStorageException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.user.ApplicationUser;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.Filter;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.TestHost;

/** The bulk edit started from the table gadget, through the registered servlet filter. */
class BulkChangeServletFilterTest {
    private static final String SEARCH = "jira.issue.navigator.search.request";

    private static HttpServletRequest request(Map<String, String> params, Map<String, Object> session) {
        HttpSession httpSession = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(),
                new Class<?>[] {HttpSession.class}, (p, m, a) -> session.put((String) a[0], a[1]));
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class},
                (p, m, a) -> "getSession".equals(m.getName()) ? httpSession : params.get((String) a[0]));
    }

    private static List<String> columns(ColumnLayoutManager layouts, ApplicationUser user) {
        try {
            return layouts.getColumnLayout(user, null).getColumnLayoutItems().stream()
                    .map(ColumnLayoutItem::getNavigableField).map(f -> f.getId()).collect(Collectors.toList());
        } catch (ColumnLayoutStorageException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Filter 10000 is "project = WEB", shared with everyone; the JQL replaces its query for this bulk edit only. */
    @Test
    void seedsTheSearchAndSwapsTheColumnsForTheRequest() throws Exception {
        try (TestHost host = TestHost.start(false)) {
            Filter filter = (Filter) Host.getModuleDescriptor("qrf-bulk-change-filter").getModule();
            ColumnLayoutManager layouts = ComponentAccessor.getComponent(ColumnLayoutManager.class);
            SearchRequestManager filters = ComponentAccessor.getComponent(SearchRequestManager.class);
            String savedJql = filters.getSearchRequestById(10000L).getQuery().toString();
            Host.signIn("bob");
            ApplicationUser bob = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
            List<String> before = columns(layouts, bob);
            Map<String, Object> session = new HashMap<>();
            List<String> during = new ArrayList<>();

            filter.doFilter(request(Map.of("reset", "true", "qoti-fid", "10000", "qoti-jql", "project = APP",
                    "qoti-columns", "status,summary"), session), (ServletResponse) null,
                    (request, response) -> during.addAll(columns(layouts, bob)));

            assertEquals(List.of("issuekey", "status", "summary"), during);
            assertEquals(before, columns(layouts, bob));
            SearchRequest search = (SearchRequest) session.get(SEARCH);
            assertEquals(10000L, search.getId());
            assertEquals("project = APP", search.getQuery().getWhereClause().toString());
            assertFalse(search.useColumns());
            assertEquals(savedJql, filters.getSearchRequestById(10000L).getQuery().toString());

            session.clear();
            filter.doFilter(request(Map.of("qoti-jql", "project = APP"), session), null, (request, response) -> { });
            Host.signIn(null);
            filter.doFilter(request(Map.of("reset", "true", "qoti-jql", "project = APP"), session), null,
                    (request, response) -> { });
            assertEquals(Map.of(), session);
        }
    }
}
