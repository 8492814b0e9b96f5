/*
 * Holds known plugin keys as TEMPO_ constants. The Timesheets key stands alone, while the others
 * all share the TEMPO_PACKAGE prefix, for example TEMPO_CORE is com.tempoplugin.tempo-core.
 */
package com.ixderix.rf.util;

import java.util.Set;

public final class TempoPluginConstants {

    // Tempo plugin key prefixes
    public static final String
            TEMPO_PACKAGE = "com.tempoplugin.";

    // Tempo Timesheets plugin key
    public static final String
            TEMPO_TIMESHEETS = "is.origo.jira.tempo-plugin";

    // Known tempo plugin keys
    public static final String
            TEMPO_ACCOUNTS = TEMPO_PACKAGE + "tempo-accounts",
            TEMPO_CORE = TEMPO_PACKAGE + "tempo-core",
            TEMPO_PLANNING_API = TEMPO_PACKAGE + "tempo-plan-core",
            TEMPO_PLATFORM_JIRA = TEMPO_PACKAGE + "tempo-platform-jira",
            TEMPO_PLATFORM_API = TEMPO_PACKAGE + "tempo-platform-api",
            TEMPO_TEAMS = TEMPO_PACKAGE + "tempo-teams";

    /**
     * Gathers each key constant above once, seven in all, including the Timesheets key that lacks
     * the shared prefix.
     */
    public static Set<String> tempoPluginKeys = Immutable.immutableSet(
            TEMPO_TIMESHEETS,
            TEMPO_ACCOUNTS,
            TEMPO_CORE,
            TEMPO_PLANNING_API,
            TEMPO_PLATFORM_API,
            TEMPO_PLATFORM_JIRA,
            TEMPO_TEAMS
    );
}
