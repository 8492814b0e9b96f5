/*
 * Builds group-by statistic mappers for Jira custom fields, choosing the mapper from the field's
 * searcher. streamStatMappers tries the service-desk handling first when the ServiceDeskDashboards
 * state is valid. Otherwise it uses the StatisticsMapper of a searcher that implements
 * CustomFieldStattable. getStatMapper then switches on the searcher module's complete key to pick
 * a term mapper, formatter and JQL clause helper, and bundles them with a term reader in a
 * DefaultFieldStatMapper. optStatMapper rebuilds a mapper from a saved StatMapperKey, either
 * through the plugin-key path or by re-running the custom-field path and keeping the mapper whose
 * key matches.
 */
package com.ixderix.rf.stats.mapper;

import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.statistics.CascadingOption;
import com.atlassian.jira.issue.customfields.statistics.CustomFieldStattable;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.indexers.FieldIndexer;
import com.atlassian.jira.issue.statistics.StatisticsMapper;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.google.common.collect.ImmutableSet;
import com.ixderix.rf.collect.common.TermReadersHelper;
import com.ixderix.rf.collect.lucene.RelevantTermsReaderSrc;
import com.ixderix.rf.exceptions.plugin.RichPluginException;
import com.ixderix.rf.helpers.FieldsHelper;
import com.ixderix.rf.plugin.RichFeatureKey;
import com.ixderix.rf.plugin.RichPluginKey;
import com.ixderix.rf.plugin.RichPluginsService;
import com.ixderix.rf.plugin.rfsdd.ServiceDeskDashboards;
import com.ixderix.rf.plugin.rfsdd.org.Organization;
import com.ixderix.rf.plugin.rfsdd.req.ProjectRequestType;
import com.ixderix.rf.stats.mapper.clause.StatClauseMappersHelper;
import com.ixderix.rf.stats.mapper.format.OptionFormattersHelper;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Service to interpret a custom field as a group-by option mapper.
 * <p>
 * Ultimately, this class is really only interested in the searcher linked to the field, and what the searcher
 * supports; this is what ultimately decides how to proceed with the mapper creation.
 */
@JiraComponent
@Profile("jira")
public final class CustomFieldStatMappersService {

    /**
     * Each searcher key is the plugin key, a colon and the module key. Because every part is a
     * constant, the concatenations are compile-time constants and can serve as case labels in
     * getStatMapper. A searcher whose complete key matches none of the cases falls to
     * genericCustomField.
     */
    private static final String //
        JIRA_SYSTEM_FIELDS_PLUGIN = "com.atlassian.jira.plugin.system.customfieldtypes",
        JIRA_CASCADING_SEARCHER = JIRA_SYSTEM_FIELDS_PLUGIN + ":cascadingselectsearcher",
        JIRA_GROUP_SEARCHER = JIRA_SYSTEM_FIELDS_PLUGIN + ":grouppickersearcher",
        JIRA_LABELS_SEARCHER = JIRA_SYSTEM_FIELDS_PLUGIN + ":labelsearcher",
        JIRA_PROJECT_SEARCHER = JIRA_SYSTEM_FIELDS_PLUGIN + ":projectsearcher",
        JIRA_SELECT_SEARCHER = JIRA_SYSTEM_FIELDS_PLUGIN + ":multiselectsearcher",
        JIRA_USER_SEARCHER = JIRA_SYSTEM_FIELDS_PLUGIN + ":userpickergroupsearcher",
        JIRA_VERSION_SEARCHER = JIRA_SYSTEM_FIELDS_PLUGIN + ":versionsearcher",
        //
        JIRA_AGILE_PLUGIN = "com.pyxis.greenhopper.jira",
        JIRA_AGILE_EPIC_STATUS_SEARCHER = JIRA_AGILE_PLUGIN + ":gh-epic-status-searcher",
        JIRA_AGILE_SPRINT_SEARCHER = JIRA_AGILE_PLUGIN + ":gh-sprint-searcher",
        JIRA_AGILE_EPIC_LINK_SEARCHER = JIRA_AGILE_PLUGIN + ":gh-epic-link-searcher",
        //
        PORTFOLIO_TEAMS_PLUGIN = "com.atlassian.teams",
        PORTFOLIO_TEAMS_SEARCHER = PORTFOLIO_TEAMS_PLUGIN + ":rm-teams-custom-field-team-searcher",
        //
        INSIGHT_PLUGIN = "com.riadalabs.jira.plugins.insight",
        INSIGHT_SEARCHER = INSIGHT_PLUGIN + ":rlabs-customfield-object-searcher",
        //
        NFEED_PLUGIN = "com.valiantys.jira.plugins.SQLFeed",
        NFEED_SEARCHER = NFEED_PLUGIN + ":sqlfeedsearcher",
        //
        SCRIPT_RUNNER_PLUGIN = "com.onresolve.jira.groovy.groovyrunner",
        SCRIPT_RUNNER_MULTIUSER_SEARCHER = SCRIPT_RUNNER_PLUGIN + ":multiuserpickersearcher",
        SCRIPT_RUNNER_USER_SEARCHER = SCRIPT_RUNNER_PLUGIN + ":userpickersearcher",
        SCRIPT_RUNNER_ISSUE_KEY_SEARCHER = SCRIPT_RUNNER_PLUGIN + ":issuekeysearcher",
        SCRIPT_RUNNER_PICKER_SEARCHER= SCRIPT_RUNNER_PLUGIN + ":configurablePickerSearcher",
        //
        INTENSO_DF_PLUGIN = "com.intenso.jira.plugin.dynamic-forms",
        INTENSO_DF_DYNCASCADE_SEARCHER= INTENSO_DF_PLUGIN + ":dynamiccascadingselectsearcher",
        INTENSO_DF_DYNCHECKBOX_SEARCHER = INTENSO_DF_PLUGIN + ":dynamiccheckboxsearcher",
        INTENSO_DF_DYNRADIO_SEARCHER = INTENSO_DF_PLUGIN + ":dynamicradiosearcher",
        INTENSO_DF_DYNMULTISELECT_SEARCHER = INTENSO_DF_PLUGIN + ":dynamicmultiselectsearcher",
        INTENSO_DF_DYNSELECT_SEARCHER = INTENSO_DF_PLUGIN + ":dynamicselectsearcher",
        INTENSO_DF_SECUREDMULTISELECT_SEARCHER = INTENSO_DF_PLUGIN + ":securedmultiselect-searcher",
        INTENSO_DF_SECUREDSELECT_SEARCHER = INTENSO_DF_PLUGIN + ":securedselect-searcher",
        //
        LABEL_MANAGER_PLUGIN = "rs.codecentric.label-manager-project",
        LABEL_MANAGER_SEARCHER = LABEL_MANAGER_PLUGIN + ":labelManagerCustomFieldSearcher",
        //
        CUSTOMFIELDS_PLUSPLUS_PLUGIN = "com.deniz.jira.customfields",
        CUSTOMFIELDS_PLUSPLUS_SEARCHER = CUSTOMFIELDS_PLUSPLUS_PLUGIN + ":multi-select-searcher",
        //
        TEMPO_ACCOUNTS_PLUGIN = "com.tempoplugin.tempo-accounts",
        TEMPO_ACCOUNTS_SEARCHER = TEMPO_ACCOUNTS_PLUGIN + ":accounts.searcher",
        TEMPO_TEAMS_PLUGIN = "com.tempoplugin.tempo-teams",
        TEMPO_TEAMS_SEARCHER = TEMPO_TEAMS_PLUGIN + ":team.searcher",
        //
        POWER_DATABASE_PLUGIN = "com.keplerrominfo.jira.plugins.databasecf",
        POWER_DATABASE_EXACT_SEARCHER = POWER_DATABASE_PLUGIN + ":databaseInputETSearcher",
        POWER_DATABASE_FREE_SEARCHER = POWER_DATABASE_PLUGIN + ":databaseInputFTSearcher",
        //
        EASY_LINKS_PLUGIN = "com.codedpoetry.easylinks.easy-links",
        EASY_LINKS_TEXT_SEARCHER = EASY_LINKS_PLUGIN + ":text-searcher",
        //
        COLORFIELDS_PLUGIN = "ru.andreymarkelov.atlas.plugins.colorfields",
        COLORFIELDS_COLOR_SEARCHER = COLORFIELDS_PLUGIN + ":color-searcher",
        //
        PROJECT_SPECIFIC_SELECT_PLUGIN = "jira.plugin.projectspecificselectfield.jpssf",
        PROJECT_SPECIFIC_SELECT_SEARCHER = PROJECT_SPECIFIC_SELECT_PLUGIN + ":multiselectsearcher",
        //
        PROFIELDS_PLUGIN = "com.deiser.jira.profields",
        PROFIELDS_PREFIX = PROFIELDS_PLUGIN + ":profields.customfield.type.",
        PROFIELDS_LIST_SEARCHER = PROFIELDS_PREFIX + "list.searcher",
        PROFIELDS_PRIORITY_SEARCHER = PROFIELDS_PREFIX + "priority.searcher",
        PROFIELDS_PROJECT_SEARCHER = PROFIELDS_PREFIX + "project.searcher",
        PROFIELDS_STATUS_SEARCHER = PROFIELDS_PREFIX + "status.searcher",
        PROFIELDS_USER_SEARCHER = PROFIELDS_PREFIX + "user.searcher";

    // In general, only searchers that index all possible field values should be included here
    private static final Set<String> ALWAYS_RELEVANT_SEARCHER = ImmutableSet.<String>builder()
        .add(PROFIELDS_LIST_SEARCHER, PROFIELDS_PRIORITY_SEARCHER, PROFIELDS_PROJECT_SEARCHER,
            PROFIELDS_STATUS_SEARCHER, PROFIELDS_USER_SEARCHER)
        .build();

    private static final Logger log = Utils.getLogger(CustomFieldStatMappersService.class);

    /**
     * Helpers injected once and never reassigned. Every builder method below takes its term mapper
     * from mappersHelper, its formatter from formatterHelper and its JQL clause mapper from
     * clauseHelper, and its term reader from readersHelper.
     */
    private final FieldsHelper fieldsHelper;
    private final TermReadersHelper readersHelper;
    private final TermMappersHelper mappersHelper;
    private final OptionFormattersHelper formatterHelper;
    private final StatClauseMappersHelper clauseHelper;
    private final RichPluginsService pluginsService;
    /** Whether the running Jira is version 10.5 or later; Service Desk fields are then read by field id. */
    private final boolean jiraVersionAtLeast10_5;

    /**
     * Spring-scanner wiring; BuildUtilsInfo carries the JiraImport annotation, so it is taken from
     * the host Jira rather than from this plugin's own components.
     */
    @Autowired
    public CustomFieldStatMappersService( @JiraImport BuildUtilsInfo buildInfo, FieldsHelper fieldsHelper,
            TermReadersHelper readersHelper, TermMappersHelper mappersHelper,
            OptionFormattersHelper formatterHelper, StatClauseMappersHelper clauseHelper,
            RichPluginsService pluginsService ) {

        this.fieldsHelper = fieldsHelper;
        this.readersHelper = readersHelper;
        this.mappersHelper = mappersHelper;
        this.formatterHelper = formatterHelper;
        this.clauseHelper = clauseHelper;
        this.pluginsService = pluginsService;

        // Read as major then minor: 10.4 gives false, 10.5 and 11.0 give true, 9.17 gives false.
        // The minor entry is read only when the major is exactly 10, thanks to short-circuit
        // evaluation, so the array then needs at least two entries.
        final int[] versionNumbers = buildInfo.getVersionNumbers();
        jiraVersionAtLeast10_5 = versionNumbers[ 0 ] > 10
            || versionNumbers[ 0 ] == 10 && versionNumbers[ 1 ] >= 5;
    }

    /**
     * @param field need not be filtered for permissions
     * @param user may be {@code null}
     *
     * @return empty if no compatible mapper(s) exist(s)
     */
    public Stream<FieldStatMapper<?>> streamStatMappers( CustomField field, @Nullable ApplicationUser user ) {
        // When valid() yields nothing, sdd is null and tryStatMapper skips the service-desk branch
        // entirely, leaving only the searcher-based path.
        final ServiceDeskDashboards sdd = pluginsService.getServiceDeskDashboardsState()
            .valid().orElse( null );
        // Any exception while examining the field is logged and swallowed, so a failing field
        // yields an empty stream instead of propagating to the caller.
        try {
            Stream<FieldStatMapper<?>> mappers = tryStatMapper( field, sdd, user );
            // A null result means there is no searcher, no descriptor, no CustomFieldStattable
            // support or no StatisticsMapper; all of these end in the empty stream below.
            if ( null != mappers ) {
                return mappers;
            }
        } catch ( Exception e ) {
            // The guard avoids building the message, including the custom field type key lookup,
            // when warnings are switched off.
            if ( log.isWarnEnabled() ) {
                StringBuilder sb = new StringBuilder( "Unexpected exception encountered examining field '" )
                    .append(field.getName()).append("' (").append( field.getId())
                    .append(", ").append(field.getCustomFieldType().getKey())
                    .append(")");
                log.warn(sb.toString() , e );
            }
        }
        return Stream.empty();
    }

    /**
     * @return empty if the specified key is no longer valid; perhaps due to updated state on field or plugin
     *
     * @throws RichPluginException if the plugin is not currently installed/loaded
     */
    public Optional<FieldStatMapper<?>> optStatMapper( StatMapperKey statMapperKey, @Nullable ApplicationUser user )
        throws RichPluginException {

        // Plugin-type keys go through tryPluginMapper and may throw. Custom-field keys look the
        // field up again for this user, and an unavailable field gives an empty Optional. The cast
        // assumes the navigable field found for a custom field id is a CustomField. sdd is passed
        // as null, so the service-desk branch of tryStatMapper is never taken here. A null stream
        // from tryStatMapper also becomes empty, and findAny returns an arbitrary one if several
        // mappers share the key.
        return statMapperKey.isQotiPluginType()
            ? Optional.ofNullable( tryPluginMapper( statMapperKey, user ))
            : statMapperKey.getCustomFieldId().map( id -> fieldsHelper.tryNavigableField( id, user ) )
                .map( CustomField.class::cast )
                .map( customField -> tryStatMapper( customField, null, user ))
                // For a custom field, in case some detail of the state has updated since generating
                // this mapper key but the same basic suite of mappers are applicable.
                .map( mappers -> mappers.filter(m -> m.getStatMapperKey().equals( statMapperKey )))
                .map( matching -> matching.findAny().orElse( null ));
    }

    //

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private @Nullable Stream<FieldStatMapper<?>> tryStatMapper(
        CustomField cf, @Nullable ServiceDeskDashboards sdd, @Nullable ApplicationUser user )
        throws RuntimeException {

        // Each guard below returns null instead of throwing, so an unsearchable field simply
        // offers no group-by option.
        final CustomFieldSearcher searcher = cf.getCustomFieldSearcher();
        if ( null == searcher ) {
            return null;
        }
        final CustomFieldSearcherModuleDescriptor mDescr = searcher.getDescriptor();
        if ( null == mDescr ) {
            return null;
        }
        final String searcherModuleKey = Utils.nn( mDescr.getCompleteKey());

        // Service Desk fields support a more suitable set of group-by options than generic mapper extraction
        if ( null != sdd ) {
            // Service-desk handling runs before the CustomFieldStattable check, so such fields can
            // get mappers even when their searcher offers no StatisticsMapper. A null result falls
            // through to the generic searcher path.
            Stream<FieldStatMapper<?>> sddMapper = trySddStatMapper( cf, searcher, searcherModuleKey, sdd, user );
            if ( null != sddMapper ) {
                return sddMapper;
            }
        }
        // Only searchers implementing CustomFieldStattable expose a StatisticsMapper, which every
        // mapper built by getStatMapper needs.
        if ( !(searcher instanceof CustomFieldStattable )) {
            return null;
        }
        final StatisticsMapper<?> statsMapper = ((CustomFieldStattable)searcher).getStatisticsMapper( cf );
        if ( null == statsMapper ) {
            return null;
        }
        // The searcher path always produces exactly one mapper, because getStatMapper never
        // returns null.
        return Stream.of( getStatMapper( cf, searcherModuleKey, mDescr, statsMapper, user ));
    }

    /**
     * statsMapper is raw so that each case can cast it to the value type its helper expects. The
     * casts are unchecked, so a case must only list searchers whose mapper really yields that
     * type, or failures appear later when values are mapped.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private FieldStatMapper<?> getStatMapper( CustomField cf, String searcherModuleKey,
            CustomFieldSearcherModuleDescriptor mDescr, StatisticsMapper statsMapper,
            @Nullable ApplicationUser user ) {

        // Key, display name and clause name come from the field alone, plus the user for the
        // clause name, so they are shared by every case below.
        final StatMapperKey key = StatMapperKey.forCustomField( cf );
        final Msg name = Msg.fieldName( cf );
        final String jqlClauseName = fieldsHelper.getUniqueClauseName( cf, user );
        final RelevantTermsReaderSrc reader;
        // Only searchers listed in ALWAYS_RELEVANT_SEARCHER pass null instead of the field to
        // multiTerms. Every other searcher, including unknown ones, passes the field.
        if ( ALWAYS_RELEVANT_SEARCHER.contains( searcherModuleKey )) {
            reader = readersHelper.multiTerms( statsMapper, null );
        } else {
            reader = readersHelper.multiTerms( statsMapper, cf );
        }

        // The String switch compares with equals, and grouped labels share a builder by
        // fall-through. The default case covers every other key and each builder returns a new
        // mapper, so this method never returns null.
        switch ( searcherModuleKey ) {
            // Options
            case JIRA_CASCADING_SEARCHER:
            case INTENSO_DF_DYNCASCADE_SEARCHER:
                // The cast to CascadingOption assumes both listed searchers index cascading parent
                // and child options.
                return cascadingOptionsField( key, name, reader, jqlClauseName, (StatisticsMapper<CascadingOption>)statsMapper );
            // Groups and Labels
            case JIRA_GROUP_SEARCHER:
                return groupsField( key, name, reader, jqlClauseName );
            case JIRA_LABELS_SEARCHER:
            case LABEL_MANAGER_SEARCHER:
                return labelsField( key, name, reader, jqlClauseName );
            // Projects
            case JIRA_PROJECT_SEARCHER:
                return projectsField( key, name, reader, jqlClauseName, user );
            // Resolved Options
            case JIRA_SELECT_SEARCHER:
            case JIRA_AGILE_EPIC_STATUS_SEARCHER:
            case INTENSO_DF_DYNSELECT_SEARCHER:
            case INTENSO_DF_DYNMULTISELECT_SEARCHER:
            case INTENSO_DF_DYNRADIO_SEARCHER:
            case INTENSO_DF_DYNCHECKBOX_SEARCHER:
            case INTENSO_DF_SECUREDSELECT_SEARCHER:
            case INTENSO_DF_SECUREDMULTISELECT_SEARCHER:
            case CUSTOMFIELDS_PLUSPLUS_SEARCHER:
            case PROJECT_SPECIFIC_SELECT_SEARCHER:
            case COLORFIELDS_COLOR_SEARCHER:
                // All these searchers are treated as producing Option values, so they share the
                // option mapper, formatter and clause helper.
                return optionsField( key, name, reader, jqlClauseName, (StatisticsMapper<Option>)statsMapper );
            // Resolved users
            case JIRA_USER_SEARCHER:
            case SCRIPT_RUNNER_USER_SEARCHER:
            case SCRIPT_RUNNER_MULTIUSER_SEARCHER:
            case PROFIELDS_USER_SEARCHER:
                // The user is not passed on for user fields; forUsers receives null.
                return usersField( key, name, reader, jqlClauseName );
            case JIRA_VERSION_SEARCHER:
                return versionsField( key, name, reader, jqlClauseName, user );
            // Resolved Jira Agile Fields
            case JIRA_AGILE_EPIC_LINK_SEARCHER:
                // Epic link mapping is the only agile case that also receives the user; its JQL
                // clauses use the shared mappedOption helper.
                return epicLinkField( key, name, reader, jqlClauseName, cf, statsMapper, mDescr, user );
            case JIRA_AGILE_SPRINT_SEARCHER:
                return sprintField( key, name, reader, jqlClauseName, cf, statsMapper, mDescr );
            // URLs may function as simple labels
            case EASY_LINKS_TEXT_SEARCHER:
                return simpleLinkField( key, name, reader, jqlClauseName, statsMapper, user );
            // Custom Insight key-value object mapper
            case INSIGHT_SEARCHER:
                return insightCustomField( key, name, reader, jqlClauseName, cf, statsMapper, mDescr );
            case POWER_DATABASE_EXACT_SEARCHER:
            case POWER_DATABASE_FREE_SEARCHER:
                return powerDbCustomField( key, name, reader, jqlClauseName );
            case PROFIELDS_PROJECT_SEARCHER:
                // The raw statsMapper is passed where a StatisticsMapper of Project is declared,
                // so this searcher's mapper is assumed to yield projects.
                return profieldsProjectsField( key, name, reader, statsMapper, jqlClauseName );
            case SCRIPT_RUNNER_PICKER_SEARCHER:
            case SCRIPT_RUNNER_ISSUE_KEY_SEARCHER:
                return scriptedIssueField( key, name, reader, jqlClauseName, user );
            case TEMPO_ACCOUNTS_SEARCHER:
            case TEMPO_TEAMS_SEARCHER:
                return tempoCustomField( key, name, reader, jqlClauseName, cf, statsMapper, mDescr );
            case PORTFOLIO_TEAMS_SEARCHER:
                // Same as the generic case except for the clause mapper, which also gets the field
                // and clause name through forAmbiguousMapper.
                return ambiguousCustomField( key, name, reader, jqlClauseName, cf, statsMapper, mDescr );
            default:
                return genericCustomField( key, name, reader, jqlClauseName, cf, statsMapper, mDescr );
        }
    }

    /**
     * @return {@code null} if the field is not a supported Service Desk field
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private @Nullable Stream<FieldStatMapper<?>> trySddStatMapper( CustomField cf, CustomFieldSearcher searcher,
            String searcherModuleKey, ServiceDeskDashboards sdd, @Nullable ApplicationUser user ) {

        // Only the first related indexer's document field id is used; with no indexers it is null,
        // which the builders reject before Jira 10.5.
        final String luceneField = searcher.getSearchInformation().getRelatedIndexers().stream()
            .map( FieldIndexer::getDocumentFieldId ).findFirst().orElse( null );

        // If the organization searcher matches but no name function exists or organizationField
        // returns null, control reaches the final null and tryStatMapper falls back to the generic
        // path.
        if ( sdd.getOrganizationSearcherModuleKey().filter( searcherModuleKey::equals ).isPresent() ) {

            FieldStatMapper<Organization> statMapper = sdd.getOrganizationNameFunc()
                .map( idNameFunc -> organizationField( cf, luceneField, idNameFunc, user )).orElse( null );
            if ( null != statMapper ) {
                return Stream.of( statMapper );
            }
        } else if ( sdd.getRequestTypeSearcherModuleKey().filter( searcherModuleKey::equals ).isPresent() ) {

            // Both request-type mappers are attempted independently, so one can be missing while
            // the other is built.
            FieldStatMapper<String> global = sdd.getRequestTypeNameFunc()
                .map( nameFunc -> globalReqTypeField( cf, luceneField, nameFunc, user )).orElse( null );
            FieldStatMapper<ProjectRequestType> project = sdd.getRequestTypeInfoFunc()
                .map( infoFunc -> projectReqTypeField( cf, luceneField, infoFunc, sdd.isRequestTypePrettyJqlAllowed(),
                    user )).orElse( null );
            // Unlike the organization branch, this always returns a stream. With both mappers
            // missing it is empty but non-null, so tryStatMapper returns it and does not fall back
            // to the generic mapper.
            return Stream.of( global, project ).filter( Objects::nonNull ).map( m -> Utils.nn( m ));
        }
        return null;
    }

    /**
     * @return empty if the specified key is no longer valid; perhaps due to updated state on field or plugin
     *
     * @throws RichPluginException if the plugin is not currently installed/loaded
     */
    private @Nullable FieldStatMapper<?> tryPluginMapper( StatMapperKey statMapperKey, @Nullable ApplicationUser user )
        throws RichPluginException {

        // The caller already checked isQotiPluginType, so an empty Optional here means a broken
        // invariant and is reported as an AssertionError carrying the key.
        StatMapperKey pluginMapperKey = statMapperKey.getQotiPluginType()
            .orElseThrow( () -> new AssertionError( statMapperKey ));

        // Only the RF_SERVICE_DESK plugin type is handled; any other plugin key returns null,
        // which optStatMapper turns into an empty Optional.
        if ( pluginMapperKey.isRichPluginType( RichPluginKey.RF_SERVICE_DESK )) {

            // This path uses validate() instead of valid(), and its result is passed on as
            // non-null rather than being treated as optional.
            ServiceDeskDashboards sdd = pluginsService.getServiceDeskDashboardsState().validate();
            return trySddPluginMapper( pluginMapperKey, sdd, user );
        }
        return null;
    }

    private @Nullable FieldStatMapper<?> trySddPluginMapper( StatMapperKey pluginMapperKey,
            ServiceDeskDashboards sdd, @Nullable ApplicationUser user ) {

        // As above, the caller checked the plugin type, so absence is an AssertionError.
        StatMapperKey featureMapperKey = pluginMapperKey.getRichPluginType( RichPluginKey.RF_SERVICE_DESK )
            .orElseThrow( () -> new AssertionError( pluginMapperKey ));
        // The first of the three features that the key matches wins; a key matching none of them
        // returns null.
        @Nullable RichFeatureKey featureKey = Stream.of(
                ServiceDeskDashboards.ORGANIZATIONS_FEATURE, ServiceDeskDashboards.REQTYPE_GLOBAL_FEATURE,
                ServiceDeskDashboards.REQTYPE_PROJECT_FEATURE )
            .filter( featureMapperKey::isRichFeatureType ).findFirst().orElse( null );
        if ( null == featureKey ) {
            return null;
        }
        // The field id inside the feature key is resolved again for the user, so a field the user
        // cannot navigate, or that no longer exists, gives null.
        CustomField customField = featureMapperKey.getRichFeatureType( featureKey )
            .flatMap( key -> key.getCustomFieldId() )
            .map( id -> (CustomField) fieldsHelper.tryNavigableField( id, user ))
            .orElse( null );
        if ( null == customField ) {
            return null;
        }
        // Same guards as tryStatMapper, with one addition: here a null complete key also returns
        // null.
        CustomFieldSearcher searcher = customField.getCustomFieldSearcher();
        if ( null == searcher ) {
            return null;
        }
        final CustomFieldSearcherModuleDescriptor descriptor = searcher.getDescriptor();
        if ( null == descriptor ) {
            return null;
        }
        String searcherModuleKey = descriptor.getCompleteKey();
        if ( null == searcherModuleKey ) {
            return null;
        }
        // Derived exactly as in trySddStatMapper, so rebuilt mappers read the same terms as the
        // originals.
        String luceneField = searcher.getSearchInformation().getRelatedIndexers().stream()
            .map( FieldIndexer::getDocumentFieldId ).findFirst().orElse( null );
        // Each feature rebuilds only its own mapper, and only while the field's searcher still
        // matches the key the ServiceDeskDashboards state reports. A field whose searcher has
        // changed gives null, which is the empty result the javadoc describes.
        if ( ServiceDeskDashboards.ORGANIZATIONS_FEATURE.equals( featureKey )) {

            if ( sdd.getOrganizationSearcherModuleKey().filter( searcherModuleKey::equals ).isPresent() ) {

                return sdd.getOrganizationNameFunc()
                    .map( idNameFunc -> organizationField( customField, luceneField, idNameFunc, user )).orElse( null );
            }
        } else if ( ServiceDeskDashboards.REQTYPE_GLOBAL_FEATURE.equals( featureKey )) {

            if ( sdd.getRequestTypeSearcherModuleKey().filter( searcherModuleKey::equals ).isPresent() ) {

                return sdd.getRequestTypeNameFunc()
                    .map( nameFunc -> globalReqTypeField( customField, luceneField, nameFunc, user )).orElse( null );
            }
        } else if ( ServiceDeskDashboards.REQTYPE_PROJECT_FEATURE.equals( featureKey )) {

            if ( sdd.getRequestTypeSearcherModuleKey().filter( searcherModuleKey::equals ).isPresent() ) {

                return sdd.getRequestTypeInfoFunc()
                    .map( infoFunc -> projectReqTypeField(
                        customField, luceneField, infoFunc, sdd.isRequestTypePrettyJqlAllowed(), user ))
                    .orElse( null );
            }
        }
        return null;
    }

    //

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private FieldStatMapper<?> cascadingOptionsField( StatMapperKey key, Msg name, RelevantTermsReaderSrc reader,
            String jqlClauseName, StatisticsMapper<CascadingOption> statsMapper ) {

        // The mapper wraps the field's cascading StatisticsMapper, while the formatter and clause
        // helper are generic cascading-option ones.
        return new DefaultFieldStatMapper<>( key, name, reader,
            mappersHelper.forCascadingOption( statsMapper ),
            formatterHelper.forCascadingOption(),
            jqlClauseName, clauseHelper.forCascadingOption() );
    }

    private FieldStatMapper<?> groupsField( StatMapperKey key, Msg name, RelevantTermsReaderSrc reader,
            String jqlClauseName ) {

        return new DefaultFieldStatMapper<>( key, name, reader,
            mappersHelper.forGroup(), formatterHelper.forGroup(),
            jqlClauseName, clauseHelper.forGroup() );
    }

    private FieldStatMapper<?> labelsField( StatMapperKey key, Msg name, RelevantTermsReaderSrc reader,
            String jqlClauseName ) {

        return new DefaultFieldStatMapper<>( key, name, reader,
            mappersHelper.forLabels(), formatterHelper.forLabels(),
            jqlClauseName, clauseHelper.forLabels() );
    }

    private FieldStatMapper<?> projectsField( StatMapperKey key, Msg name, RelevantTermsReaderSrc reader,
            String jqlClauseName, @Nullable ApplicationUser user ) {

        return new DefaultFieldStatMapper<>( key, name, reader,
            mappersHelper.forProjectCustomField( user ), formatterHelper.forProject(),
            jqlClauseName, clauseHelper.forProject() );
    }

    private FieldStatMapper<?> optionsField( StatMapperKey key, Msg name, RelevantTermsReaderSrc reader,
            String jqlClauseName, StatisticsMapper<Option> statsMapper ) {

        return new DefaultFieldStatMapper<>( key, name, reader,
            mappersHelper.forOption( statsMapper ), formatterHelper.forOption(),
            jqlClauseName, clauseHelper.forOption() );
    }

    private FieldStatMapper<?> usersField( StatMapperKey key, Msg name, RelevantTermsReaderSrc reader,
            String jqlClauseName ) {

        // The term mapper is built without a field or user; the formatter is the custom-field
        // flavour for users.
        return new DefaultFieldStatMapper<>( key, name, reader,
            mappersHelper.forUsers( null ), formatterHelper.forUserCustomField(),
            jqlClauseName, clauseHelper.forUsers() );
    }

    private FieldStatMapper<?> versionsField( StatMapperKey key, Msg name, RelevantTermsReaderSrc reader,
            String jqlClauseName, @Nullable ApplicationUser user ) {

        // Only unarchived versions are mapped to group values, yet the clause helper covers all
        // versions, and only the formatter is given the user.
        return new DefaultFieldStatMapper<>( key, name, reader,
            mappersHelper.forUnarchivedVersions( null ), formatterHelper.forVersionCustomField( user ),
            jqlClauseName, clauseHelper.forAllVersions() );
    }

    private FieldStatMapper<?> epicLinkField( StatMapperKey key, Msg name, RelevantTermsReaderSrc reader,
            String jqlClauseName, CustomField cf, StatisticsMapper<?> statsMapper,
            CustomFieldSearcherModuleDescriptor mDescr, @Nullable ApplicationUser user ) {

        // Epic links have their own mapper and formatter but share the mappedOption clause helper
        // used by other mapped-value fields.
        return new DefaultFieldStatMapper<>( key, name, reader,
            mappersHelper.forEpicLink( cf, statsMapper, mDescr, user ), formatterHelper.forEpicLink(),
            jqlClauseName, clauseHelper.mappedOption() );
    }

    private FieldStatMapper<?> sprintField( StatMapperKey key, Msg name, RelevantTermsReaderSrc reader,
            String jqlClauseName, CustomField cf, StatisticsMapper<?> statsMapper,
            CustomFieldSearcherModuleDescriptor mDescr ) {

        return new DefaultFieldStatMapper<>( key, name, reader,
            mappersHelper.forSprint( cf, statsMapper, mDescr ), formatterHelper.forSprint(),
            jqlClauseName, clauseHelper.forSprint() );
    }

    private FieldStatMapper<?> simpleLinkField( StatMapperKey key, Msg name, RelevantTermsReaderSrc reader,
            String jqlClauseName, StatisticsMapper<?> statsMapper, @Nullable ApplicationUser user ) {

        // The mapper receives the user, while the formatter and clause helper take none.
        return new DefaultFieldStatMapper<>( key, name, reader, mappersHelper.forSimpleLink( statsMapper, user ),
            formatterHelper.forSimpleLink(), jqlClauseName, clauseHelper.forSimpleLink() );
    }

    private FieldStatMapper<?> insightCustomField( StatMapperKey key, Msg name, RelevantTermsReaderSrc reader,
            String jqlClauseName, CustomField cf, StatisticsMapper<?> statsMapper,
            CustomFieldSearcherModuleDescriptor mDescr ) {

        // Values go through a field-specific mapper, but the formatter and clause helper are the
        // shared mappedOption ones.
        return new DefaultFieldStatMapper<>( key, name, reader,
            mappersHelper.forInsightField( cf, statsMapper, mDescr ), formatterHelper.mappedOption(),
            jqlClauseName, clauseHelper.mappedOption() );
    }

    private FieldStatMapper<?> powerDbCustomField( StatMapperKey key, Msg name, RelevantTermsReaderSrc reader,
            String jqlClauseName ) {

        // None of the three helpers receives the field or its StatisticsMapper.
        return new DefaultFieldStatMapper<>( key, name, reader,
            mappersHelper.forPowerDbField(), formatterHelper.forPowerDbField(),
            jqlClauseName, clauseHelper.forPowerDbField() );
    }

    private FieldStatMapper<?> profieldsProjectsField( StatMapperKey key, Msg name,
            RelevantTermsReaderSrc reader, StatisticsMapper<Project> statsMapper, String jqlClauseName ) {

        // The field's own StatisticsMapper supplies the values, with the same formatter and clause
        // helper as Jira's project picker.
        return new DefaultFieldStatMapper<>( key, name, reader,
            mappersHelper.forStatisticsMapper( statsMapper ), formatterHelper.forProject(),
            jqlClauseName, clauseHelper.forProject() );
    }

    private FieldStatMapper<?> scriptedIssueField( StatMapperKey key, Msg name,
            RelevantTermsReaderSrc reader, String jqlClauseName, @Nullable ApplicationUser user ) {

        // Issue-valued fields reuse the simple-link formatter and clause helper; only the mapper
        // is specific and takes the user.
        return new DefaultFieldStatMapper<>( key, name, reader,
            mappersHelper.forScriptedIssue( user ), formatterHelper.forSimpleLink(),
            jqlClauseName, clauseHelper.forSimpleLink() );
    }

    private FieldStatMapper<?> tempoCustomField( StatMapperKey key, Msg name, RelevantTermsReaderSrc reader,
            String jqlClauseName, CustomField cf, StatisticsMapper<?> statsMapper,
            CustomFieldSearcherModuleDescriptor mDescr ) {
        // Mirrors insightCustomField: a field-specific mapper with the shared mappedOption
        // formatter and clause helper.
        return new DefaultFieldStatMapper<>( key, name, reader,
            mappersHelper.forTempoField( cf, statsMapper, mDescr ), formatterHelper.mappedOption(),
            jqlClauseName, clauseHelper.mappedOption() );
    }

    //

    private @Nullable FieldStatMapper<Organization> organizationField( CustomField cf, @Nullable String luceneField,
            BiFunction<Integer,@Nullable ApplicationUser,@Nullable String> idNameFunc, @Nullable ApplicationUser user ) {

        // Before Jira 10.5 terms are read from the indexed document field, so without one there is
        // no mapper. From 10.5 the field id is read and luceneField is ignored. For example, Jira
        // 9 with no related indexer returns null, and Jira 10.5 in the same case still builds a
        // mapper.
        if ( !jiraVersionAtLeast10_5 && null == luceneField ) {
            return null;
        }
        // Built with forLegacyServiceDeskPluginField and the organizations feature;
        // trySddPluginMapper later looks for this feature type when the key comes back through
        // optStatMapper.
        StatMapperKey key = StatMapperKey.forLegacyServiceDeskPluginField( ServiceDeskDashboards.ORGANIZATIONS_FEATURE,
            cf );
        Msg name = Msg.fieldName( cf );
        String jqlClauseName = fieldsHelper.getUniqueClauseName( cf, user );
        // Organizations are read with multiTerms, while both request-type builders use singleTerm.
        RelevantTermsReaderSrc reader = readersHelper.multiTerms(
            jiraVersionAtLeast10_5 ? cf.getId() : luceneField, null );
        return new DefaultFieldStatMapper<>( key, name, reader,
            mappersHelper.forOrganization( idNameFunc, user ), formatterHelper.forOrganization(),
            jqlClauseName, clauseHelper.forOrganization() );
    }

    private @Nullable FieldStatMapper<String> globalReqTypeField( CustomField cf, @Nullable String luceneField,
            Function<String,@Nullable String> nameFunc, @Nullable ApplicationUser user ) {

        if ( !jiraVersionAtLeast10_5 && null == luceneField ) {
            return null;
        }
        StatMapperKey key = StatMapperKey.forLegacyServiceDeskPluginField( ServiceDeskDashboards.REQTYPE_GLOBAL_FEATURE,
            cf );
        Msg name = Msg.fieldName( cf );
        String jqlClauseName = fieldsHelper.getUniqueClauseName( cf, user );
        // Same version choice of term source as organizationField.
        RelevantTermsReaderSrc reader = readersHelper.singleTerm(
            jiraVersionAtLeast10_5 ? cf.getId() : luceneField, null );
        return new DefaultFieldStatMapper<>( key, name, reader,
            mappersHelper.forGlobalRequestType( nameFunc ), formatterHelper.forGlobalRequestType(),
            jqlClauseName, clauseHelper.forGlobalRequestType() );
    }

    private @Nullable FieldStatMapper<ProjectRequestType> projectReqTypeField( CustomField cf,
            @Nullable String luceneField, Function<String,@Nullable Map<String,String>> infoFunc,
            boolean prettyJqlSupported, @Nullable ApplicationUser user ) {

        if ( !jiraVersionAtLeast10_5 && null == luceneField ) {
            return null;
        }
        StatMapperKey key = StatMapperKey.forLegacyServiceDeskPluginField( ServiceDeskDashboards.REQTYPE_PROJECT_FEATURE,
            cf );
        Msg fieldName = Msg.fieldName( cf );
        // The display name wraps the field name in a translated message, and the plain field name
        // is passed separately to the constructor's extra argument.
        Msg name = Msg.text( "com.ixderix.qrf.stat-mapper.customer-request-type.by-project.name", fieldName );
        String jqlClauseName = fieldsHelper.getUniqueClauseName( cf, user );
        RelevantTermsReaderSrc reader = readersHelper.singleTerm(
            jiraVersionAtLeast10_5 ? cf.getId() : luceneField, null );
        // Uses the constructor form with the extra field-name argument; the clause helper is told
        // whether pretty JQL is allowed.
        return new DefaultFieldStatMapper<>( key, name, fieldName, reader,
            mappersHelper.forProjectRequestType( infoFunc ), formatterHelper.forProjectRequestType(),
            jqlClauseName, clauseHelper.forProjectRequestType( prettyJqlSupported ));
    }

    //

    private <T> FieldStatMapper<T> genericCustomField( StatMapperKey key, Msg name, RelevantTermsReaderSrc reader,
            String jqlClauseName, CustomField cf, StatisticsMapper<@Nullable T> statsMapper,
            CustomFieldSearcherModuleDescriptor mDescr ) {

        // Fallback for any unrecognised searcher: the formatter comes from the field and its
        // searcher descriptor, and the clause mapper from the field's own StatisticsMapper.
        return new DefaultFieldStatMapper<>( key, name, reader,
            mappersHelper.forStatisticsMapper( statsMapper ), formatterHelper.forModuleDescriptor( cf, mDescr ),
            jqlClauseName, clauseHelper.forStatisticsMapper( statsMapper ) );
    }

    private <T> FieldStatMapper<T> ambiguousCustomField( StatMapperKey key, Msg name, RelevantTermsReaderSrc reader,
            String jqlClauseName, CustomField cf, StatisticsMapper<@Nullable T> statsMapper,
            CustomFieldSearcherModuleDescriptor mDescr ) {

        // Shares mapper and formatter with genericCustomField; only the clause mapper differs,
        // also receiving the field and its unique clause name.
        return new DefaultFieldStatMapper<>( key, name, reader,
            mappersHelper.forStatisticsMapper( statsMapper ), formatterHelper.forModuleDescriptor( cf, mDescr ),
            jqlClauseName, clauseHelper.forAmbiguousMapper( statsMapper, cf, jqlClauseName ) );
    }
}
