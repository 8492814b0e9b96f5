package com.ixderix.rf.collect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.user.ApplicationUser;
import com.ixderix.rf.collect.counter.CounterResultsService;
import com.ixderix.rf.collect.oned.Stats1dResultsService;
import com.ixderix.rf.query.GadgetQuery;
import com.ixderix.rf.query.JqlQuery;
import com.ixderix.rf.query.QueryHelper;
import com.ixderix.rf.stats.axis.item.ValueItem;
import com.ixderix.rf.stats.type.SimpleStatType;
import com.ixderix.rf.stats.type.StatTypeHelper;
import com.ixderix.rf.stats.vals.issue.IssueCountStatVal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;

import standin.Caches;
import standin.Events;
import standin.Locks;
import standin.Main;
import standin.Plugins;
import standin.Settings;
import standin.Soy;
import standin.Unlicensed;
import standin.WebResources;
import standin.data.JiraData;
import standin.index.IssueIndexes;
import standin.index.IssueSearch;
import standin.jira.HostServices;

/**
 * Gadget result services over the stand-in index of the sample data: project WEB has 14 issues (sub-tasks
 * included): 5 "Closed", 3 "In Progress", 2 "Resolved", 2 "Open", 1 "In Review" and 1 "To Do".
 */
class GadgetResultsServicesTest {
    private static GenericApplicationContext host;
    private static GenericApplicationContext plugin;
    private static ApplicationUser bob;

    @BeforeAll
    static void start() throws Exception {
        JiraData data = JiraData.load();
        HostServices jira = new HostServices(data, "10.0.0", "http://127.0.0.1");
        IssueIndexes indexes = new IssueIndexes(data);
        List<Object> services = new ArrayList<>(jira.all());
        services.addAll(data.services("http://127.0.0.1"));
        services.addAll(List.of(indexes, new IssueSearch(data, indexes), new Events(), new Caches(), new Locks(),
                new Settings(), new Unlicensed(), new WebResources(jira.i18n),
                new Plugins(Main.PLUGIN_KEY, "Rich Filters for Jira Dashboards", "1.0.0"), new Soy(),
                new standin.index.ClauseHandlers(data), new standin.index.SavedFilters()));
        host = new GenericApplicationContext();
        for (Object service : services) {
            HostServices.register(service);
            host.getBeanFactory().registerSingleton(service.getClass().getName(), service);
        }
        host.refresh();
        plugin = new GenericApplicationContext(host);
        new XmlBeanDefinitionReader(plugin).loadBeanDefinitions("classpath:dynamic/components/jira.xml");
        for (String name : plugin.getBeanDefinitionNames()) {
            plugin.getBeanDefinition(name).setLazyInit(true);
        }
        plugin.refresh();
        bob = jira.users.getUserByName("bob");
    }

    @AfterAll
    static void stop() {
        plugin.close();
        host.close();
    }

    private static GadgetQuery query(String jql) throws Exception {
        JqlQuery query = JqlQuery.wrap(new JqlQueryParser().parseQuery(jql));
        return new GadgetQuery(plugin.getBean(QueryHelper.class).getBaseQuery(new SearchRequest(query), bob),
                null, null, null, null, plugin.getBean(QueryHelper.class));
    }

    @Test
    void counterCountsTheIssuesOfTheQuery() throws Exception {
        CounterResultsService.CounterResults results = plugin.getBean(CounterResultsService.class)
                .getCounterResults(query("project = WEB"), List.of(IssueCountStatVal.INSTANCE), bob);
        assertEquals(14, results.getHitCount());
        assertEquals(14, results.getCounters().get(0).getValue().intValue());
    }

    @Test
    void stats1dCountsTheIssuesPerStatus() throws Exception {
        SimpleStatType statType = (SimpleStatType) plugin.getBean(StatTypeHelper.class)
                .parseStatType("statuses", null, bob);
        Stats1dResultsService.Stats1dResults<?> results = plugin.getBean(Stats1dResultsService.class)
                .getStats1dResults(query("project = WEB"), statType.getSimpleStatAxis(),
                        List.of(IssueCountStatVal.INSTANCE), false, bob);
        Map<String, Integer> counts = new TreeMap<>();
        for (Stats1dResultsService.Stats1dResults.Row<?> row : results.getRows()) {
            if (row.getAxisItem() instanceof ValueItem) {
                counts.put(((IssueConstant) ((ValueItem<?>) row.getAxisItem()).getValue()).getName(),
                        row.getStatValue(IssueCountStatVal.INSTANCE).intValue());
            }
        }
        assertEquals(Map.of("Closed", 5, "In Progress", 3, "Resolved", 2, "Open", 2, "In Review", 1, "To Do", 1), counts);
    }
}
