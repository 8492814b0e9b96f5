/*
 * Builds statistics mappers for Jira's built-in fields. streamStatMappers starts from a field and
 * asks StatMapperKey.forSystemField for its keys, while optStatMapper starts from one key and
 * resolves the field through the key's clause information. Both paths go through tryStatMapper,
 * which drops keys that Jira's statistics generator does not know and then switches on the field
 * id to a per-field builder. Each builder reads the Lucene index field and the primary JQL clause
 * name from SystemSearchConstants. It then wires a term reader, a terms-mapper supplier, an option
 * formatter and a clause mapper from the injected helpers into a DefaultFieldStatMapper.
 */
package com.ixderix.rf.stats.mapper;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.search.constants.IssueIdConstants;
import com.atlassian.jira.issue.search.constants.SimpleFieldSearchConstants;
import com.atlassian.jira.issue.search.constants.SimpleFieldSearchConstantsWithEmpty;
import com.atlassian.jira.issue.search.constants.SystemSearchConstants;
import com.atlassian.jira.issue.search.constants.UserFieldSearchConstantsWithEmpty;
import com.atlassian.jira.issue.statistics.FilterStatisticsValuesGenerator;
import com.atlassian.jira.issue.statistics.StatisticsMapper;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.jql.ClauseInformation;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.ixderix.rf.collect.common.TermReadersHelper;
import com.ixderix.rf.collect.lucene.RelevantTermsReaderSrc;
import com.ixderix.rf.helpers.FieldsHelper;
import com.ixderix.rf.stats.mapper.clause.StatClauseMappersHelper;
import com.ixderix.rf.stats.mapper.clause.StatOptionClauseMapper;
import com.ixderix.rf.stats.mapper.color.PriorityOptionColorProvider;
import com.ixderix.rf.stats.mapper.format.OptionFormatter;
import com.ixderix.rf.stats.mapper.format.OptionFormattersHelper;
import com.ixderix.rf.stats.terms.FoldedKeysTermsMapper;
import com.ixderix.rf.stats.terms.StatTermsMapper;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A facade service for building {@link FieldStatMapper FieldStatMappers} that process standard fields only.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
@JiraComponent
@Profile("jira")
public final class SystemFieldStatMappersService
{
    private static final Logger log = Utils.getLogger(SystemFieldStatMappersService.class);
    // One generator serves all calls; tryStatMapper only checks its result for null to see whether
    // Jira knows a key string, and does not keep the mapper it returns.
    private final FilterStatisticsValuesGenerator generator = new FilterStatisticsValuesGenerator();
    
    // Every builder takes one product from each of the reader, mapper, formatter and clause
    // helpers; fieldsHelper is used only to turn a clause's field id into a field.
    private final FieldsHelper           fieldsHelper;
    private final TermReadersHelper      readersHelper;
    private final TermMappersHelper      mappersHelper;
    private final OptionFormattersHelper formatterHelper;
    private final StatClauseMappersHelper clauseHelper;

    // Spring supplies all five helpers; the constructor only stores them and does no other setup.
    @Autowired
    public SystemFieldStatMappersService(
            final FieldsHelper fieldsHelper,
            final TermReadersHelper readersHelper,
            final TermMappersHelper mappersHelper,
            final OptionFormattersHelper formatterHelper,
            final StatClauseMappersHelper clauseHelper)
    {
        this.fieldsHelper = fieldsHelper;
        this.readersHelper = readersHelper;
        this.mappersHelper = mappersHelper;
        this.formatterHelper = formatterHelper;
        this.clauseHelper = clauseHelper;
    }
    
    /**
     * Stream all the applicable {@link FieldStatMapper FieldStatMappers} for the given field.
     */
    public Stream<FieldStatMapper<?>> streamStatMappers(final NavigableField field)
    {
    	// A field yields one candidate per key, and a candidate is dropped when the generator does
    	// not know its key or the field id has no case in the switch. A custom field therefore
    	// gives an empty stream. The cast only re-types the elements for the declared stream type.
    	return StatMapperKey.forSystemField(field)
    		.map   (key -> tryStatMapper(key, field))
    		.filter(Objects::nonNull)
    		.map   (FieldStatMapper.class::cast)
    		;
    }
    
    /**
     * Create the appropriate {@link FieldStatMapper} for the given key.
     */
    public Optional<FieldStatMapper<?>> optStatMapper(final StatMapperKey key)
    {
		// The result is empty when the key is not a system-field key or has no clause information.
		// Optional.map also turns a null from tryStatMapper into empty, so an unresolvable field
		// or an unknown key never surfaces as null.
		return Optional.of(key)
			.filter (k -> k.isSystemFieldMapper())
			.map    (k -> k.getSystemFieldClauseInfo())
			.filter (Optional::isPresent)
			.map    (Optional::get)
			.map    (clauseInfo -> tryStatMapper(key, clauseInfo));
    }
    
    /**
     * Create a special {@link FieldStatMapper} for a collection of issue IDs.
     */
    public FieldStatMapper<Long> issueIdsStatMapper(final Set<Long> issueIds)
    {
        // Issue ids do not go through the field switch; the mapper is built directly from the
        // issue-id search constants and restricted to the given id set.
        final IssueIdConstants   searchInfo    = SystemSearchConstants.forIssueId();
        final String             luceneField   = searchInfo.getIndexField();
        final String             jqlClauseName = searchInfo.getJqlClauseNames().getPrimaryName();
        // This runs only with assertions enabled, and the message renders the whole
        // search-constants object to show which value was missing.
        assert(null != luceneField && null != jqlClauseName): ReflectionToString.toString(searchInfo);
        // The literal "id" must always parse to a key; a failed parse throws AssertionError
        // instead of returning an empty result.
        final StatMapperKey      statMapperKey = StatMapperKey.parse("id").orElseThrow(AssertionError::new);
        // The name is the exact text "id" rather than a translated message key like those the
        // field builders use.
        final Msg                statMapperName= Msg.exact("id");
    	// The reader gets null where field builders pass the field, and the terms mapper is
    	// limited to issueIds, so ids outside the set are handled by that mapper, not here.
    	final FieldStatMapper<Long> statMapper = new DefaultFieldStatMapper<Long>(statMapperKey, statMapperName
			, readersHelper.singleTerm      (luceneField, null)
		    , mappersHelper.forIssueIds     (issueIds)
		    , formatterHelper.forIssueIds   ()
		    , jqlClauseName
		    , clauseHelper.forIssueIds      ()
		    );
	    return statMapper;
    }

	// The field is looked up by id with permissions ignored, so a field the current user cannot
	// see still resolves. A missing field id or a failed lookup yields null.
	private @Nullable FieldStatMapper<?> tryStatMapper(final StatMapperKey key, final ClauseInformation clauseInfo)
    {
    	final String fieldId = clauseInfo.getFieldId();
    	if (null == fieldId) return null;
    	final NavigableField field = fieldsHelper.tryNavigableFieldIgnorePermissions(fieldId);
    	if (null == field) return null;
    	return tryStatMapper(key, field);
    }
    
    /**
     * Create the appropriate {@link FieldStatMapper} for the given field and key.
     */
    private @Nullable FieldStatMapper<?> tryStatMapper(final StatMapperKey key, final NavigableField field)
    {
    	// The key string must match a statistic type Jira's generator knows, for example "fixfor"
    	// or "allFixfor"; otherwise no mapper is built for this key.
    	final StatisticsMapper statsMapper = generator.getStatsMapper(key.keyString());
    	if (null == statsMapper) return null;	// Key unknown to Jira's statistics generator
        // The label key is derived from the lower-cased key string, so "allFixfor" gives
        // "gadget.filterstats.field.statistictype.allfixfor".
        final Msg                name = Msg.of("gadget.filterstats.field.statistictype." + key.keyString.toLowerCase());
        FieldStatMapper<?> statMapper = null;
        // Each case passes its own SystemSearchConstants entry through Utils.nn. The builders for
        // creator, issue type, status and project take no field and give their reader null in its
        // place.
        switch (field.getId())
        {
	        case "versions":
	        	statMapper = affectedVersionField (key, name, field, Utils.nn(SystemSearchConstants.forAffectedVersion()) ); break;
	        case "fixVersions":
	        	statMapper = fixVersionField      (key, name, field, Utils.nn(SystemSearchConstants.forFixForVersion()) ); break;
	        case "assignee":
	        	statMapper = assigneeField        (key, name, field, Utils.nn(SystemSearchConstants.forAssignee()      ) ); break;
	        case "components":
	            statMapper = componentsField      (key, name, field, Utils.nn(SystemSearchConstants.forComponent()     ) ); break;
	        case "creator":
	        	statMapper = creatorField         (key, name,        Utils.nn(SystemSearchConstants.forCreator()       ) ); break;
	        case "labels":
	            statMapper = labelsSystemField    (key, name, field, Utils.nn(SystemSearchConstants.forLabels()                     ) ); break;
	        case "reporter":
	            statMapper = reporterField        (key, name, field, Utils.nn(SystemSearchConstants.forReporter()                   ) ); break;
	        case "issuetype":
	            statMapper = issueTypeSystemField (key, name,        Utils.nn(SystemSearchConstants.forIssueType()                   ) ); break;
	        case "resolution":
	            statMapper = resolutionSystemField(key, name, field, Utils.nn(SystemSearchConstants.forResolution()                   ) ); break;
	        case "priority":
	        	statMapper = prioritySystemField  (key, name, field, Utils.nn(SystemSearchConstants.forPriority()) ); break;	// Uses a different color provider
	        case "status":
	    		statMapper = statusSystemField    (key, name,        Utils.nn(SystemSearchConstants.forStatus()) ); break;
	        case "project":
	        	statMapper = projectSystemField   (key, name,        Utils.nn(SystemSearchConstants.forProject()) ); break;
	        default: // any custom fields
	        	statMapper = null;
        }
        return statMapper;
    }

    // The key picks the variant: "allVersion" reads all versions and "version" reads unarchived
    // ones, both with the affects-version formatter.
    private FieldStatMapper<Version> affectedVersionField(final StatMapperKey key, final Msg name, final NavigableField field
    		, final SimpleFieldSearchConstantsWithEmpty searchInfo)
    {
		FieldStatMapper<Version> statMapper;
    	switch (key.keyString)
    	{
    		case "allVersion": statMapper = allVersionSystemField       (key, name, field, searchInfo, formatterHelper.forAffectsVersion()); break;
    		case "version"   : statMapper = unarchivedVersionSystemField(key, name, field, searchInfo, formatterHelper.forAffectsVersion()); break;
    		// Any other key reaching the "versions" case throws here, so StatMapperKey must only
    		// route these two keys to this field.
    		default: throw new AssertionError();
    	}
		return statMapper;
    }
    
    // Assignee, creator and reporter share the user terms mapper and the user clause mapper. Only
    // the formatter and the reader differ: assignee uses a single-term reader bound to the field.
    private FieldStatMapper<FoldedKeysTermsMapper.KeyGroup<String, ApplicationUser>> assigneeField(final StatMapperKey key, final Msg name, final NavigableField field
    		, final UserFieldSearchConstantsWithEmpty searchInfo)
    {
        // The empty-index value from the user search constants goes to forUsers unwrapped, while
        // the components and version builders pass theirs through Utils.nn.
        final String                         luceneField   = searchInfo.getIndexField();
        final String                         jqlClauseName = searchInfo.getJqlClauseNames().getPrimaryName();
        assert(null != luceneField && null != jqlClauseName): ReflectionToString.toString(searchInfo);

        final FieldStatMapper<FoldedKeysTermsMapper.KeyGroup<String, ApplicationUser>> statMapper = new DefaultFieldStatMapper<>(key, name
			, readersHelper.singleTerm (luceneField, field)
			, mappersHelper.forUsers   (searchInfo.getEmptyIndexValue())
		    , formatterHelper.forAssignee()
		    , jqlClauseName
		    , clauseHelper.forUsers    ()
		    );
        return statMapper;
    }
    
    // Components are read with multiTerms, so one issue can add to several component buckets; the
    // empty-index value goes to the mapper so issues with no component have a bucket.
    private FieldStatMapper<ProjectComponent> componentsField(final StatMapperKey key, final Msg name, final NavigableField field
    		, final SimpleFieldSearchConstantsWithEmpty searchInfo)
    {
        final String luceneField   = searchInfo.getIndexField();
        final String jqlClauseName = searchInfo.getJqlClauseNames().getPrimaryName();
        assert(null != luceneField && null != jqlClauseName): ReflectionToString.toString(searchInfo);

        final FieldStatMapper<ProjectComponent> statMapper = new DefaultFieldStatMapper<ProjectComponent>(key, name
			, readersHelper.multiTerms            (luceneField, field)
			, mappersHelper.forProjectComponent   (Utils.nn(searchInfo.getEmptyIndexValue()))
		    , formatterHelper.forProjectComponent()
		    , jqlClauseName
		    , clauseHelper.forComponents          ()
		    );
        return statMapper;
    }

    // Creator has no field parameter; its reader is built with null for the field, like those for
    // issue type, status and project.
    private FieldStatMapper<FoldedKeysTermsMapper.KeyGroup<String, ApplicationUser>> creatorField(final StatMapperKey key, final Msg name
    		, final UserFieldSearchConstantsWithEmpty searchInfo)
    {
        final String luceneField   = searchInfo.getIndexField();
        final String jqlClauseName = searchInfo.getJqlClauseNames().getPrimaryName();
        assert(null != luceneField && null != jqlClauseName): ReflectionToString.toString(searchInfo);

        final FieldStatMapper<FoldedKeysTermsMapper.KeyGroup<String, ApplicationUser>> statMapper = new DefaultFieldStatMapper<>(key, name
			, readersHelper.singleTerm (luceneField, null)
			, mappersHelper.forUsers   (searchInfo.getEmptyIndexValue())
		    , formatterHelper.forCreator()
		    , jqlClauseName
		    , clauseHelper.forUsers    ()
		    );
        return statMapper;
    }
    
    // Like the affects-version selector: "allFixfor" maps all versions and "fixfor" maps
    // unarchived ones, both with the fix-version formatter; any other key throws AssertionError.
    private FieldStatMapper<Version> fixVersionField(final StatMapperKey key, final Msg name, final NavigableField field
    		, final SimpleFieldSearchConstantsWithEmpty searchInfo)
    {
		FieldStatMapper<Version> statMapper;
    	switch (key.keyString)
    	{
    		case "allFixfor": statMapper = allVersionSystemField       (key, name, field, searchInfo, formatterHelper.forFixVersion()); break;
    		case "fixfor"   : statMapper = unarchivedVersionSystemField(key, name, field, searchInfo, formatterHelper.forFixVersion()); break;
    		default: throw new AssertionError();
    	}
		return statMapper;
    }

    // Issue type takes no empty-index value. Its clause mapper, forIssueConstant, is the same one
    // used for priority, resolution and status.
    private FieldStatMapper<IssueType> issueTypeSystemField(final StatMapperKey key, final Msg name
    		, final SimpleFieldSearchConstants searchInfo)
    {
        final String luceneField   = searchInfo.getIndexField();
        final String jqlClauseName = searchInfo.getJqlClauseNames().getPrimaryName();
        assert(null != luceneField && null != jqlClauseName): ReflectionToString.toString(searchInfo);

        final FieldStatMapper<IssueType> statMapper = new DefaultFieldStatMapper<IssueType>(key, name
			, readersHelper.singleTerm           (luceneField, null)
			, mappersHelper.forIssueType         ()
		    , formatterHelper.forIssueType       ()
		    , jqlClauseName
		    , clauseHelper.forIssueConstant      ()
		    );
        return statMapper;
    }
    
    // Labels are read with multiTerms and grouped into KeyGroup<String, String>. Neither the
    // mapper nor the clause helper takes anything from searchInfo beyond the index field and
    // clause name.
    private FieldStatMapper<FoldedKeysTermsMapper.KeyGroup<String, String>> labelsSystemField(final StatMapperKey key, final Msg name, final NavigableField field
    	, final SimpleFieldSearchConstantsWithEmpty searchInfo)
    {
        final String luceneField   = searchInfo.getIndexField();
        final String jqlClauseName = searchInfo.getJqlClauseNames().getPrimaryName();
        assert(null != luceneField && null != jqlClauseName): ReflectionToString.toString(searchInfo);

        final FieldStatMapper<FoldedKeysTermsMapper.KeyGroup<String, String>> statMapper = new DefaultFieldStatMapper<>(key, name
			, readersHelper.multiTerms        (luceneField, field)
			, mappersHelper.forLabels()
		    , formatterHelper.forLabels       ()
		    , jqlClauseName
		    , clauseHelper.forLabels()
		    );
        return statMapper;
    }

    // This is the only builder that uses the constructor form with a color provider, a new
    // PriorityOptionColorProvider per mapper. The mapper gets the literal "-1", as resolution
    // does, rather than a value from searchInfo.
    private FieldStatMapper<Priority> prioritySystemField(final StatMapperKey key, final Msg name, final NavigableField field
    		, final SimpleFieldSearchConstants searchInfo)
    {
        final String luceneField   = searchInfo.getIndexField();
        final String jqlClauseName = searchInfo.getJqlClauseNames().getPrimaryName();
        assert(null != luceneField && null != jqlClauseName): ReflectionToString.toString(searchInfo);

        final FieldStatMapper<Priority> statMapper = new DefaultFieldStatMapper<Priority>(key, name
			, readersHelper.singleTerm           (luceneField, field)
			, mappersHelper.forPriority          ("-1")
		    , formatterHelper.forPriority        ()
		    , new PriorityOptionColorProvider    ()
		    , jqlClauseName
		    , clauseHelper.forIssueConstant()
		    );
        return statMapper;
    }
	
	// Project uses a dedicated terms mapper, formatter and clause mapper, and a reader built with
	// null for the field.
	private FieldStatMapper<Project> projectSystemField(final StatMapperKey key, final Msg name
		, final SimpleFieldSearchConstants searchInfo)
    {
        final String luceneField   = searchInfo.getIndexField();
        final String jqlClauseName = searchInfo.getJqlClauseNames().getPrimaryName();
        assert(null != luceneField && null != jqlClauseName): ReflectionToString.toString(searchInfo);

        final FieldStatMapper<Project> statMapper = new DefaultFieldStatMapper<Project>(key, name
			, readersHelper.singleTerm           (luceneField, null)
			, mappersHelper.forProjectSystemField()
		    , formatterHelper.forProject         ()
		    , jqlClauseName
		    , clauseHelper.forProject            ()
		    );
        return statMapper;
    }
    
    // Reporter uses the same mapper and clause mapper as assignee and creator, but reads through
    // multiTerms bound to the field, where those two use singleTerm.
    private FieldStatMapper<FoldedKeysTermsMapper.KeyGroup<String, ApplicationUser>> reporterField(final StatMapperKey key, final Msg name, final NavigableField field
    	, final UserFieldSearchConstantsWithEmpty searchInfo)
    {
        final String luceneField   = searchInfo.getIndexField();
        final String jqlClauseName = searchInfo.getJqlClauseNames().getPrimaryName();
        assert(null != luceneField && null != jqlClauseName): ReflectionToString.toString(searchInfo);

        final FieldStatMapper<FoldedKeysTermsMapper.KeyGroup<String, ApplicationUser>> statMapper = new DefaultFieldStatMapper<>(key, name
			, readersHelper.multiTerms  (luceneField, field)
			, mappersHelper.forUsers    (searchInfo.getEmptyIndexValue())
		    , formatterHelper.forReporter()
		    , jqlClauseName
		    , clauseHelper.forUsers     ()
		    );
        return statMapper;
    }
    
    // Same wiring as status or priority, only with each part bound to a named local first; the
    // order of the constructor arguments is unchanged.
    private FieldStatMapper<Resolution> resolutionSystemField(final StatMapperKey key, final Msg name, final NavigableField field
    		, final SimpleFieldSearchConstants searchInfo)
    {
        final String luceneField   = searchInfo.getIndexField();
        final String jqlClauseName = searchInfo.getJqlClauseNames().getPrimaryName();
        assert(null != luceneField && null != jqlClauseName): ReflectionToString.toString(searchInfo);

        final RelevantTermsReaderSrc                termsReader    = readersHelper.singleTerm           (luceneField, field);
        // Like priority, the resolution mapper gets the literal "-1" rather than searchInfo's
        // empty-index value.
        final Supplier<StatTermsMapper<Resolution>> termsMapper    = mappersHelper.forResolution        ("-1");
        final OptionFormatter<Resolution>           optionsFormatter=formatterHelper.forResolution       ();
        final StatOptionClauseMapper<IssueConstant> clauseHandler   =clauseHelper.forIssueConstant      ();

        final FieldStatMapper<Resolution> statMapper = new DefaultFieldStatMapper<Resolution>(key, name
			, termsReader
			, termsMapper
		    , optionsFormatter
		    , jqlClauseName
		    , clauseHandler
		    );
        return statMapper;
    }
	
	// Status takes no field parameter and no empty-index value; it pairs a single-term reader with
	// the shared issue-constant clause mapper.
	private FieldStatMapper<Status> statusSystemField(final StatMapperKey key, final Msg name
		, final SimpleFieldSearchConstants searchInfo)
    {
        final String luceneField   = searchInfo.getIndexField();
        final String jqlClauseName = searchInfo.getJqlClauseNames().getPrimaryName();
        assert(null != luceneField && null != jqlClauseName): ReflectionToString.toString(searchInfo);

        final FieldStatMapper<Status> statMapper = new DefaultFieldStatMapper<Status>(key, name
			, readersHelper.singleTerm     (luceneField, null)
			, mappersHelper.forStatus      ()
		    , formatterHelper.forStatus    ()
		    , jqlClauseName
		    , clauseHelper.forIssueConstant()
		    );
        return statMapper;
    }
    
    // Shared by the affects-version and fix-version selectors, which differ only in the formatter
    // they pass in. The mapper and clause mapper cover all versions, with the empty-index value
    // giving issues without a version their own bucket.
    private FieldStatMapper<Version> allVersionSystemField(final StatMapperKey key, final Msg name, final NavigableField field
    		, final SimpleFieldSearchConstantsWithEmpty searchInfo, final OptionFormatter<Version> optionFormatter)
    {
        final String luceneField   = searchInfo.getIndexField();
        final String jqlClauseName = searchInfo.getJqlClauseNames().getPrimaryName();
        assert(null != luceneField && null != jqlClauseName): ReflectionToString.toString(searchInfo);

        final FieldStatMapper<Version> statMapper = new DefaultFieldStatMapper<Version>(key, name
			, readersHelper.multiTerms         (luceneField, field)
			, mappersHelper.forAllVersions     (Utils.nn(searchInfo.getEmptyIndexValue()))
		    , optionFormatter
		    , jqlClauseName
		    , clauseHelper.forAllVersions      ()
		    );
        return statMapper;
    }
    
    // Matches allVersionSystemField except for the terms mapper and clause mapper, which handle
    // only unarchived versions; the reader and formatter are built the same way.
    private FieldStatMapper<Version> unarchivedVersionSystemField(final StatMapperKey key, final Msg name, final NavigableField field
    		, final SimpleFieldSearchConstantsWithEmpty searchInfo, final OptionFormatter<Version> optionFormatter)
    {
        final String luceneField   = searchInfo.getIndexField();
        final String jqlClauseName = searchInfo.getJqlClauseNames().getPrimaryName();
        assert(null != luceneField && null != jqlClauseName): ReflectionToString.toString(searchInfo);

        final FieldStatMapper<Version> statMapper = new DefaultFieldStatMapper<Version>(key, name
			, readersHelper.multiTerms              (luceneField, field)
			, mappersHelper.forUnarchivedVersions   (Utils.nn(searchInfo.getEmptyIndexValue()))
		    , optionFormatter
		    , jqlClauseName
		    , clauseHelper.forUnarchivedVersions    ()
		    );
        return statMapper;
    }
}
