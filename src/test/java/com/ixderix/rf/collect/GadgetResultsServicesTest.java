/*
 * Runs the one-dimensional statistics service over the sample data and checks issue counts per
 * axis item. A JQL string becomes a gadget query scoped to bob. The stat type is parsed into a
 * simple axis, issues are counted along it, and each result row is turned into a label mapped to
 * its count, so a whole result can be compared with a single map.
 */
package com.ixderix.rf.collect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.ixderix.rf.collect.oned.Stats1dResultsService;
import com.ixderix.rf.query.GadgetQuery;
import com.ixderix.rf.query.JqlQuery;
import com.ixderix.rf.query.QueryHelper;
import com.ixderix.rf.stats.axis.item.ValueItem;
import com.ixderix.rf.stats.terms.FoldedKeysTermsMapper.KeyGroup;
import com.ixderix.rf.stats.type.SimpleStatType;
import com.ixderix.rf.stats.type.StatTypeHelper;
import com.ixderix.rf.stats.vals.issue.IssueCountStatVal;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import standin.Host;
import standin.TestHost;

/** Gadget result services over the stand-in index of the sample data. */
class GadgetResultsServicesTest {
    private static TestHost host;
    private static ApplicationContext plugin;
    private static ApplicationUser bob;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(false);
        // The plug-in's Spring context; every service under test is looked up from it.
        plugin = Host.pluginContext();
        // Anonymous users may browse no project.
        bob = plugin.getBean(UserManager.class).getUserByName("bob");
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    /**
     * The base query is built for bob, so only issues bob may browse are counted.
     */
    private static GadgetQuery query(String jql) throws Exception {
        JqlQuery query = JqlQuery.wrap(new JqlQueryParser().parseQuery(jql));
        return new GadgetQuery(plugin.getBean(QueryHelper.class).getBaseQuery(new SearchRequest(query), bob),
                null, null, null, null, plugin.getBean(QueryHelper.class));
    }

    /** Issue count per axis item: constants by name, users by display name, other items by their label. */
    private static Map<String, Integer> stats1d(String statType, String jql) throws Exception {
        // The cast fails with ClassCastException for a stat type that has no simple axis.
        SimpleStatType type = (SimpleStatType) plugin.getBean(StatTypeHelper.class).parseStatType(statType, null, bob);
        Stats1dResultsService.Stats1dResults<?> results = plugin.getBean(Stats1dResultsService.class)
                .getStats1dResults(query(jql), type.getSimpleStatAxis(), List.of(IssueCountStatVal.INSTANCE), false,
                        bob);
        // Sorted, but assertEquals compares a map's entries only, so the order of the expected
        // Map.of does not matter.
        Map<String, Integer> counts = new TreeMap<>();
        for (Stats1dResultsService.Stats1dResults.Row<?> row : results.getRows()) {
            // Value items are unwrapped so that constants and folded key groups can be labelled
            // from their values; any other item, such as the total, is labelled by its own
            // toString.
            Object item = row.getAxisItem() instanceof ValueItem ? ((ValueItem<?>) row.getAxisItem()).getValue()
                    : row.getAxisItem();
            String label = item instanceof IssueConstant ? ((IssueConstant) item).getName()
                    : item instanceof KeyGroup ? ((KeyGroup<?, ?>) item).getKey().toString() : item.toString();
            // Two items with the same label would overwrite each other, so the expected map must
            // use labels that are unique.
            counts.put(label, row.getStatValue(IssueCountStatVal.INSTANCE).intValue());
        }
        return counts;
    }

    /** Reviewer has a context on WEB and APP only: SUP issues are irrelevant, the others without one empty. */
    @Test
    void stats1dTellsIrrelevantFromEmpty() throws Exception {
        // The TOTAL row counts every issue: 3 + 1 + 3 + 16 + 7 = 30, so irrelevant issues are
        // included in it, separately from the 16 with no value.
        assertEquals(Map.of("Ada Admin", 3, "Bob Builder", 1, "Carol Chen", 3, "NO VALUE", 16, "IRRELEVANT", 7,
                "TOTAL", 30), stats1d("customfield_10107", "project in (WEB, APP, SUP)"));
    }
}
