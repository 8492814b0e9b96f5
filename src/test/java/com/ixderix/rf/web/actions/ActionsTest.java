package com.ixderix.rf.web.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.ixderix.rf.config.app.PluginConfigUpdatedEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.TestHost;

/** The admin pages' web actions, made from the registered webwork module and run as the host runs them. */
class ActionsTest {
    private static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(false);
    }

    @AfterAll
    static void stop() {
        Host.signIn(null);
        host.close();
    }

    /** A new action of the alias for the user, prepared as the host does before it sets the parameters. */
    private static <A extends JiraWebActionSupport> A action(String alias, String user) throws Exception {
        Host.signIn(user);
        @SuppressWarnings("unchecked")
        A action = (A) Host.createNamed("qrf-actions", "action", "alias", alias);
        if (action instanceof webwork.action.PrepareAction) {
            ((webwork.action.PrepareAction) action).prepare();
        }
        return action;
    }

    private static String run(JiraWebActionSupport action, String command) throws Exception {
        action.setCommand(command);
        return action.execute();
    }

    public static final class Recorder {
        final List<Object> events = new ArrayList<>();

        @EventListener
        public void on(PluginConfigUpdatedEvent event) {
            events.add(event);
        }
    }

    @Test
    void richFilterPagesNeedASignedInUser() throws Exception {
        assertEquals("list", run(action("RichFiltersAdmin", "bob"), "listFilters"));
        assertEquals("filter", run(action("RichFiltersAdmin", "bob"), "editFilter"));
        assertEquals("permissionviolation", run(action("RichFiltersAdmin", null), "listFilters"));
    }

    @Test
    void pluginConfigPageIsForAdministrators() throws Exception {
        assertEquals("success", run(action("RichFiltersPluginConfig", "admin"), "showConfigPage"));
        assertEquals("permissionviolation", run(action("RichFiltersPluginConfig", "bob"), "showConfigPage"));
    }

    /** Valid ids are stored trimmed and announced; a bad list is refused and changes nothing. */
    @Test
    void migrationScopeIsValidatedStoredAndAnnounced() throws Exception {
        Recorder listener = new Recorder();
        List<Object> events = listener.events;
        Host.pluginContext().getBean(EventPublisher.class).register(listener);

        RichFiltersAppMigrationAction update = action("RichFiltersAppMigration", "admin");
        update.setRfInclusionMode("selected");
        update.setSelectedRfs("3, 5,8");
        assertEquals("none", run(update, "updateAppMigrationConfig"));
        assertEquals("RichFiltersAppMigration.jspa", update.getRedirectUrl());
        assertEquals(1, events.size());

        RichFiltersAppMigrationAction bad = action("RichFiltersAppMigration", "admin");
        bad.setRfInclusionMode("except");
        bad.setSelectedRfs("3;x");
        assertEquals("errorMigration", run(bad, "updateAppMigrationConfig"));
        assertTrue(bad.getErrors().containsKey("selectedRfs"));

        RichFiltersAppMigrationAction show = action("RichFiltersAppMigration", "admin");
        assertEquals("successMigration", run(show, "showAppMigrationConfig"));
        assertEquals("selected", show.getRfInclusionMode());
        assertEquals("3,5,8", show.getSelectedRfs());
        assertEquals(1, events.size());
        Host.pluginContext().getBean(EventPublisher.class).unregister(listener);
    }
}
