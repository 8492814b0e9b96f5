/*
 * Tests the servlet filter in front of the bulk-edit page. A request with qoti parameters must
 * seed the page's search and columns for that one request, and leave the saved filter and the
 * user's own column layout unchanged. The first test goes over HTTP to a TestHost and reads back
 * what the page renders. The second calls the filter module directly on two threads, and two
 * latches force the order: the second request enters its chain while the first is inside its own,
 * the first ends, and then the second ends.
 */
package com.ixderix.rf.web.servlet.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.search.SearchRequestManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.TestHost;

/** The bulk edit started from the table gadget: the servlet filter in front of the host's bulk-edit page. */
class BulkChangeServletFilterTest {
    /**
     * Host path of the bulk-edit page; each call appends its own query string.
     */
    private static final String PAGE = "/secure/views/bulkedit/BulkEdit1!default.jspa";

    /** The search and the columns the page shows: the JQL first, then the column ids. */
    private static List<String> shown(TestHost host, String query, String user) throws Exception {
        String page = host.page("GET", PAGE + query, user, null).body();
        List<String> shown = new ArrayList<>();
        // In each match exactly one of the two groups is set: group 1 for the search paragraph,
        // group 2 for a list item, so the list follows page order.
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
            // Without reset=true, qoti-jql alone leaves the page's search empty, and this result
            // is the baseline for later checks.
            assertEquals("", before.get(0));

            // With reset=true the search becomes the JQL, and issuekey comes first, ahead of the
            // two requested columns.
            assertEquals(List.of("project = APP", "issuekey", "status", "summary"), shown(host,
                    "?reset=true&qoti-fid=10000&qoti-jql=project+%3D+APP&qoti-columns=status,summary", "bob"));
            // A later plain request must match the baseline, so the swap lasted only the one
            // request.
            assertEquals(before, shown(host, "", "bob"));
            // The saved filter 10000 keeps its query even though qoti-fid named it.
            assertEquals(savedJql, filters.getSearchRequestById(10000L).getQuery().toString());
        }
    }

    /** Two requests of one user overlap: the first ends while the second still runs; bob's own layout comes back after both. */
    @Test
    void overlappingRequestsOfOneUserPutTheLayoutBack() throws Exception {
        try (TestHost host = TestHost.start(false)) {
            List<String> before = shown(host, "", "bob");
            // The filter is taken from the host's module registry so that it can run without HTTP;
            // the response is null because neither chain touches it.
            Filter filter = (Filter) Host.getModuleDescriptor("qrf-bulk-change-filter").getModule();
            CountDownLatch secondStarted = new CountDownLatch(1);
            CountDownLatch firstEnded = new CountDownLatch(1);
            // One-slot array that carries a failure out of the thread's lambda; it is checked
            // after join.
            Exception[] failed = new Exception[1];
            Thread second = new Thread(() -> {
                Host.signIn("bob");
                try {
                    filter.doFilter(bulkEdit("priority"), null, (req, res) -> {
                        secondStarted.countDown();
                        await(firstEnded);
                    });
                } catch (Exception e) {
                    failed[0] = e;
                } finally {
                    Host.signIn(null);
                }
            });
            // Each thread signs bob in for itself, and the finally block signs out even if
            // doFilter throws.
            Host.signIn("bob");
            try {
                // This chain starts the second thread and waits until the second chain is running,
                // so the first filter returns while the second is still mid-chain.
                filter.doFilter(bulkEdit("status"), null, (req, res) -> {
                    second.start();
                    await(secondStarted);
                });
            } finally {
                Host.signIn(null);
            }
            // The second chain is released only after the first doFilter has returned, which fixes
            // the overlap order.
            firstEnded.countDown();
            second.join();
            assertEquals(null, failed[0]);
            // Bob's layout must match the baseline after both requests, whichever of them restored
            // it last.
            assertEquals(before, shown(host, "", "bob"));
        }
    }

    /**
     * FilterChain.doFilter cannot throw InterruptedException, so it is wrapped in an unchecked
     * exception to fit the chain lambdas.
     */
    private static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A bulk-edit request with the JQL "project = APP" and the columns. */
    private static HttpServletRequest bulkEdit(String columns) {
        Map<String, String> params = Map.of("reset", "true", "qoti-jql", "project = APP", "qoti-columns", columns);
        // A session whose every method answers null.
        HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[] {HttpSession.class},
                (proxy, method, args) -> null);
        // The request answers getParameter from the map, getSession with the session above, and
        // null for everything else.
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> "getParameter".equals(method.getName()) ? params.get((String) args[0])
                        : "getSession".equals(method.getName()) ? session : null);
    }
}
