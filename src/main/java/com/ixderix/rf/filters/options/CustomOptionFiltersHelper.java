/*
 * Chooses, for one Jira custom field and an optional user, an IssueFieldOptionsFilterHandler based
 * on the complete module key of the field's searcher, or none when the searcher is not supported.
 * The public optFilterHandler wraps getFilterHandler, which first tries the service desk dashboard
 * searchers when that integration reports a valid state, then two keys for searchers without
 * statistics, and finally a switch over the known searcher keys. Each case calls a builder that
 * pairs one keys validator, one clause mapper and one DefaultDynamicOptionsLuceneHandler from the
 * injected factories and wraps them, with the field and its clause name, in a new handler. Single-
 * or multi-valued behaviour is fixed by the case, or else looked up from a set of custom field
 * type keys. Instance state is set once in the constructor, including a flag for Jira 10.5 or
 * later; the sprint builder keeps its caches inside the handler it returns.
 */
package com.ixderix.rf.filters.options;

import com.atlassian.jira.entity.WithId;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.statistics.CascadingOption;
import com.atlassian.jira.issue.customfields.statistics.CustomFieldStattable;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.index.indexers.FieldIndexer;
import com.atlassian.jira.issue.statistics.StatisticsMapper;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.ixderix.rf.collect.lucene.LuceneDocPredicates;
import com.ixderix.rf.filters.options.beans.OptionBeansConverters;
import com.ixderix.rf.filters.options.clause.OptionKeysClauseMapper;
import com.ixderix.rf.filters.options.clause.OptionKeysClauseMappers;
import com.ixderix.rf.filters.options.handlers.IssueFieldOptionsFilterHandler;
import com.ixderix.rf.helpers.FieldsHelper;
import com.ixderix.rf.helpers.StatsMapperHelper;
import com.ixderix.rf.plugin.RichPluginsService;
import com.ixderix.rf.plugin.rfsdd.ServiceDeskDashboards;
import com.ixderix.rf.util.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Registered as a scanned component only under the "jira" profile. After construction the instance
 * holds no mutable state, so one instance can serve any number of fields and users.
 */
@JiraComponent
@Profile("jira")
public final class CustomOptionFiltersHelper {

    /** Built-in custom fields plugin in Jira. */
    private static final String JIRA_FIELDS_PLUGIN = "com.atlassian.jira.plugin.system.customfieldtypes";

    /**
     * Each searcher constant is a plugin key, a colon and a module key, the same form that
     * CustomFieldSearcherModuleDescriptor.getCompleteKey() returns and that the switch in
     * getFilterHandler compares exactly. Any difference in spelling or case means the field gets
     * no handler. Cascading keys are the only ones, with INTENSO_DF_DYNCASCADE_SEARCHER, whose
     * mapper is cast to CascadingOption values.
     */
    private static final String JIRA_CASCADING_SEARCHER =
            JIRA_FIELDS_PLUGIN + ":cascadingselectsearcher";
    /**
     * Group picker searcher; whether the field is single- or multi-valued comes from its type key,
     * and the single "grouppicker" type is in the known single-valued set.
     */
    private static final String JIRA_GROUP_SEARCHER = JIRA_FIELDS_PLUGIN + ":grouppickersearcher";
    private static final String JIRA_LABELS_SEARCHER = JIRA_FIELDS_PLUGIN + ":labelsearcher";
    private static final String JIRA_PROJECT_SEARCHER = JIRA_FIELDS_PLUGIN + ":projectsearcher";
    private static final String JIRA_SELECT_SEARCHER = JIRA_FIELDS_PLUGIN + ":multiselectsearcher";
    /**
     * User picker searcher shared by single and multi user types; the type key decides, and only
     * "userpicker" is listed as single-valued.
     */
    private static final String JIRA_USER_SEARCHER =
            JIRA_FIELDS_PLUGIN + ":userpickergroupsearcher";
    /**
     * Version searcher; routed to versionCustomField, which reads the multiplicity from the field
     * type itself.
     */
    private static final String JIRA_VERSION_SEARCHER = JIRA_FIELDS_PLUGIN + ":versionsearcher";

    /** "Greenhopper" plugin for Jira and Agile. */
    private static final String JIRA_AGILE_PLUGIN = "com.pyxis.greenhopper.jira";

    /**
     * Epic status fields are handled as plain options and are forced to single-valued.
     */
    private static final String JIRA_AGILE_EPIC_STATUS_SEARCHER =
            JIRA_AGILE_PLUGIN + ":gh-epic-status-searcher";
    /**
     * Sprint searcher; its mapper is cast to WithId values so sprints can be resolved and cached
     * by ID.
     */
    private static final String JIRA_AGILE_SPRINT_SEARCHER =
            JIRA_AGILE_PLUGIN + ":gh-sprint-searcher";
    /**
     * Epic link searcher; its mapper is cast to Issue values and its descriptor is used to render
     * names.
     */
    private static final String JIRA_AGILE_EPIC_LINK_SEARCHER =
            JIRA_AGILE_PLUGIN + ":gh-epic-link-searcher";

    /** Portfolio for Teams plugin. */
    private static final String PORTFOLIO_TEAMS_PLUGIN = "com.atlassian.teams";

    /**
     * Spelled out in full; it equals PORTFOLIO_TEAMS_PLUGIN followed by the module key, so the two
     * stay in step only if both are edited together.
     */
    private static final String PORTFOLIO_TEAMS_SEARCHER =
            "com.atlassian.teams:rm-teams-custom-field-team-searcher";

    private static final String VLINKS_PLUGIN = "net.veniture.jira.vLinks";
    /**
     * Issue link searcher whose mapper is cast to Issue values before building the handler.
     */
    private static final String VLINKS_ISSUE_SEARCHER =
            VLINKS_PLUGIN + ":vLinks-stattable-searcher";

    /** Insight plugin for Jira. */
    private static final String INSIGHT_PLUGIN = "com.riadalabs.jira.plugins.insight";

    /**
     * Object searcher; the values are rendered with folded stat HTML and the multiplicity comes
     * from the field type.
     */
    private static final String INSIGHT_SEARCHER =
            INSIGHT_PLUGIN + ":rlabs-customfield-object-searcher";

    private static final String NFEED_PLUGIN = "com.valiantys.jira.plugins.SQLFeed";
    /**
     * Both SQL feed searchers share nfeedCustomField, so any behaviour change there affects both.
     */
    private static final String NFEED_SQL_SEARCHER = NFEED_PLUGIN + ":sqlfeedsearcher";
    /**
     * Variant of the SQL feed searcher; matched in the same switch group as NFEED_SQL_SEARCHER.
     */
    private static final String NFEED_NOLIKE_SEARCHER = NFEED_PLUGIN + ":sqlfeedsearcherwithoutlike";

    private static final String SCRIPT_RUNNER_PLUGIN = "com.onresolve.jira.groovy.groovyrunner";
    /**
     * Multi-group searcher; the case forces multi-valued regardless of the field type.
     */
    private static final String SCRIPT_RUNNER_MULTIGROUP_SEARCHER =
            SCRIPT_RUNNER_PLUGIN + ":multigrouppickersearcher";
    /**
     * Group searcher that the switch forces to single-valued, together with JBCF_GROUP_SEARCHER.
     */
    private static final String SCRIPT_RUNNER_GROUP_SEARCHER =
            SCRIPT_RUNNER_PLUGIN + ":grouppickersearcher";
    /**
     * Multi-user searcher; forced to multi-valued and not globally locked.
     */
    private static final String SCRIPT_RUNNER_MULTIUSER_SEARCHER =
            SCRIPT_RUNNER_PLUGIN + ":multiuserpickersearcher";
    /**
     * User searcher; forced to single-valued and not globally locked.
     */
    private static final String SCRIPT_RUNNER_USER_SEARCHER =
            SCRIPT_RUNNER_PLUGIN + ":userpickersearcher";
    /**
     * The same key also appears as a literal in the branch for searchers without statistics, so
     * the field gets the same handler whether or not its searcher is a CustomFieldStattable.
     */
    private static final String SCRIPT_RUNNER_ISSUE_KEY_SEARCHER =
            SCRIPT_RUNNER_PLUGIN + ":issuekeysearcher";
    // Fields below may be either single-valued or multi-valued.
    private static final String SCRIPT_RUNNER_PICKER_SEARCHER =
            SCRIPT_RUNNER_PLUGIN + ":configurablePickerSearcher";
    /**
     * Database picker searcher; its handler ignores the mapper's Lucene field and indexes by the
     * field id.
     */
    private static final String SCRIPT_RUNNER_DATABASE_PICKER_SEARCHER =
            SCRIPT_RUNNER_PLUGIN + ":configurableDbPickerSearcher";

    private static final String INTENSO_DF_PLUGIN = "com.intenso.jira.plugin.dynamic-forms";
    /**
     * Dynamic cascading searcher; shares the cascading case and its unchecked cast with
     * JIRA_CASCADING_SEARCHER.
     */
    private static final String INTENSO_DF_DYNCASCADE_SEARCHER =
            INTENSO_DF_PLUGIN + ":dynamiccascadingselectsearcher";
    /**
     * Checkbox values can hold several options, so this key sits in the forced multi-valued group.
     */
    private static final String INTENSO_DF_DYNCHECKBOX_SEARCHER =
            INTENSO_DF_PLUGIN + ":dynamiccheckboxsearcher";
    /**
     * Radio values hold one option, so this key sits in the forced single-valued group.
     */
    private static final String INTENSO_DF_DYNRADIO_SEARCHER =
            INTENSO_DF_PLUGIN + ":dynamicradiosearcher";
    /**
     * Forced multi-valued, together with the other multi-select and checkbox searchers of this
     * plugin.
     */
    private static final String INTENSO_DF_DYNMULTISELECT_SEARCHER =
            INTENSO_DF_PLUGIN + ":dynamicmultiselectsearcher";
    /**
     * Forced single-valued, together with the other single-select and radio searchers of this
     * plugin.
     */
    private static final String INTENSO_DF_DYNSELECT_SEARCHER =
            INTENSO_DF_PLUGIN + ":dynamicselectsearcher";
    /**
     * Secured multi-select; forced multi-valued like the dynamic multi-select.
     */
    private static final String INTENSO_DF_SECUREDMULTISELECT_SEARCHER =
            INTENSO_DF_PLUGIN + ":securedmultiselect-searcher";
    /**
     * Secured single-select; forced single-valued like the dynamic select.
     */
    private static final String INTENSO_DF_SECUREDSELECT_SEARCHER =
            INTENSO_DF_PLUGIN + ":securedselect-searcher";

    private static final String LABEL_MANAGER_PLUGIN = "rs.codecentric.label-manager-project";
    /**
     * Handled exactly like Jira labels: field id as the Lucene field and a multi-valued label
     * clause mapper.
     */
    private static final String LABEL_MANAGER_SEARCHER =
            LABEL_MANAGER_PLUGIN + ":labelManagerCustomFieldSearcher";

    private static final String CUSTOMFIELDS_PLUSPLUS_PLUGIN = "com.deniz.jira.customfields";
    /**
     * Multi-select searcher whose multiplicity still comes from the type key, so the plugin's
     * single-select and radio types, which use this searcher, stay single-valued.
     */
    private static final String CUSTOMFIELDS_PLUSPLUS_SEARCHER =
            CUSTOMFIELDS_PLUSPLUS_PLUGIN + ":multi-select-searcher";

    private static final String TEMPO_ACCOUNTS_PLUGIN = "com.tempoplugin.tempo-accounts";
    /**
     * Accounts searcher; its handler maps keys as operands and counts all documents.
     */
    private static final String TEMPO_ACCOUNTS_SEARCHER =
            TEMPO_ACCOUNTS_PLUGIN + ":accounts.searcher";

    private static final String TEMPO_TEAMS_PLUGIN = "com.tempoplugin.tempo-teams";
    /**
     * Team searcher; its handler renders names through the searcher's stat HTML.
     */
    private static final String TEMPO_TEAMS_SEARCHER = TEMPO_TEAMS_PLUGIN + ":team.searcher";

    private static final String POWER_DATABASE_PLUGIN = "com.keplerrominfo.jira.plugins.databasecf";
    /**
     * Exact-text searcher; values are treated as plain string keys and as single-valued.
     */
    private static final String POWER_DATABASE_EXACT_SEARCHER =
            POWER_DATABASE_PLUGIN + ":databaseInputETSearcher";

    private static final String EASY_LINKS_PLUGIN = "com.codedpoetry.easylinks.easy-links";
    /**
     * Text searcher for issue links; values are issue keys and checked for the user.
     */
    private static final String EASY_LINKS_TEXT_SEARCHER = EASY_LINKS_PLUGIN + ":text-searcher";

    private static final String COLORFIELDS_PLUGIN = "ru.andreymarkelov.atlas.plugins.colorfields";
    /**
     * Color searcher; handled as single-valued options.
     */
    private static final String COLORFIELDS_COLOR_SEARCHER =
            COLORFIELDS_PLUGIN + ":color-searcher";

    private static final String PROJECT_SPECIFIC_SELECT_PLUGIN =
            "jira.plugin.projectspecificselectfield.jpssf";
    /**
     * Select searcher whose multiplicity comes from the type key; ":singlecftype" is the one
     * listed single-valued type.
     */
    private static final String PROJECT_SPECIFIC_SELECT_SEARCHER =
            PROJECT_SPECIFIC_SELECT_PLUGIN + ":multiselectsearcher";

    private static final String PROFIELDS_PLUGIN = "com.deiser.jira.profields";
    /**
     * Shared prefix for both the searcher keys below and the type keys in
     * KNOWN_SINGLE_VALUED_CUSTOM_FIELD_TYPES, so changing it changes both at once.
     */
    private static final String PROFIELDS_PREFIX = PROFIELDS_PLUGIN + ":profields.customfield.type.";
    private static final String PROFIELDS_STATUS_SEARCHER = PROFIELDS_PREFIX + "status.searcher";
    private static final String PROFIELDS_PRIORITY_SEARCHER = PROFIELDS_PREFIX + "priority.searcher";
    private static final String PROFIELDS_USER_SEARCHER = PROFIELDS_PREFIX + "user.searcher";
    private static final String PROFIELDS_PROJECT_SEARCHER = PROFIELDS_PREFIX + "project.searcher";
    /**
     * List searcher; unlike status and priority it reads the multiplicity from the type, where
     * "list" and "list.ext" are listed single-valued.
     */
    private static final String PROFIELDS_LIST_SEARCHER = PROFIELDS_PREFIX + "list.searcher";

    private static final String MULTICASCADE_PLUGIN = "com.sourcesense.jira.plugin.cascadingselect";
    /**
     * Multi-level cascading searcher; the clause mapper uses a match mode instead of a
     * multiplicity.
     */
    private static final String MULTICASCADE_SEARCHER = MULTICASCADE_PLUGIN + ":multi-level-cascading-select-searcher";

    private static final String CATWORKX_ISSUEPICKER_PLUGIN = "de.catworkx.jira.plugins.cwx-issue-picker";
    /**
     * Issue picker searcher; its mapper is cast to Issue values and its clauses are always
     * multi-valued.
     */
    private static final String CATWORKX_ISSUEPICKER_SEARCHER = CATWORKX_ISSUEPICKER_PLUGIN + ":issue-picker-searcher";

    private static final String JBCF_PLUGIN = "com.jibrok.jira.plugins.calculated-custom-fields";
    /**
     * Group searcher forced to single-valued, sharing the case with SCRIPT_RUNNER_GROUP_SEARCHER.
     */
    private static final String JBCF_GROUP_SEARCHER = JBCF_PLUGIN + ":group-picker-searcher";

    private static final String XRAY_PLUGIN = "com.xpandit.plugins.xray";
    /**
     * Multi-string searcher whose string values are treated as issue keys, possibly empty, always
     * multi-valued.
     */
    private static final String XRAY_MULTISTRING_SEARCHER = XRAY_PLUGIN + ":multistringsearcher";

    /**
     * Custom field types known to be '{@link MultiValuedOption#SINGLE_VALUED single-valued}'.
     */
    // CSOFF: StringLiteralsConcatenationCheck
    private static final Set<String> KNOWN_SINGLE_VALUED_CUSTOM_FIELD_TYPES =
            Stream.of(
                    "com.onresolve.jira.groovy.groovyrunner:single-issue-picker-cf",
                    "com.onresolve.jira.groovy.groovyrunner:single-database-picker-cf",
                    "com.deniz.jira.customfields:single-select",
                    "com.deniz.jira.customfields:cf-radiobutton",
                    "com.riadalabs.jira.plugins.insight:rlabs-customfield-object",
                    "com.riadalabs.jira.plugins.insight:rlabs-customfield-object-reference",
                    // Jira
                    JIRA_FIELDS_PLUGIN + ":select", // "select drop down"
                    JIRA_FIELDS_PLUGIN + ":radiobuttons",
                    JIRA_FIELDS_PLUGIN + ":project",
                    JIRA_FIELDS_PLUGIN + ":version",
                    JIRA_FIELDS_PLUGIN + ":userpicker",
                    JIRA_FIELDS_PLUGIN + ":grouppicker",
                    // Profields
                    PROFIELDS_PREFIX + "status",
                    PROFIELDS_PREFIX + "priority",
                    PROFIELDS_PREFIX + "user",
                    PROFIELDS_PREFIX + "project",
                    PROFIELDS_PREFIX + "list",
                    PROFIELDS_PREFIX + "list.ext",
                    // tempo
                    TEMPO_ACCOUNTS_PLUGIN + ":accounts.customfield",
                    TEMPO_TEAMS_PLUGIN + ":team.customfield",
                    // misc
                    PROJECT_SPECIFIC_SELECT_PLUGIN + ":singlecftype",
                    VLINKS_PLUGIN + ":vLinks-single-cf",
                    EASY_LINKS_PLUGIN + ":com.codedpoetry.easylinks.easy-links.configurable-single-issue-picker")
                    /*
                     * All other field types default to multi-valued.
                     */
                    .collect(Utils.toImmutableSet());
    // CSON: StringLiteralsConcatenationCheck

    private static final Logger log = Utils.getLogger(CustomOptionFiltersHelper.class);

    /**
     * Supplies the clause name that every handler uses, resolved per user.
     */
    private final FieldsHelper fieldsHelper;
    /**
     * Turns a statistics mapper into the name of the Lucene field that its values are read from.
     */
    private final StatsMapperHelper statsMapperHelper;
    /**
     * Source of the service desk dashboard state checked before the searcher switch.
     */
    private final RichPluginsService pluginsService;
    /**
     * Together with the next two factories, provides the three parts that every builder pairs into
     * a handler: a keys validator, a clause mapper and a bean converter for the Lucene handler.
     */
    private final OptionKeysValidators keysValidators;
    private final OptionKeysClauseMappers clauseMappers;
    private final OptionBeansConverters beansConverters;

    /**
     * true when the Jira version is 10.5 or later
     */
    private final boolean jiraVersionAtLeast10_5;

    /**
     * Built by Spring; BuildUtilsInfo is imported from the host application, and the other parts
     * are components of this plugin.
     */
    @Autowired
    public CustomOptionFiltersHelper(
            @JiraImport final BuildUtilsInfo buildInfo,
            final FieldsHelper fieldsHelper,
            final StatsMapperHelper statsMapperHelper,
            final RichPluginsService pluginsService,
            final OptionKeysValidators keysValidators,
            final OptionKeysClauseMappers clauseMappers,
            final OptionBeansConverters beansConverters) {
        this.fieldsHelper = fieldsHelper;
        this.statsMapperHelper = statsMapperHelper;
        this.keysValidators = keysValidators;
        this.clauseMappers = clauseMappers;
        this.beansConverters = beansConverters;
        this.pluginsService = pluginsService;

        // The first two entries are taken as major and minor version. For [10, 4] the flag is
        // false; for [10, 5], [10, 7] or [11, 0] it is true; for [9, 17] it is false because the
        // major part is checked first.
        final int[] versionNumbers = buildInfo.getVersionNumbers();
        this.jiraVersionAtLeast10_5 =
                (versionNumbers[0] > 10) || ((versionNumbers[0] == 10) && (versionNumbers[1] >= 5));
    }

    /**
     * Public entry point. Any exception thrown while examining the field, including from a
     * searcher or mapper, is logged and turned into Optional.empty(), as is a null result for an
     * unsupported or incomplete searcher, so callers only need to handle an empty Optional.
     */
    public Optional<IssueFieldOptionsFilterHandler> optFilterHandler(
            final CustomField field,
            @Nullable final ApplicationUser user) {
        try {
            return Optional.ofNullable(getFilterHandler(field, user));
        } catch (final Exception ex) {
            // The message is only built when warnings are enabled, so the string work is skipped
            // otherwise.
            if (log.isWarnEnabled()) {
                final StringBuilder sb =
                        new StringBuilder("Unexpected exception encountered examining field '");
                // The message names the field, its id and its type key, for example "... examining
                // field 'Team' (customfield_10100, <type key>)", which tells which plugin's field
                // failed.
                sb.append(field.getName())
                        .append("' (")
                        .append(field.getId())
                        .append(", ")
                        .append(field.getCustomFieldType().getKey())
                        .append(")");
                log.warn(sb.toString(), ex);
            }
            return Optional.empty();
        }
    }

    /**
     * Returns null whenever no handler fits. Order matters: service desk keys are checked before
     * the stattable test, so those fields need no statistics mapper; the switch is only reached
     * for stattable searchers.
     */
    private @Nullable IssueFieldOptionsFilterHandler getFilterHandler(
            final CustomField field,
            @Nullable final ApplicationUser user) {
        // Resolved before the null checks below, so it is worked out even for fields that end up
        // with no handler.
        final String clauseName = fieldsHelper.getUniqueClauseName(field, user);

        final CustomFieldSearcher searcher = field.getCustomFieldSearcher();
        // A field without a searcher cannot be filtered on, so there is no handler.
        if (null == searcher) {
            return null;
        }

        final CustomFieldSearcherModuleDescriptor moduleDescriptor = searcher.getDescriptor();
        if (null == moduleDescriptor) {
            return null;
        }

        // All matching below, in the service desk checks, the literal checks and the switch, uses
        // this complete key.
        final String searcherModuleKey = moduleDescriptor.getCompleteKey();
        if (null == searcherModuleKey) {
            return null;
        }

        // When the dashboard state is not valid, sdd is null and all three service desk branches
        // are skipped; their fields then only get a handler if their key also matches one of the
        // later checks.
        final ServiceDeskDashboards sdd =
                pluginsService.getServiceDeskDashboardsState().valid().orElse(null);
        if (null != sdd) {
            // Taken from the first related indexer only; null when the searcher reports no
            // indexers.
            @Nullable
            final String luceneField =
                    searcher.getSearchInformation().getRelatedIndexers().stream()
                            .map(FieldIndexer::getDocumentFieldId)
                            .findFirst()
                            .orElse(null);

            // The participants branch needs a Lucene field; without one it is skipped and the key
            // is tried against the organization and request type keys and then the later checks.
            if (null != luceneField
                    && sdd.getRequestParticipantsSearcherModuleKey()
                    .filter(searcherModuleKey::equals)
                    .isPresent()) {
                // Participants are treated as a multi-valued user field counted over all
                // documents.
                return userCustomField(
                        field,
                        clauseName,
                        luceneField,
                        true /* globally locked */,
                        MultiValuedOption.MULTI_VALUED);
            } else if (sdd.getOrganizationSearcherModuleKey()
                    .filter(searcherModuleKey::equals)
                    .isPresent()) {

                // Once the organization key matches, the result is final: without a name function
                // the method returns null here and the switch below is never tried.
                return sdd.getOrganizationNameFunc()
                        .map(
                                nameFunc ->
                                        organizationField(
                                                field,
                                                clauseName,
                                                luceneField, // may be null, superseded by 10.5+
                                                field.getId(),
                                                id -> nameFunc.apply(id, user)))
                        .orElse(null);
            } else if (sdd.getRequestTypeSearcherModuleKey()
                    .filter(searcherModuleKey::equals)
                    .isPresent()) {
                // Same pattern as organizations: a matched key with no name function gives no
                // handler rather than falling through.
                return sdd.getRequestTypeNameFunc()
                        .map(
                                keyNameFunc ->
                                        requestTypeField(
                                                field,
                                                clauseName,
                                                luceneField,
                                                field.getId(),
                                                keyNameFunc,
                                                sdd.isRequestTypePrettyJqlAllowed()))
                        .orElse(null);
            }
        }

        // Searchers without statistics have no mapper to read a Lucene field from; only the two
        // issue-picker keys below are supported, and they use the field id instead.
        if (!(searcher instanceof CustomFieldStattable)) {
            if ("com.onresolve.jira.groovy.groovyrunner:issuekeysearcher"
                    .equals(searcherModuleKey)) {
                // The issue key searcher is fixed to single-valued.
                return scriptRunnerIssueField(
                        field, clauseName, user, MultiValuedOption.SINGLE_VALUED);
            } else if ("com.onresolve.jira.groovy.groovyrunner:configurablePickerSearcher"
                    .equals(searcherModuleKey)) {
                // The configurable picker may be single- or multi-valued, so its type key decides.
                return scriptRunnerIssueField(field, clauseName, user, multiValuedOption(field));
            }
            return null;
        }

        // The mapper is asked for this particular field; a null mapper means no handler.
        final StatisticsMapper<@Nullable ?> statsMapper =
                ((CustomFieldStattable) searcher).getStatisticsMapper(field);
        if (null == statsMapper) {
            return null;
        }

        // Every switch case below except labels, script runner issue and database picker, which
        // use the field id, and the script runner user and group searchers, reads values from this
        // field name.
        final String luceneField = Utils.nn(statsMapperHelper.getForMapper(statsMapper));

        // CSOFF: MultipleStringLiterals
        switch (searcherModuleKey) {
            // Project values are checked and converted for the given user.
            case JIRA_PROJECT_SEARCHER:
                return projectCustomField(
                        field, clauseName, luceneField, multiValuedOption(field), user);
            // Not globally locked, so only documents passing fieldRelevant(field) are counted;
            // multiplicity comes from the type key.
            case JIRA_USER_SEARCHER:
                return userCustomField(
                        field,
                        clauseName,
                        luceneField,
                        false /* not globally locked */,
                        multiValuedOption(field));
            // Fixed to single-valued whatever the field type says.
            case SCRIPT_RUNNER_USER_SEARCHER:
                // inherently single-valued
                return userCustomField(
                        field,
                        clauseName,
                        luceneField,
                        false /* not globally locked */,
                        MultiValuedOption.SINGLE_VALUED);
            // Fixed to multi-valued whatever the field type says.
            case SCRIPT_RUNNER_MULTIUSER_SEARCHER:
                // inherently multi-valued
                return userCustomField(
                        field,
                        clauseName,
                        luceneField,
                        false /* not globally locked */,
                        MultiValuedOption.MULTI_VALUED);
            // Globally locked, so every document is counted instead of only those relevant to the
            // field.
            case PROFIELDS_USER_SEARCHER:
                return userCustomField(
                        field,
                        clauseName,
                        luceneField,
                        true /* globally locked */,
                        multiValuedOption(field));
            // Both keys share one handler shape, fixed to single-valued.
            case SCRIPT_RUNNER_GROUP_SEARCHER:
            case JBCF_GROUP_SEARCHER:
                // inherently single-valued
                return groupCustomField(
                        field, clauseName, luceneField, MultiValuedOption.SINGLE_VALUED);
            // Multiplicity follows the type key; "grouppicker" gives single-valued, other types
            // multi-valued.
            case JIRA_GROUP_SEARCHER:
                return groupCustomField(field, clauseName, luceneField, multiValuedOption(field));
            // Fixed to multi-valued whatever the field type says.
            case SCRIPT_RUNNER_MULTIGROUP_SEARCHER:
                // inherently multi-valued
                return groupCustomField(
                        field, clauseName, luceneField, MultiValuedOption.MULTI_VALUED);
            // The mapper's Lucene field is not passed; labelsCustomField reads the field id
            // instead.
            case JIRA_LABELS_SEARCHER:
            case LABEL_MANAGER_SEARCHER:
                return labelsCustomField(field, clauseName);
            // Multiplicity is not passed here; versionCustomField looks it up itself.
            case JIRA_VERSION_SEARCHER:
                return versionCustomField(field, clauseName, luceneField);
            // All five keys share one options handler fixed to single-valued.
            case JIRA_AGILE_EPIC_STATUS_SEARCHER:
            case INTENSO_DF_SECUREDSELECT_SEARCHER:
            case INTENSO_DF_DYNSELECT_SEARCHER:
            case INTENSO_DF_DYNRADIO_SEARCHER:
            case COLORFIELDS_COLOR_SEARCHER:
                // inherently single-valued
                return optionsCustomField(
                        field, clauseName, luceneField, MultiValuedOption.SINGLE_VALUED);
            // All three keys share one options handler fixed to multi-valued.
            case INTENSO_DF_SECUREDMULTISELECT_SEARCHER:
            case INTENSO_DF_DYNMULTISELECT_SEARCHER:
            case INTENSO_DF_DYNCHECKBOX_SEARCHER:
                // inherently multi-valued
                return optionsCustomField(
                        field, clauseName, luceneField, MultiValuedOption.MULTI_VALUED);
            // These three select searchers serve both single and multi types, so the type key
            // decides.
            case CUSTOMFIELDS_PLUSPLUS_SEARCHER:
            case PROJECT_SPECIFIC_SELECT_SEARCHER:
            case JIRA_SELECT_SEARCHER: // multi-select
                return optionsCustomField(
                        field, clauseName, luceneField, multiValuedOption(field));
            // The unchecked cast only holds if these searchers' mappers yield CascadingOption
            // values; the braces scope the local variable to this case.
            case INTENSO_DF_DYNCASCADE_SEARCHER:
            case JIRA_CASCADING_SEARCHER: {
                @SuppressWarnings("unchecked")
                final StatisticsMapper<@Nullable CascadingOption> cascadingMapper =
                        (StatisticsMapper<@Nullable CascadingOption>) statsMapper;
                return cascadingCustomField(field, clauseName, luceneField, cascadingMapper);
            }
            // The descriptor is passed so epic names can be rendered from the searcher's stat
            // HTML.
            case JIRA_AGILE_EPIC_LINK_SEARCHER: {
                @SuppressWarnings("unchecked")
                final StatisticsMapper<@Nullable Issue> epicMapper =
                        (StatisticsMapper<@Nullable Issue>) statsMapper;
                return epicCustomField(
                        field, clauseName, luceneField, moduleDescriptor, epicMapper, user);
            }
            // The cast to WithId lets the sprint builder cache sprints by their id.
            case JIRA_AGILE_SPRINT_SEARCHER: {
                @SuppressWarnings("unchecked")
                final StatisticsMapper<@Nullable WithId> sprintMapper =
                        (StatisticsMapper<@Nullable WithId>) statsMapper;
                return sprintCustomField(
                        field, clauseName, luceneField, sprintMapper, moduleDescriptor);
            }
            // The mapper, descriptor and type-based multiplicity are all needed for the folded
            // stat HTML rendering.
            case INSIGHT_SEARCHER:
                return insightCustomField(
                        field,
                        clauseName,
                        luceneField,
                        statsMapper,
                        moduleDescriptor,
                        multiValuedOption(field));
            // Both SQL feed keys build the same handler.
            case NFEED_SQL_SEARCHER:
            case NFEED_NOLIKE_SEARCHER:
                return nfeedCustomField(field, clauseName, luceneField, statsMapper);
            // The exact-text handler needs no mapper; keys are compared as strings.
            case POWER_DATABASE_EXACT_SEARCHER:
                return exactTextCustomField(field, clauseName, luceneField);
            // Accounts take their multiplicity from the type key, where ":accounts.customfield" is
            // listed single-valued.
            case TEMPO_ACCOUNTS_SEARCHER:
                return tempoAccountsField(
                        field, clauseName, luceneField, statsMapper, multiValuedOption(field));
            // Teams are rendered by stat HTML, so the descriptor is passed too.
            case TEMPO_TEAMS_SEARCHER:
                return tempoTeamField(
                        field,
                        clauseName,
                        luceneField,
                        statsMapper,
                        moduleDescriptor,
                        multiValuedOption(field));
            // Issue link text values are handled as issue keys for this user.
            case EASY_LINKS_TEXT_SEARCHER:
                return simpleIssueLinkField(
                        field, clauseName, luceneField, multiValuedOption(field), user);
            // Uses the same keys validator and clause mapper as Jira project fields but converts
            // values through the mapper.
            case PROFIELDS_PROJECT_SEARCHER:
                return profieldsProjectField(
                        field, clauseName, luceneField, statsMapper, multiValuedOption(field), user);
            // Status and priority share one handler fixed to single-valued.
            case PROFIELDS_STATUS_SEARCHER:
            case PROFIELDS_PRIORITY_SEARCHER:
                return profieldsOptionField(
                        field,
                        clauseName,
                        luceneField,
                        statsMapper,
                        moduleDescriptor,
                        MultiValuedOption.SINGLE_VALUED);
            // Unlike status and priority, list fields take their multiplicity from the type key.
            case PROFIELDS_LIST_SEARCHER:
                return profieldsOptionField(
                        field,
                        clauseName,
                        luceneField,
                        statsMapper,
                        moduleDescriptor,
                        multiValuedOption(field));
            // No multiplicity is passed; the handler uses a match mode instead.
            case MULTICASCADE_SEARCHER:
                return multiLevelCascadeField(
                        field, clauseName, luceneField, statsMapper, moduleDescriptor);
            // The cast to Issue values is unchecked; the handler renders issues through stat HTML.
            case CATWORKX_ISSUEPICKER_SEARCHER: {
                @SuppressWarnings("unchecked")
                final StatisticsMapper<@Nullable Issue> issueMapper =
                        (StatisticsMapper<@Nullable Issue>) statsMapper;
                return teamworkxIssuePickerField(
                        field, clauseName, luceneField, issueMapper, moduleDescriptor, user);
            }
            // String values are treated as issue keys, may be empty and are always multi-valued.
            case XRAY_MULTISTRING_SEARCHER:
                return stringMapperIssueKeyField(
                        field,
                        clauseName,
                        luceneField,
                        statsMapper,
                        NonEmptyOption.MIGHT_HAVE_EMPTY_VALUES,
                        MultiValuedOption.MULTI_VALUED,
                        user);
            // Goes through the generic stat-HTML handler, possibly empty and single-valued.
            case PORTFOLIO_TEAMS_SEARCHER:
                return ambiguousCustomField(
                        field,
                        clauseName,
                        luceneField,
                        statsMapper,
                        moduleDescriptor,
                        NonEmptyOption.MIGHT_HAVE_EMPTY_VALUES,
                        MultiValuedOption.SINGLE_VALUED);
            // Same handler as the literal check for searchers without statistics, so the result
            // does not depend on whether the searcher is stattable.
            case SCRIPT_RUNNER_ISSUE_KEY_SEARCHER:
                return scriptRunnerIssueField(
                        field, clauseName, user, MultiValuedOption.SINGLE_VALUED);
            // Same as the literal configurable picker check above; multiplicity from the type key.
            case SCRIPT_RUNNER_PICKER_SEARCHER:
                return scriptRunnerIssueField(field, clauseName, user, multiValuedOption(field));
            // The mapper's Lucene field is not passed; the database handler uses the field id.
            case SCRIPT_RUNNER_DATABASE_PICKER_SEARCHER:
                return scriptRunnerDatabaseField(
                        field, clauseName, statsMapper, moduleDescriptor, multiValuedOption(field));
            // The cast to Issue values is unchecked; multiplicity comes from the type key, where
            // ":vLinks-single-cf" is single-valued.
            case VLINKS_ISSUE_SEARCHER: {
                @SuppressWarnings("unchecked")
                final StatisticsMapper<@Nullable Issue> issueLinkMapper =
                        (StatisticsMapper<@Nullable Issue>) statsMapper;
                return vLinksIssueLinkField(
                        field, clauseName, luceneField, issueLinkMapper, multiValuedOption(field), user);
            }
        }
        // CSON: MultipleStringLiterals

        if (log.isTraceEnabled()) {
            // Unknown keys are common and expected, so they are only logged at trace level before
            // returning null.
            log.trace(
                    "Unsupported searcher key {} for field {} ({})",
                    searcherModuleKey,
                    field.getId(),
                    field.getName());
        }
        return null;
    }

    /**
     * Matches the field's type key, not its searcher key, exactly against
     * KNOWN_SINGLE_VALUED_CUSTOM_FIELD_TYPES; anything not listed counts as multi-valued. For
     * example a type key ending ":select" gives SINGLE_VALUED, while one ending ":multiselect" is
     * not listed and gives MULTI_VALUED.
     */
    private static MultiValuedOption multiValuedOption(final CustomField field) {
        final String customFieldTypeKey = field.getCustomFieldType().getKey();
        return KNOWN_SINGLE_VALUED_CUSTOM_FIELD_TYPES.contains(customFieldTypeKey)
                ? MultiValuedOption.SINGLE_VALUED
                : MultiValuedOption.MULTI_VALUED;
    }

    /**
     * Shared by every user searcher. When lockedGlobalField is true, LuceneDocPredicates.ANY_DOC
     * counts every document; otherwise only documents passing fieldRelevant(field) are used.
     * Values may be empty, and the caller decides the multiplicity.
     */
    private IssueFieldOptionsFilterHandler userCustomField(
            final CustomField field,
            final String clauseName,
            final String luceneField,
            final boolean lockedGlobalField,
            final MultiValuedOption multiValuedOption) {

        final FilterOptionKeysValidator keysValidator = keysValidators.getUserKeyValidator();
        final DynamicOptionsLuceneHandler luceneHandler =
                new DefaultDynamicOptionsLuceneHandler(
                        luceneField,
                        beansConverters.forUser(null, null),
                        lockedGlobalField ? LuceneDocPredicates.ANY_DOC : LuceneDocPredicates.fieldRelevant(field));
        final OptionKeysClauseMapper clauseMapper =
                clauseMappers.forUser(
                        NonEmptyOption.MIGHT_HAVE_EMPTY_VALUES, multiValuedOption);

        return new IssueFieldOptionsFilterHandler(
                field, clauseName, keysValidator, clauseMapper, luceneHandler);
    }

    /**
     * Validation and JQL both use version IDs; the multiplicity is read from the field type here
     * rather than passed in.
     */
    private IssueFieldOptionsFilterHandler versionCustomField(
            final CustomField field, final String clauseName, final String luceneField) {

        final FilterOptionKeysValidator keysValidator = keysValidators.getVersionIdValidator();
        // JQL for versions refers to version ID keys
        final DynamicOptionsLuceneHandler luceneHandler =
                new DefaultDynamicOptionsLuceneHandler(
                        luceneField,
                        beansConverters.forVersion(null),
                        LuceneDocPredicates.fieldRelevant(field));
        final OptionKeysClauseMapper clauseMapper = clauseMappers.forVersion(multiValuedOption(field));

        return new IssueFieldOptionsFilterHandler(
                field, clauseName, keysValidator, clauseMapper, luceneHandler);
    }

    /**
     * Takes no Lucene field argument: labels are indexed under the field id, and the clause mapper
     * is always multi-valued.
     */
    private IssueFieldOptionsFilterHandler labelsCustomField(
            final CustomField field, final String clauseName) {

        final FilterOptionKeysValidator keysValidator = keysValidators.getLabelTextValidator();
        // JQL for labels refers to string values; option keys ARE their own Lucene strings
        final String luceneField = Utils.nn(field.getId());
        final DynamicOptionsLuceneHandler luceneHandler =
                new DefaultDynamicOptionsLuceneHandler(
                        luceneField, beansConverters.forLabels(null), LuceneDocPredicates.fieldRelevant(field));
        final OptionKeysClauseMapper clauseMapper = clauseMappers.forLabels(true /* multi-valued */);

        return new IssueFieldOptionsFilterHandler(
                field, clauseName, keysValidator, clauseMapper, luceneHandler);
    }

    /**
     * Project keys are checked and converted for the given user, who may be null; empty values are
     * allowed.
     */
    private IssueFieldOptionsFilterHandler projectCustomField(
            final CustomField field,
            final String clauseName,
            final String luceneField,
            final MultiValuedOption multiValuedOption,
            @Nullable final ApplicationUser user) {

        final FilterOptionKeysValidator keysValidator = keysValidators.getProjectKeyValidator(true, user);
        final DynamicOptionsLuceneHandler luceneHandler =
                new DefaultDynamicOptionsLuceneHandler(
                        luceneField,
                        beansConverters.forProjectCustomField(user),
                        LuceneDocPredicates.fieldRelevant(field));
        final OptionKeysClauseMapper clauseMapper =
                clauseMappers.forProject(NonEmptyOption.MIGHT_HAVE_EMPTY_VALUES, multiValuedOption);

        return new IssueFieldOptionsFilterHandler(
                field, clauseName, keysValidator, clauseMapper, luceneHandler);
    }

    /**
     * Group names are validated and converted without a user, unlike projects and issues.
     */
    private IssueFieldOptionsFilterHandler groupCustomField(
            final CustomField field,
            final String clauseName,
            final String luceneField,
            final MultiValuedOption multiValuedOption) {
        final FilterOptionKeysValidator keysValidator = keysValidators.getGroupValidator();
        final DynamicOptionsLuceneHandler luceneHandler =
                new DefaultDynamicOptionsLuceneHandler(
                        luceneField,
                        beansConverters.forGroupField(),
                        LuceneDocPredicates.fieldRelevant(field));
        final OptionKeysClauseMapper clauseMapper = clauseMappers.forGroup(multiValuedOption);

        return new IssueFieldOptionsFilterHandler(
                field, clauseName, keysValidator, clauseMapper, luceneHandler);
    }

    /**
     * Validator and converter are both bound to this field, so option ids are checked against and
     * resolved from this field's own options.
     */
    @SuppressWarnings("null") // it IS @Nonnull or shouldn't be
    private IssueFieldOptionsFilterHandler optionsCustomField(
            final CustomField field,
            final String clauseName,
            final String luceneField,
            final MultiValuedOption multiValuedOption) {

        final FilterOptionKeysValidator keysValidator = keysValidators.getOptionIdValidator(field);
        // JQL for options refers to string option values; Lucene is by option key
        final OptionKeysClauseMapper clauseMapper = clauseMappers.forOptions(multiValuedOption);

        final DynamicOptionsLuceneHandler luceneHandler =
                new DefaultDynamicOptionsLuceneHandler(
                        luceneField,
                        beansConverters.forOptions(field),
                        LuceneDocPredicates.fieldRelevant(field));

        return new IssueFieldOptionsFilterHandler(
                field, clauseName, keysValidator, clauseMapper, luceneHandler);
    }

    /**
     * The mapper is handed to the converter so that parent and child options can be rendered; the
     * cascading clause mapper needs no multiplicity.
     */
    private IssueFieldOptionsFilterHandler cascadingCustomField(
            final CustomField field,
            final String clauseName,
            final String luceneField,
            final StatisticsMapper<@Nullable CascadingOption> statsMapper) {

        final FilterOptionKeysValidator keysValidator = keysValidators.getOptionIdValidator(field);
        // JQL for options refers to string option values; Lucene is by option key
        final OptionKeysClauseMapper clauseMapper = clauseMappers.forCascadingOptions();

        final DynamicOptionsLuceneHandler luceneHandler =
                new DefaultDynamicOptionsLuceneHandler(
                        luceneField,
                        beansConverters.forCascadingOptions(field, statsMapper),
                        LuceneDocPredicates.fieldRelevant(field));

        return new IssueFieldOptionsFilterHandler(
                field, clauseName, keysValidator, clauseMapper, luceneHandler);
    }

    /**
     * Counts all documents and always maps clauses as single-valued issue keys; the validator
     * resolves epics through the same mapper for the given user.
     */
    private IssueFieldOptionsFilterHandler epicCustomField(
            final CustomField field,
            final String clauseName,
            final String luceneField,
            final CustomFieldSearcherModuleDescriptor moduleDescriptor,
            final StatisticsMapper<@Nullable Issue> statsMapper,
            @Nullable final ApplicationUser user) {

        // Epic key picker JQL refers to Issue key; Gh searcher 'statHtml's follow suit
        final FilterOptionKeysValidator keysValidator =
                keysValidators.getEpicValidator(true, statsMapper, user);
        final DynamicOptionsLuceneHandler luceneHandler =
                new DefaultDynamicOptionsLuceneHandler(
                        luceneField,
                        beansConverters.forEpicLink(moduleDescriptor, field, user),
                        LuceneDocPredicates.ANY_DOC);
        final OptionKeysClauseMapper clauseMapper =
                clauseMappers.forIssueKey(
                        NonEmptyOption.MIGHT_HAVE_EMPTY_VALUES, MultiValuedOption.SINGLE_VALUED);

        return new IssueFieldOptionsFilterHandler(
                field, clauseName, keysValidator, clauseMapper, luceneHandler);
    }

    /**
     * Builds two memoising functions and shares them with the validator, converter and clause
     * mapper, so all three see the same cached sprint lookups for the lifetime of the returned
     * handler.
     */
    @NonNullByDefault({DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE})
    private IssueFieldOptionsFilterHandler sprintCustomField(
            final CustomField field,
            final String clauseName,
            final String luceneField,
            final StatisticsMapper<WithId> statsMapper,
            final CustomFieldSearcherModuleDescriptor searcherModuleDescriptor) {

        // Keyed by Lucene term; unresolved or invalid terms are cached as Optional.empty(), so a
        // failed lookup is not repeated for the same term.
        final Map<String, Optional<WithId>> termSprintCache = new HashMap<>();
        final Function<String, Optional<WithId>> termSprintFunc =
                (term) ->
                        termSprintCache.computeIfAbsent(
                                term,
                                (idStr) -> {
                                    // The mapper turns the term into a sprint; isValidValue then
                                    // drops values the mapper rejects, and a null becomes empty.
                                    final @Nullable WithId s = statsMapper.getValueFromLuceneField(idStr);
                                    log.debug("GOT SPRINT {} FROM ID {}", s, idStr);
                                    return Optional.ofNullable(s).filter(statsMapper::isValidValue);
                                });

        /*
         * Sprint names are taken from the searcher's 'statHtml', cached by sprint ID.
         */
        final Map<Long, Optional<String>> sprintNameCache = new HashMap<>();
        // Keyed by sprint id. The stat HTML is trimmed, HTML-decoded and trimmed again, so blank
        // or whitespace-only output, for example "   ", gives an empty name rather than a blank
        // one.
        final Function<WithId, Optional<String>> sprintNameFunc =
                (sprint) ->
                        sprintNameCache.computeIfAbsent(
                                Utils.nn(sprint.getId()),
                                (id) -> {
                                    final String statHtml =
                                            searcherModuleDescriptor.getStatHtml(field, sprint, null /* i18n N/A */);
                                    return Optional.ofNullable(statHtml)
                                            .map(StringUtils::trimToNull)
                                            .map(Utils::decodeHtml)
                                            .map(StringUtils::trimToNull);
                                });

        // All three parts take the same termSprintFunc, so they share one term cache.
        final FilterOptionKeysValidator keysValidator = keysValidators.getSprintValidator(termSprintFunc);
        final DynamicOptionsLuceneHandler luceneHandler =
                new DefaultDynamicOptionsLuceneHandler(
                        luceneField, beansConverters.forSprint(termSprintFunc, sprintNameFunc), LuceneDocPredicates.ANY_DOC);
        final OptionKeysClauseMapper clauseMapper = clauseMappers.forAgileSprint(termSprintFunc);

        return new IssueFieldOptionsFilterHandler(
                field, clauseName, keysValidator, clauseMapper, luceneHandler);
    }

    /**
     * Returns null only before Jira 10.5 when no indexer field is known. From 10.5 the field id is
     * the Lucene field, and luceneField is ignored.
     */
    private @Nullable IssueFieldOptionsFilterHandler organizationField(
            final CustomField field,
            final String clauseName,
            @Nullable final String luceneField, // may be null when superseded by Jira 10.5+
            final String fieldId,
            final Function<@NonNull Integer, @Nullable String> idNameFunc) {

        if (!this.jiraVersionAtLeast10_5 && (null == luceneField)) {
            // shouldn't happen but if an old Jira instance doesn't index value IDs ...
            return null;
        }

        // Adapts the integer-id name function to string keys for the validator and converter,
        // while the clause mapper below still gets the integer form.
        final Function<String, @Nullable String> keyNameFunc = Utils.ifParseIntId(idNameFunc);
        final FilterOptionKeysValidator keysValidator = keysValidators.getHasValueValidator(keyNameFunc);
        // For example, on 10.4 with luceneField "x" the handler reads "x"; on 10.5 it reads
        // fieldId whatever luceneField holds.
        final DynamicOptionsLuceneHandler luceneHandler =
                new DefaultDynamicOptionsLuceneHandler(
                        this.jiraVersionAtLeast10_5 ? fieldId : luceneField /* fieldId as of Jira 10.5.0 */,
                        beansConverters.forOrganizations(keyNameFunc),
                        LuceneDocPredicates.ANY_DOC);
        // Organizations are always counted over all documents, and their clauses are built from
        // the integer-id name function.
        final OptionKeysClauseMapper clauseMapper = clauseMappers.forOrganizations(idNameFunc);

        return new IssueFieldOptionsFilterHandler(
                field, clauseName, keysValidator, clauseMapper, luceneHandler);
    }

    /**
     * Same version rule as organizations. prettyJqlAllowed only reaches the clause mapper, so it
     * changes how JQL is written, not which values are found.
     */
    private @Nullable IssueFieldOptionsFilterHandler requestTypeField(
            final CustomField field,
            final String clauseName,
            @Nullable final String luceneField, // may be null when superseded by Jira 10.5+
            final String fieldId,
            final Function<@NonNull String, ? extends @Nullable String> keyNameFunc,
            final boolean prettyJqlAllowed) {

        if (!this.jiraVersionAtLeast10_5 && (null == luceneField)) {
            // shouldn't happen but if an old Jira instance doesn't index value IDs ...
            return null;
        }

        final FilterOptionKeysValidator keysValidator = keysValidators.getHasValueValidator(keyNameFunc);
        final DynamicOptionsLuceneHandler luceneHandler =
                new DefaultDynamicOptionsLuceneHandler(
                        this.jiraVersionAtLeast10_5 ? fieldId : luceneField,
                        beansConverters.forRequestType(keyNameFunc),
                        LuceneDocPredicates.ANY_DOC);
        final OptionKeysClauseMapper clauseMapper =
                clauseMappers.forRequestType(keyNameFunc, prettyJqlAllowed);

        return new IssueFieldOptionsFilterHandler(
                field, clauseName, keysValidator, clauseMapper, luceneHandler);
    }

    /**
     * <p>
     * Handler for fields whose values are resolved through their statistics mapper and shown by the searcher's
     * 'statHtml'.
     * </p>
     */
    private IssueFieldOptionsFilterHandler ambiguousCustomField(
            final CustomField field,
            final String clauseName,
            final String luceneField,
            final StatisticsMapper<?> statsMapper,
            final CustomFieldSearcherModuleDescriptor moduleDescriptor,
            final NonEmptyOption nonEmptyOption,
            final MultiValuedOption multiValuedOption) {

        // Empty values are accepted by the validator only when the caller passes
        // MIGHT_HAVE_EMPTY_VALUES.
        final FilterOptionKeysValidator keysValidator =
                keysValidators.getStatsMapperValidator(
                        statsMapper, NonEmptyOption.MIGHT_HAVE_EMPTY_VALUES == nonEmptyOption);
        final DynamicOptionsLuceneHandler luceneHandler =
                new DefaultDynamicOptionsLuceneHandler(
                        luceneField,
                        beansConverters.forMappedStatsHtml(field, statsMapper, moduleDescriptor),
                        LuceneDocPredicates.fieldRelevant(field));
        // Unlike most clause mappers, this one also gets the field and clause name along with the
        // caller's empty-value and multiplicity choices.
        final OptionKeysClauseMapper clauseMapper =
                clauseMappers.forAmbiguousMapper(
                        statsMapper, field, clauseName, nonEmptyOption, multiValuedOption);

        return new IssueFieldOptionsFilterHandler(
                field, clauseName, keysValidator, clauseMapper, luceneHandler);
    }

    /**
     * Keys are plain strings: checked by the label text validator, written into JQL as strings and
     * always single-valued.
     */
    private IssueFieldOptionsFilterHandler exactTextCustomField(
            final CustomField field, final String clauseName, final String luceneField) {
        final FilterOptionKeysValidator keysValidator = keysValidators.getLabelTextValidator();
        final OptionKeysClauseMapper clauseMapper =
                clauseMappers.forKeysAsStrings(
                        NonEmptyOption.MIGHT_HAVE_EMPTY_VALUES, MultiValuedOption.SINGLE_VALUED);
        final DynamicOptionsLuceneHandler luceneHandler =
                new DefaultDynamicOptionsLuceneHandler(
                        luceneField,
                        beansConverters.forKeysAsLabels(true),
                        LuceneDocPredicates.fieldRelevant(field));
        return new IssueFieldOptionsFilterHandler(
                field, clauseName, keysValidator, clauseMapper, luceneHandler);
    }

    /**
     * Empty values are allowed; values are rendered with folded stat HTML, and the clause mapper
     * only needs the multiplicity.
     */
    private IssueFieldOptionsFilterHandler insightCustomField(
            final CustomField field,
            final String clauseName,
            final String luceneField,
            final StatisticsMapper<?> statsMapper,
            final CustomFieldSearcherModuleDescriptor moduleDescriptor,
            final MultiValuedOption multiValuedOption) {

        final FilterOptionKeysValidator keysValidator =
                keysValidators.getStatsMapperValidator(statsMapper, true);
        final OptionKeysClauseMapper clauseMapper = clauseMappers.forInsightField(multiValuedOption);
        final DynamicOptionsLuceneHandler luceneHandler =
                new DefaultDynamicOptionsLuceneHandler(
                        luceneField,
                        beansConverters.forFoldedStatsHtml(field, statsMapper, moduleDescriptor, true),
                        LuceneDocPredicates.fieldRelevant(field));

        return new IssueFieldOptionsFilterHandler(
                field, clauseName, keysValidator, clauseMapper, luceneHandler);
    }

    /**
     * The validator is built with false, unlike most stats-mapper validators here, which pass
     * true; the clause mapper uses DEFAULT_ONLY_FIELD instead of a multiplicity.
     */
    private IssueFieldOptionsFilterHandler multiLevelCascadeField(
            final CustomField field,
            final String clauseName,
            final String luceneField,
            final StatisticsMapper<@Nullable ?> statsMapper,
            final CustomFieldSearcherModuleDescriptor moduleDescriptor) {

        final FilterOptionKeysValidator keysValidator = keysValidators.getStatsMapperValidator(statsMapper, false);
        final OptionKeysClauseMapper clauseMapper =
                clauseMappers.forStatisticsMapper(
                        statsMapper,
                        NonEmptyOption.MIGHT_HAVE_EMPTY_VALUES,
                        FilterMatchMode.DEFAULT_ONLY_FIELD);
        final DynamicOptionsLuceneHandler luceneHandler =
                new DefaultDynamicOptionsLuceneHandler(
                        luceneField,
                        beansConverters.forMappedStatsHtml(field, statsMapper, moduleDescriptor),
                        LuceneDocPredicates.fieldRelevant(field));

        return new IssueFieldOptionsFilterHandler(
                field, clauseName, keysValidator, clauseMapper, luceneHandler);
    }

    /**
     * Always multi-valued whatever the field type; values are rendered by their mapped string
     * form.
     */
    private IssueFieldOptionsFilterHandler nfeedCustomField(
            final CustomField field,
            final String clauseName,
            final String luceneField,
            final StatisticsMapper<?> statsMapper) {

        final FilterOptionKeysValidator keysValidator = keysValidators.getStatsMapperValidator(statsMapper, true);
        final OptionKeysClauseMapper clauseMapper =
                clauseMappers.forStatisticsMapper(
                        statsMapper,
                        NonEmptyOption.MIGHT_HAVE_EMPTY_VALUES,
                        MultiValuedOption.MULTI_VALUED);
        final DynamicOptionsLuceneHandler luceneHandler =
                new DefaultDynamicOptionsLuceneHandler(
                        luceneField,
                        beansConverters.forMappedToString(statsMapper, true),
                        LuceneDocPredicates.fieldRelevant(field));

        return new IssueFieldOptionsFilterHandler(
                field, clauseName, keysValidator, clauseMapper, luceneHandler);
    }

    /**
     * Shares the project validator and clause mapper with Jira project fields, but converts values
     * through the mapper and counts every document.
     */
    private IssueFieldOptionsFilterHandler profieldsProjectField(
            final CustomField field,
            final String clauseName,
            final String luceneField,
            final StatisticsMapper<?> statsMapper,
            final MultiValuedOption multiValuedOption,
            @Nullable final ApplicationUser user) {

        final FilterOptionKeysValidator keysValidator = keysValidators.getProjectKeyValidator(true, user);
        final DynamicOptionsLuceneHandler luceneHandler =
                new DefaultDynamicOptionsLuceneHandler(
                        luceneField,
                        beansConverters.forProfieldsProject(statsMapper, user),
                        LuceneDocPredicates.ANY_DOC);
        final OptionKeysClauseMapper clauseMapper =
                clauseMappers.forProject(NonEmptyOption.MIGHT_HAVE_EMPTY_VALUES, multiValuedOption);

        return new IssueFieldOptionsFilterHandler(
                field, clauseName, keysValidator, clauseMapper, luceneHandler);
    }

    /**
     * Counts every document; names come from the searcher's stat HTML and the caller fixes the
     * multiplicity.
     */
    private IssueFieldOptionsFilterHandler profieldsOptionField(
            final CustomField field,
            final String clauseName,
            final String luceneField,
            final StatisticsMapper<@Nullable ?> statsMapper,
            final CustomFieldSearcherModuleDescriptor moduleDescriptor,
            final MultiValuedOption multiValuedOption) {

        final FilterOptionKeysValidator keysValidator = keysValidators.getStatsMapperValidator(statsMapper, true);

        final OptionKeysClauseMapper clauseMapper =
                clauseMappers.forStatisticsMapper(
                        statsMapper, NonEmptyOption.MIGHT_HAVE_EMPTY_VALUES, multiValuedOption);

        final DynamicOptionsLuceneHandler luceneHandler =
                new DefaultDynamicOptionsLuceneHandler(
                        luceneField,
                        beansConverters.forMappedStatsHtml(field, statsMapper, moduleDescriptor),
                        LuceneDocPredicates.ANY_DOC);

        return new IssueFieldOptionsFilterHandler(
                field, clauseName, keysValidator, clauseMapper, luceneHandler);
    }

    /**
     * Needs no statistics mapper, which is why it also serves searchers without statistics: values
     * are issue keys indexed under the field id.
     */
    private IssueFieldOptionsFilterHandler scriptRunnerIssueField(
            final CustomField field,
            final String clauseName,
            @Nullable final ApplicationUser user,
            final MultiValuedOption multiValuedOption) {
        final FilterOptionKeysValidator keysValidator = keysValidators.getIssueKeyValidator(true, user);
        // Issue picker ScriptRunner custom fields are indexed by issue key values
        final String luceneField = Utils.nn(field.getId());
        final DynamicOptionsLuceneHandler luceneHandler =
                new DefaultDynamicOptionsLuceneHandler(
                        luceneField,
                        beansConverters.forScriptedIssueField(user),
                        LuceneDocPredicates.fieldRelevant(field));
        final OptionKeysClauseMapper clauseMapper =
                clauseMappers.forIssueKey(NonEmptyOption.MIGHT_HAVE_EMPTY_VALUES, multiValuedOption);

        return new IssueFieldOptionsFilterHandler(
                field, clauseName, keysValidator, clauseMapper, luceneHandler);
    }

    /**
     * Reads the field id rather than a mapper-derived Lucene field, while still using the mapper
     * to validate keys, build clauses and render names.
     */
    private IssueFieldOptionsFilterHandler scriptRunnerDatabaseField(
            final CustomField field,
            final String clauseName,
            final StatisticsMapper<@Nullable ?> statsMapper,
            final CustomFieldSearcherModuleDescriptor moduleDescriptor,
            final MultiValuedOption multiValuedOption) {
        final String luceneField = Utils.nn(field.getId());
        final FilterOptionKeysValidator keysValidator = keysValidators.getStatsMapperValidator(statsMapper, true);
        final OptionKeysClauseMapper clauseMapper =
                clauseMappers.forStatisticsMapper(
                        statsMapper, NonEmptyOption.MIGHT_HAVE_EMPTY_VALUES, multiValuedOption);
        final DynamicOptionsLuceneHandler luceneHandler =
                new DefaultDynamicOptionsLuceneHandler(
                        luceneField,
                        beansConverters.forMappedStatsHtml(field, statsMapper, moduleDescriptor),
                        LuceneDocPredicates.fieldRelevant(field));

        return new IssueFieldOptionsFilterHandler(
                field, clauseName, keysValidator, clauseMapper, luceneHandler);
    }

    /**
     * Values are issue keys checked for the given user; the caller passes the type-based
     * multiplicity.
     */
    private IssueFieldOptionsFilterHandler simpleIssueLinkField(
            final CustomField field,
            final String clauseName,
            final String luceneField,
            final MultiValuedOption multiValuedOption,
            @Nullable final ApplicationUser user) {
        final FilterOptionKeysValidator keysValidator = keysValidators.getIssueKeyValidator(true, user);
        final OptionKeysClauseMapper clauseMapper =
                clauseMappers.forIssueKey(NonEmptyOption.MIGHT_HAVE_EMPTY_VALUES, multiValuedOption);
        final DynamicOptionsLuceneHandler luceneHandler =
                new DefaultDynamicOptionsLuceneHandler(
                        luceneField,
                        beansConverters.forSimpleIssueLink(user),
                        LuceneDocPredicates.fieldRelevant(field));

        return new IssueFieldOptionsFilterHandler(
                field, clauseName, keysValidator, clauseMapper, luceneHandler);
    }

    /**
     * Counts every document; keys are written into JQL as operands, with false passed to the
     * clause mapper, and rendered by their mapped string form.
     */
    private IssueFieldOptionsFilterHandler tempoAccountsField(
            final CustomField field,
            final String clauseName,
            final String luceneField,
            final StatisticsMapper<?> statsMapper,
            final MultiValuedOption multiValuedOption) {
        final FilterOptionKeysValidator keysValidator = keysValidators.getStatsMapperValidator(statsMapper, true);
        final OptionKeysClauseMapper clauseMapper = clauseMappers.forKeysAsOperands(false, multiValuedOption);
        final DynamicOptionsLuceneHandler luceneHandler =
                new DefaultDynamicOptionsLuceneHandler(
                        luceneField,
                        beansConverters.forMappedToString(statsMapper, true),
                        LuceneDocPredicates.ANY_DOC);

        return new IssueFieldOptionsFilterHandler(
                field, clauseName, keysValidator, clauseMapper, luceneHandler);
    }

    /**
     * Same validator and clause mapper as accounts, but names come from the stat HTML and need the
     * descriptor.
     */
    private IssueFieldOptionsFilterHandler tempoTeamField(
            final CustomField field,
            final String clauseName,
            final String luceneField,
            final StatisticsMapper<?> statsMapper,
            final CustomFieldSearcherModuleDescriptor moduleDescriptor,
            final MultiValuedOption multiValuedOption) {
        // tempo teams are shown by their stat HTML
        final FilterOptionKeysValidator keysValidator = keysValidators.getStatsMapperValidator(statsMapper, true);
        final OptionKeysClauseMapper clauseMapper = clauseMappers.forKeysAsOperands(false, multiValuedOption);
        final DynamicOptionsLuceneHandler luceneHandler =
                new DefaultDynamicOptionsLuceneHandler(
                        luceneField,
                        beansConverters.forMappedStatsHtml(field, statsMapper, moduleDescriptor),
                        LuceneDocPredicates.ANY_DOC);

        return new IssueFieldOptionsFilterHandler(
                field, clauseName, keysValidator, clauseMapper, luceneHandler);
    }

    /**
     * Validation is by issue key, while clauses are built from the mapper and are always
     * multi-valued.
     */
    private IssueFieldOptionsFilterHandler teamworkxIssuePickerField(CustomField field,
                                                                     String clauseName,
                                                                     String luceneField,
                                                                     StatisticsMapper<@Nullable Issue> statsMapper,
                                                                     CustomFieldSearcherModuleDescriptor moduleDescriptor,
                                                                     @Nullable final ApplicationUser user) {
        // Issue key picker JQL refers to Issue key; cwxIssuePicker searcher stats basically follow suit
        final FilterOptionKeysValidator keysValidator = keysValidators.getIssueKeyValidator(true, user);
        final OptionKeysClauseMapper clauseMapper = clauseMappers.forStatisticsMapper(
                statsMapper, NonEmptyOption.MIGHT_HAVE_EMPTY_VALUES, MultiValuedOption.MULTI_VALUED);
        final DynamicOptionsLuceneHandler luceneHandler =
                new DefaultDynamicOptionsLuceneHandler(
                        luceneField,
                        beansConverters.forMappedStatsHtml(field, statsMapper, moduleDescriptor),
                        LuceneDocPredicates.fieldRelevant(field));
        return new IssueFieldOptionsFilterHandler(
                field, clauseName, keysValidator, clauseMapper, luceneHandler);
    }

    /**
     * Takes the field as a NavigableField; this is the only issue key builder that passes false to
     * getIssueKeyValidator.
     */
    private IssueFieldOptionsFilterHandler vLinksIssueLinkField(NavigableField field,
                                                                String clauseName,
                                                                String luceneField,
                                                                StatisticsMapper<@Nullable ?> statsMapper,
                                                                MultiValuedOption multiValuedOption,
                                                                @Nullable ApplicationUser user) {
        final FilterOptionKeysValidator keysValidator = keysValidators.getIssueKeyValidator(false, user);
        final OptionKeysClauseMapper clauseMapper =
                clauseMappers.forIssueKey(NonEmptyOption.MIGHT_HAVE_EMPTY_VALUES, multiValuedOption);
        final DynamicOptionsLuceneHandler luceneHandler =
                new DefaultDynamicOptionsLuceneHandler(luceneField,
                        beansConverters.forVLinksIssueLink(user),
                        LuceneDocPredicates.fieldRelevant(field));

        return new IssueFieldOptionsFilterHandler(
                field, clauseName, keysValidator, clauseMapper, luceneHandler);
    }

    /**
     * The caller decides whether empty values are allowed and the multiplicity; keys are validated
     * as issue keys and rendered by their mapped string form.
     */
    private IssueFieldOptionsFilterHandler stringMapperIssueKeyField(
            final CustomField field,
            final String clauseName,
            final String luceneField,
            final StatisticsMapper<@Nullable ?> statsMapper,
            final NonEmptyOption nonEmptyOption,
            final MultiValuedOption multiValuedOption,
            @Nullable final ApplicationUser user) {
        // support for String "text" mapped-as-issue-key fields (as used by xray)
        final FilterOptionKeysValidator keysValidator = keysValidators.getIssueKeyValidator(true, user);
        final DynamicOptionsLuceneHandler luceneHandler =
                new DefaultDynamicOptionsLuceneHandler(
                        luceneField,
                        beansConverters.forMappedToString(statsMapper, true),
                        LuceneDocPredicates.fieldRelevant(field));
        final OptionKeysClauseMapper clauseMapper =
                clauseMappers.forStatisticsMapper(statsMapper, nonEmptyOption, multiValuedOption);
        return new IssueFieldOptionsFilterHandler(
                field, clauseName, keysValidator, clauseMapper, luceneHandler);
    }
}
