/*
 * Tests the admin web actions on one host shared by both tests, started once before them and
 * closed after. One test checks which users get each page. The other reads the form token from the
 * migration config page, posts a valid scope, an invalid one, a tokenless change and a non-admin
 * read, and then checks the stored scope. A Recorder registered on the plug-in's event publisher
 * counts how many configuration updates were announced.
 */
package com.ixderix.rf.web.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.ixderix.rf.config.app.PluginConfigUpdatedEvent;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.TestHost;

/** The admin pages' web actions, served by the host at /secure/<alias>!<command>.jspa. */
class ActionsTest {
    /**
     * Base path of the migration action; commands are appended after "!".
     */
    private static final String MIGRATION = "/secure/RichFiltersAppMigration";
    /**
     * Static so the static before-all and after-all hooks can reach it.
     */
    private static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(false);
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    /**
     * Keeps every PluginConfigUpdatedEvent delivered to it, in arrival order.
     */
    public static final class Recorder {
        final List<Object> events = new ArrayList<>();

        @EventListener
        public void on(PluginConfigUpdatedEvent event) {
            events.add(event);
        }
    }

    /** The list page is for signed-in users, the config page for administrators. */
    @Test
    void pagesAreRenderedForTheirUsers() throws Exception {
        // bob is signed in but no administrator, which is enough for the list page.
        HttpResponse<String> list = host.page("GET", "/secure/RichFiltersAdmin!listFilters.jspa", "bob", null);
        assertEquals(200, list.statusCode());
        assertTrue(list.body().contains("<div id=\"qrf-rich-filters-admin\">"), list.body());
        // With no user the list page answers 401 instead of rendering.
        assertEquals(401, host.page("GET", "/secure/RichFiltersAdmin!listFilters.jspa", null, null).statusCode());
        assertEquals(200, host.page("GET", "/secure/RichFiltersPluginConfig!showConfigPage.jspa", "admin", null).statusCode());
        assertEquals(403, host.page("GET", "/secure/RichFiltersPluginConfig!showConfigPage.jspa", "bob", null).statusCode());
    }

    /** Valid ids are stored trimmed and announced; a bad list, a missing token or a non-admin change nothing. */
    @Test
    void migrationScopeIsValidatedStoredAndAnnounced() throws Exception {
        // Registered before any post, so every announcement in this test is recorded.
        Recorder listener = new Recorder();
        Host.pluginContext().getBean(EventPublisher.class).register(listener);
        String form = host.page("GET", MIGRATION + "!showAppMigrationConfig.jspa", "admin", null).body();
        // The token is scraped from the hidden form field and reused for both token-carrying
        // posts.
        Matcher token = Pattern.compile("name=\"atl_token\" value=\"([^\"]+)\"").matcher(form);
        assertTrue(token.find(), form);
        String update = MIGRATION + "!updateAppMigrationConfig.jspa";

        // The "+" is a form-encoded space, so the list arrives as "3, 5,8" and must be stored
        // trimmed as "3,5,8".
        HttpResponse<String> good = host.page("POST", update, "admin", "atl_token=" + token.group(1)
                + "&rfInclusionMode=selected&selectedRfs=3,+5,8");
        // Success redirects to the plain view page.
        assertEquals(302, good.statusCode());
        assertEquals("RichFiltersAppMigration.jspa", good.headers().firstValue("Location").orElseThrow());
        // "3;x" is no valid id list, so the page is rendered again with an error block instead of
        // a redirect.
        HttpResponse<String> bad = host.page("POST", update, "admin", "atl_token=" + token.group(1)
                + "&rfInclusionMode=except&selectedRfs=3;x");
        assertTrue(bad.body().contains("<div class=\"error\">"), bad.body());
        // Without atl_token the change is refused with 403 and nothing is stored.
        assertEquals(403, host.page("POST", update, "admin", "rfInclusionMode=all&selectedRfs=1").statusCode());
        assertEquals(403, host.page("GET", MIGRATION + "!showAppMigrationConfig.jspa", "bob", null).statusCode());

        String shown = host.page("GET", MIGRATION + ".jspa", "admin", null).body();
        assertTrue(shown.contains("<option value=\"selected\" selected>"), shown);
        assertTrue(shown.contains("name=\"selectedRfs\" value=\"3,5,8\""), shown);
        // Of the three posts only the valid one is announced, so exactly one event arrives.
        assertEquals(1, listener.events.size());
        // Unregistered so the recorder does not outlive the test on the shared host.
        Host.pluginContext().getBean(EventPublisher.class).unregister(listener);
    }
}
