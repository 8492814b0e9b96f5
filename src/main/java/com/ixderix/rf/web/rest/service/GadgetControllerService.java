/*
 * Builds the response for a controller gadget request. It parses the wanted-filters preference
 * string into ordered items and validates the requested sections, throwing on errors before any
 * query is built. It then picks the static, smart and dynamic filters from the rich filter and
 * works out which active selections point to filters, clauses, options, bounds or queries that no
 * longer exist or are invalid. computeQuickFilters drives this and computes the deleted filters
 * first, because their option keys are subtracted from the selected option keys sent to the
 * results service. ResultBean then merges the picked filters and sections into one ordered list,
 * applying dashboard colors and dropping empty sections.
 */
package com.ixderix.rf.web.rest.service;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.ixderix.rf.collect.controller.ControllerResultsService;
import com.ixderix.rf.config.app.PluginConfigHelper;
import com.ixderix.rf.config.filters.impl.ValidDynamicFilter;
import com.ixderix.rf.config.filters.quick.DynamicFilter;
import com.ixderix.rf.config.filters.quick.SmartFilter;
import com.ixderix.rf.config.filters.quick.SmartFilterClauseDef;
import com.ixderix.rf.config.filters.quick.SmartFilterDef;
import com.ixderix.rf.config.filters.quick.StaticFilterDef;
import com.ixderix.rf.exceptions.BadRequestException;
import com.ixderix.rf.exceptions.detail.SmartFilterException;
import com.ixderix.rf.exceptions.detail.StaticFilterException;
import com.ixderix.rf.exceptions.validation.JqlClauseValidationException;
import com.ixderix.rf.exceptions.validation.QuickFilterClauseValidationException;
import com.ixderix.rf.filters.DynamicFilterKey;
import com.ixderix.rf.filters.DynamicFiltersHelper;
import com.ixderix.rf.filters.QuickFiltersHelper;
import com.ixderix.rf.filters.date.DateSearchType;
import com.ixderix.rf.filters.date.DynamicFilterDateHandler;
import com.ixderix.rf.filters.number.DynamicFilterNumberHandler;
import com.ixderix.rf.filters.number.NumberSearchType;
import com.ixderix.rf.filters.options.FilterOptionKeysValidator;
import com.ixderix.rf.filters.options.handlers.DynamicFilterOptionsHandler;
import com.ixderix.rf.filters.text.DynamicFilterTextHandler;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.helpers.RequestContextHelper;
import com.ixderix.rf.query.GadgetQuery;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.data.ValidColor;
import com.ixderix.rf.util.func.Func;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.json.JsonExceptionWrapper;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.base.GadgetRequestCtx;
import com.ixderix.rf.web.rest.beans.ActiveFiltersBean;
import com.ixderix.rf.web.rest.beans.DateBoundsBean;
import com.ixderix.rf.web.rest.beans.DynamicOptionBean;
import com.ixderix.rf.web.rest.beans.gadget.ControllerItemBean;
import com.ixderix.rf.web.rest.beans.gadget.ControllerItemType;
import com.ixderix.rf.web.rest.beans.gadget.ControllerSectionBean;
import com.ixderix.rf.web.rest.beans.gadget.DynamicFilterBean;
import com.ixderix.rf.web.rest.beans.gadget.GadgetRequestBean;
import com.ixderix.rf.web.rest.beans.gadget.GadgetResultBean;
import com.ixderix.rf.web.rest.beans.gadget.IndexWarningBean;
import com.ixderix.rf.web.rest.beans.gadget.SmartFilterBean;
import com.ixderix.rf.web.rest.beans.gadget.StaticFilterBean;
import com.ixderix.rf.web.rest.prefs.PreferencesValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Jira component loaded only under the "jira" profile. Besides its four injected helpers it uses
 * requestHelper and jql from AbstractGadgetService, and keeps no per-request state, so all request
 * data travels through the GadgetRequestCtx argument.
 */
@SuppressWarnings( {
	"FieldCanBeLocal", "UnusedAssignment", "OverlyComplexMethod"
} )
@JiraComponent
@Profile( "jira" )
public final class GadgetControllerService
		extends AbstractGadgetService
{
	private static final Logger log = Utils.getLogger( GadgetControllerService.class );

	// Character limit for custom JQL text. Longer text gets a too-long message and is never passed
	// to the JQL validator; for example 1001 characters yields that error at once.
	private static final int MAX_CUSTOM_JQL = 1000;

	// Set from the constructor parameter named filtersHelper; it resolves handlers for dynamic
	// filter keys.
	private final DynamicFiltersHelper dynamicHelper;
	// Set from the quickFiltersHelper parameter; the names cross over in the constructor, so check
	// the types when editing it.
	private final QuickFiltersHelper   filtersHelper;
	private final PluginConfigHelper configHelper;
	private final ControllerResultsService resultsService;

	@Autowired
	public GadgetControllerService( final RequestContextHelper requestHelper, final JqlHelper jql,
	                                final QuickFiltersHelper quickFiltersHelper,
	                                final DynamicFiltersHelper filtersHelper, final PluginConfigHelper configHelper, final ControllerResultsService resultsService )
	{
		super( requestHelper, jql );
		// The parameter and field names cross over here on purpose: DynamicFiltersHelper goes to
		// dynamicHelper and QuickFiltersHelper goes to filtersHelper.
		this.dynamicHelper = filtersHelper;
		this.filtersHelper = quickFiltersHelper;
		this.configHelper = configHelper;
		this.resultsService = resultsService;
	}

	// Parsed form of the wanted-filters preference. It keeps the items in the order given, plus
	// per-type sets of explicit ids and per-type "all of type" flags, so the pick methods can test
	// membership without walking the list again.
	@SuppressWarnings("UnnecessarilyQualifiedInnerClassAccess")

	public static final class RequestedFilters
		extends ReflectionToString
	{
		/**
		 * Base of every parsed item; the type tag is what ResultBean and the constructor switch
		 * on, not the Java class.
		 */
		public abstract static class ControllerItem
				extends ReflectionToString
		{
			final Type type;

			protected ControllerItem( final Type type )
			{
				this.type = type;
			}
		}
		/**
		 * One quick filter by id, or every valid filter of its type when id is null and allOfType
		 * is true. colorData is the raw color text after the colon, kept without a leading '#'.
		 */
		public static class QuickFilterItem
				extends ControllerItem
		{
			public final @Nullable Integer id;
			public final boolean allOfType;
			private final @Nullable String colorData;

			protected QuickFilterItem( final Type type, final @Nullable Integer id, final boolean allOfType, @Nullable final String colorData )
			{
				super( type );
				this.id = id;
				this.allOfType = allOfType;
				this.colorData = colorData;
			}

			/**
			 * Explicit single-filter form; allOfType is always false here, so id is expected to be
			 * non-null.
			 */
			protected QuickFilterItem( final Type type, final @Nullable Integer id, @Nullable final String colorData )
			{
				super( type );
				this.id = id;
				this.colorData = colorData;
				this.allOfType = false;
			}

			/**
			 * All-of-type item without a color, used for the "all" preference value.
			 */
			protected static QuickFilterItem allOfType( final Type type )
			{
				return new QuickFilterItem( type, null, true, null );
			}

			/**
			 * All-of-type item carrying the color text from a "type:color" token.
			 */
			public static ControllerItem allOfType( final Type type, @Nullable final String color )
			{
				return new QuickFilterItem( type, null, true, color );
			}


			/**
			 * Adds the '#' prefix, so "ff0000" becomes "#ff0000" and null stays null. The color's
			 * format is only checked later, in ResultBean, against ValidColor.COLOR_PATTERN.
			 */
			public @Nullable String getColor()
			{
				return Optional.ofNullable(colorData).map( c -> "#"+c).orElse( null );
			}
		}

		/**
		 * Section marker; sectionData is the text after "section:", or empty when the token had no
		 * colon, and serves as the key into the validated sections map.
		 */
		public static class SectionItem extends ControllerItem
		{
			public final String sectionData;

			protected SectionItem( final String sectionData )
			{
				super( Type.SECTION );
				this.sectionData = sectionData;
			}
		}

		public static enum Type {
			STATIC, DYNAMIC, SMART, SECTION
		}

		//@formatter:off
		public final Set<Integer> smartExplicitIds = new HashSet<>();
		/**
		 * Filled only by the constructor from items with a non-null id, so duplicate ids collapse
		 * and all-of-type items never appear here.
		 */
		public final Set<Integer> staticExplicitIds = new HashSet<>();
		public final Set<Integer> dynamicExplicitIds = new HashSet<>();
		public final Set<String> sections = new HashSet<>();

		/**
		 * Kept exactly as parsed, including duplicates and sections; ResultBean resolves repeats
		 * and ordering.
		 */
		public final List<ControllerItem> orderedItems;

		/**
		 * True when any SMART item in the list is all-of-type; the static and dynamic flags below
		 * follow the same rule.
		 */
		public final boolean smartAllValid;
		public final boolean staticAllValid;
		public final boolean dynamicAllValid;
		//@formatter:on

		protected RequestedFilters( final List<ControllerItem> orderedItems )
		{
			this.orderedItems = orderedItems;
			// The casts rely on only QuickFilterItem ever carrying STATIC, DYNAMIC or SMART, since
			// SectionItem always uses SECTION.
			this.smartAllValid = orderedItems.stream().anyMatch(
					i -> i.type == Type.SMART &&
							((QuickFilterItem) i).allOfType );
			this.staticAllValid = orderedItems.stream().anyMatch(
					i -> i.type == Type.STATIC &&
							((QuickFilterItem) i).allOfType );
			this.dynamicAllValid = orderedItems.stream().anyMatch(
					i -> i.type == Type.DYNAMIC &&
							((QuickFilterItem) i).allOfType );

			// All-of-type items have a null id and are skipped here, so they never reach the
			// explicit-id sets; sections go to the sections set used for validation.
			orderedItems.forEach(
					i -> {
						if( i instanceof QuickFilterItem && ((QuickFilterItem) i).id != null )
						{
							QuickFilterItem quickFilter = (QuickFilterItem) i;
							switch( i.type )
							{
								case STATIC:
									this.staticExplicitIds.add( quickFilter.id );
									break;
								case DYNAMIC:
									this.dynamicExplicitIds.add( quickFilter.id );
									break;
								case SMART:
									this.smartExplicitIds.add( quickFilter.id );
									break;
							}
						}
						else if( i instanceof SectionItem)
						{
							this.sections.add( ((SectionItem) i).sectionData );
						}
					} );
		}

		/**
		 * Jackson builds the object from a single string. A null or blank value means "none" and
		 * gives an empty list. "all" gives all-of-type static, dynamic and smart items in that
		 * order. Any other value is a list of "type[:color]" tokens separated by '-', so section
		 * names and colors cannot contain '-'. For example "static:ff0000-s12-section:Main-d7"
		 * yields: all static in color ff0000, smart 12, section "Main", dynamic 7.
		 */
		@JsonCreator
		@com.fasterxml.jackson.annotation.JsonCreator
		public static RequestedFilters valueOf( @Nullable final String val )
		{
			final List<ControllerItem> orderedItems = new ArrayList<>();
			final String quickFiltersPref = Utils.defaultIfNull( StringUtils.trimToNull( val ),
			                                                     //@formatter:off
			                                                     "none" );
			//@formatter:on

			switch( quickFiltersPref )
			{
				case "all":
					orderedItems.add( QuickFilterItem.allOfType( Type.STATIC ) );
					orderedItems.add( QuickFilterItem.allOfType( Type.DYNAMIC ) );
					orderedItems.add( QuickFilterItem.allOfType( Type.SMART ) );
					break;
				case "none":
					break;
				default:
					// Empty tokens, as from "--" or a trailing '-', are skipped.
					for( final String str : quickFiltersPref.split( "-" ) )
					{
						if( StringUtils.isBlank( str ) )
							continue;
						// Only the first colon splits type from color for filters; a section keeps
						// everything after "section:" through the substring below.
						final String[] typeAndColor = str.split(":");
						@Nullable String type = typeAndColor[0];
						@Nullable String color = ( typeAndColor.length > 1 ? typeAndColor[1] : null );
						// The word cases come before the first-letter switch, so "static" and
						// "smart" are never read as a static or smart id.
						switch( type )
						{
							//@formatter:off
							case "static": orderedItems.add( QuickFilterItem.allOfType( Type.STATIC, color ) ); break;
							case "smart": orderedItems.add( QuickFilterItem.allOfType( Type.SMART , color) ); break;
							case "dynamic": orderedItems.add( QuickFilterItem.allOfType( Type.DYNAMIC, color ) ); break;
							//@formatter:on
							default:
								// The section check must come before the 's' case, or "section..."
								// would be tried as a smart id.
								if( type.startsWith( "section" ) )
								{
									if (typeAndColor.length>1)
										orderedItems.add( new SectionItem( str.substring( "section:".length() ) ));
									else
										orderedItems.add( new SectionItem( "" ));
								}
								else switch( type.charAt( 0 ) )
								{
									//@formatter:off
									case 's': Utils.optParseInt( type.substring( 1 ) ).ifPresent( id -> orderedItems.add(
											new QuickFilterItem( Type.SMART, id, color )) ); break;
									case 'd': Utils.optParseInt( type.substring( 1 ) ).ifPresent( id -> orderedItems.add(
											new QuickFilterItem( Type.DYNAMIC, id, color ) ) ); break;
									default: Utils.optParseInt( type ).ifPresent( id -> orderedItems.add(
											new QuickFilterItem( Type.STATIC, id, color ) ) );
									//@formatter:on
								}
						}
					}
			}
			// The constructor derives the id sets and flags from this list.
			return new RequestedFilters( orderedItems );
		}
	}

	// Order matters: requested sections are validated and any collected errors are thrown as a bad
	// request before queries are built. Filters are then picked and deleted selections found
	// before option keys are chosen, and only after that are dynamic options fetched and the index
	// warning built.
	public ResultBean computeQuickFilters( final GadgetRequestCtx<RequestBean> ctx )
			throws SearchException, BadRequestException
	{
		final PreferencesValidator v = ctx.validator;
		final RequestBean req = ctx.request;

		// Errors for unknown sections are recorded under the "qfs" key and surface in the throw
		// just below.
		final @Nullable Map<String, ControllerSectionBean> validSections = v
				.validateQuickFilterSections( "qfs", ctx.request.wantedFilters.sections );

		v.throwBadRequestOnErrors();

		// Both queries are handed to the results service; building them after the error check
		// means a bad request never reaches query construction.
		final GadgetQuery controllerQuery = v.getControllerGadgetQuery( ctx );
		final GadgetQuery filteredQuery = v.getGadgetQuery( ctx );

		this.requestHelper.setVelocityRequestContextBaseUrl( ctx );

		// Each dynamic filter of the rich filter is kept only when its key parses and a handler
		// exists for it, and it is wrapped as a ValidDynamicFilter. The lambda runs only when
		// deletedOptionFilters calls get(), which happens only when option filters are active.
		Supplier<List<DynamicFilter>> dynamicFiltersIndex = Func.memoize(
				() -> Utils.nnl( ctx.getRichFilter().getDynamicFilters().stream().map( dynamicFilter ->
				{
					return DynamicFilterKey
							.parse( dynamicFilter.getFilterKeyStr() ).flatMap( key ->
							{
								return this.dynamicHelper.optHandler( key, ctx );
							} ).map( handler ->
							{
								return new ValidDynamicFilter( dynamicFilter, handler );
							} ).orElse( null );
				} ).filter( Objects::nonNull ).collect( Collectors.toList() ) ) );

		final @NonNull Map<Integer, SmartFilterBean> smartFilters = pickSmartFilters( ctx );
		final @NonNull Map<Integer, StaticFilterBean> staticFilters = pickStaticFilters( ctx );
		// Null, not an empty array, when no dynamic filters are wanted or none are valid; the
		// steps below test for null.
		final @NonNull DynamicFilter @Nullable [] dynamicFilters = pickDynamicFilters( ctx );
		final @Nullable CustomJqlFilterBean customJqlFilter = checkCustomJqlFilter( ctx );
		// Must be computed before the selected option keys, because those subtract deleted option
		// keys.
		final DeletedFilters deletedFilterIds = deletedFiltersBean( ctx, dynamicFiltersIndex );

		final Map<DynamicFilterKey, Set<@Nullable String>> selectedOptionKeys = //
				getSelectedOptionKeys( dynamicFilters, req.activeFilters, deletedFilterIds );

		final ControllerResultsService.ControllerResults
				results = this.resultsService.getDynamicOptions( controllerQuery, filteredQuery, dynamicFilters,
				                                                 selectedOptionKeys, ctx.request.collectAll, ctx );

		final Optional<IndexWarningBean> indexWarning = v.indexValidator( controllerQuery ).addSmartFilters(
				smartFilters ).addStaticFilters( staticFilters ).add( dynamicFilters ).getWarning();

		// The dynamic filter array becomes a map keyed by filter id in array order, keeping the
		// first bean on a duplicate id; a null array becomes an empty map.
		return new ResultBean( ctx, indexWarning, staticFilters, (Map<Integer, DynamicFilterBean>) Optional
				.ofNullable( dynamicFilters ).map( dfs -> Arrays.stream( dfs ).map( df -> DynamicFilterBean.of( df, ctx ) )
						.collect( Collectors.toMap( i -> i.filter.getId(), i -> i, ( i1, i2 ) -> i1, LinkedHashMap::new ) ) )
				.orElse( new LinkedHashMap<>() ), smartFilters, Utils.nn( validSections ), req.wantedFilters.orderedItems,
		                       results, customJqlFilter, deletedFilterIds, configHelper.isDeferredDropdownsEnabled(), jql );
	}

	// Always returns a bean, and error stays null when the text passes. Null text skips the length
	// check, is passed to the validator as is, and is returned as "". For text over
	// MAX_CUSTOM_JQL, for example 1200 characters, only the too-long message is set and validation
	// is skipped.
	public CustomJqlFilterBean checkCustomJqlFilter( final @Nullable String customJql, RequestCtx ctx )
	{
		@Nullable String error = null;
		if( null != customJql && customJql.length() > MAX_CUSTOM_JQL )
		{
			error = Msg.text( "com.ixderix.qrf.controller.jql.error.too-long", MAX_CUSTOM_JQL ).get( ctx );
		}
		else
		{
			try
			{
				this.filtersHelper.validateCustomJqlFilter( customJql, ctx );
			}
			catch( JqlClauseValidationException | QuickFilterClauseValidationException e )
			{
				error = e.getMsg().get( ctx );
			}
		}
		return new CustomJqlFilterBean( Utils.defaultIfNull( customJql, "" ), error );
	}

	// Returns null when the request has no custom JQL text, so ResultBean leaves customJqlFilter
	// out of the JSON.
	@SuppressWarnings( "ReturnOfNull" )
	private @Nullable CustomJqlFilterBean checkCustomJqlFilter( final GadgetRequestCtx<RequestBean> ctx )
	{

		final ActiveFiltersBean activeFilters = ctx.request.activeFilters;

		String customJql = activeFilters.customJqlAreaText;
		if( null == customJql )
			return null;

		return checkCustomJqlFilter( customJql, ctx );
	}

	// Custom JQL text echoed back with its validation message, annotated for both the codehaus and
	// fasterxml Jackson libraries.
	public static final class CustomJqlFilterBean
			extends ReflectionToString
	{
		@JsonProperty
		@com.fasterxml.jackson.annotation.JsonProperty
		public final String jql;

		@JsonProperty
		@com.fasterxml.jackson.annotation.JsonProperty
		public final @Nullable String error;

		protected CustomJqlFilterBean( final String jql, final @Nullable String error )
		{
			this.jql = jql;
			this.error = error;
		}
	}

	// For each requested dynamic filter, takes the active option keys sent under its key string
	// and removes deleted ones. Filters with no active keys, or flagged wholly deleted (a null
	// entry), are skipped, and results that come out empty are omitted. Example: active {a,b,c}
	// and deleted {b} give {a,c}, in the active set's order, since the difference iterates the
	// first set and LinkedHashSet keeps that order.
	private static Map<DynamicFilterKey, Set<@Nullable String>> //
	getSelectedOptionKeys( final DynamicFilter @Nullable [] requestedFilters, ActiveFiltersBean activeFilters,
	                       DeletedFilters filtersToSkip )
	{
		// No requested dynamic filters, or no active option selections, means nothing to pass on.
		if( null == requestedFilters || requestedFilters.length == 0 )
			return Collections.emptyMap();

		Map<String, Set<@Nullable String>> activeOptionFilterKeys = activeFilters.optionFilterIds;
		if( activeOptionFilterKeys.isEmpty() )
			return Collections.emptyMap();

		Map<String, @Nullable Set<@Nullable String>> deletedOptionFilterKeys = filtersToSkip.optionFilterIds;

		final Map<DynamicFilterKey, Set<@Nullable String>> map = new HashMap<>();

		for( DynamicFilter filter : requestedFilters )
		{
			final DynamicFilterKey filterKey = filter.getFilterKey();
			final String keyString = filterKey.keyString();
			Set<@Nullable String> activeOptionKeys = activeOptionFilterKeys.get( keyString );
			if( null == activeOptionKeys || activeOptionKeys.isEmpty() )
				continue;
			// containsKey is needed because a present key with a null value means the whole filter
			// is gone, which get alone cannot tell from an absent key.
			if( deletedOptionFilterKeys.containsKey( keyString ) )
			{
				Set<@Nullable String> deletedOptionKeys = deletedOptionFilterKeys.get( keyString );
				if( null == deletedOptionKeys )
					continue;
				Set<@Nullable String> validOptionKeys = new LinkedHashSet<>(
						Sets.difference( activeOptionKeys, deletedOptionKeys ) );
				if( !validOptionKeys.isEmpty() )
					map.put( filterKey, Collections.unmodifiableSet( validOptionKeys ) );
			}
			else
				map.put( filterKey, Collections.unmodifiableSet( activeOptionKeys ) );
		}

		return map;
	}

	/**
	 * Active filter keys that no longer exist or are invalid; a null value flags the whole filter as deleted
	 */
	@SuppressWarnings( {
		"AssignmentOrReturnOfFieldWithMutableType", "FieldCanBeLocal", "unused"
	} )
	@JsonPropertyOrder( { "static", "smart", "text", "number", "date", "dynamic" } )
	@com.fasterxml.jackson.annotation.JsonPropertyOrder( { "static", "smart", "text", "number", "date", "dynamic" } )
	public static final class DeletedFilters
			extends ReflectionToString
	{
		// Active static filter ids absent from the rich filter.
		@JsonSerialize( include = JsonSerialize.Inclusion.NON_EMPTY )
		@JsonProperty( "static" )
		@com.fasterxml.jackson.annotation.JsonProperty( "static" )
		@JsonInclude( JsonInclude.Include.NON_EMPTY )
		public final ImmutableSet<Integer> staticFilterIds;

		// Null indicates that smart filter deleted, non-null - some of clauses deleted
		@JsonSerialize( include = JsonSerialize.Inclusion.NON_EMPTY )
		@JsonProperty( "smart" )
		@com.fasterxml.jackson.annotation.JsonProperty( "smart" )
		@JsonInclude( JsonInclude.Include.NON_EMPTY )
		public final Map<Integer, @Nullable ImmutableSet<Integer>> smartFilterIds;

		/**
		 * Dynamic list filters with deleted options. Non-null indicates deleted options, null - whole
		 * filter is deleted
		 */
		@JsonSerialize( include = JsonSerialize.Inclusion.NON_EMPTY )
		@JsonProperty( "dynamic" )
		@com.fasterxml.jackson.annotation.JsonProperty( "dynamic" )
		@JsonInclude( JsonInclude.Include.NON_EMPTY )
		public final Map<String, @Nullable Set<@Nullable String>> optionFilterIds;

		// Only the keys carry meaning: text filter keys with no text handler; every value is null.
		@JsonSerialize( include = JsonSerialize.Inclusion.NON_EMPTY )
		@JsonProperty( "text" )
		@com.fasterxml.jackson.annotation.JsonProperty( "text" )
		@JsonInclude( JsonInclude.Include.NON_EMPTY )
		public final Map<String, @Nullable Void> textFilterIds;

		// Null means the number filter is gone; a set holds the active queries that fail its
		// search type.
		@JsonSerialize( include = JsonSerialize.Inclusion.NON_EMPTY )
		@JsonProperty( "number" )
		@com.fasterxml.jackson.annotation.JsonProperty( "number" )
		@JsonInclude( JsonInclude.Include.NON_EMPTY )
		public final Map<String, @Nullable ImmutableSet<String>> numberFilterIds;

		// Null means the date filter is gone; a bean is the invalid bounds exactly as the request
		// sent them.
		@JsonSerialize( include = JsonSerialize.Inclusion.NON_EMPTY )
		@JsonProperty( "date" )
		@com.fasterxml.jackson.annotation.JsonProperty( "date" )
		@JsonInclude( JsonInclude.Include.NON_EMPTY )
		public final Map<String, @Nullable DateBoundsBean> dateFilterIds;

		// The asserts keep one rule: a non-null set is never empty, so "nothing deleted" is shown
		// by a missing key, not an empty set. They run only when Java assertions are enabled.
		protected DeletedFilters( final ImmutableSet<Integer> staticFilterIds,
		                          final Map<Integer, @Nullable ImmutableSet<Integer>> smartFilterIds,
		                          final Map<String, @Nullable Void> textFilterIds,
		                          final Map<String, @Nullable ImmutableSet<String>> numberFilterIds,
		                          final Map<String, @Nullable DateBoundsBean> dateFilterIds,
		                          final Map<String, @Nullable Set<@Nullable String>> optionFilterIds )
		{
			assert smartFilterIds.values().stream().allMatch( set -> set == null || !set.isEmpty() ) : smartFilterIds;
			assert numberFilterIds.values().stream().allMatch( set -> set == null || !set.isEmpty() ) : numberFilterIds;
			assert optionFilterIds.values().stream().allMatch( set -> set == null || !set.isEmpty() ) : optionFilterIds;

			this.staticFilterIds = staticFilterIds;
			this.smartFilterIds = smartFilterIds;
			this.textFilterIds = textFilterIds;
			this.numberFilterIds = numberFilterIds;
			this.dateFilterIds = dateFilterIds;
			this.optionFilterIds = optionFilterIds;
		}
	}

	// Collects the six categories; each helper returns an empty collection when the request has no
	// active filters of its kind, and the empty fields then drop out of the JSON.
	private DeletedFilters
	deletedFiltersBean( final GadgetRequestCtx<RequestBean> ctx,
	                    final Supplier<List<DynamicFilter>> validDynamicFilters )
	{
		final ImmutableSet<Integer> delStatic = deletedStaticFilters( ctx );
		final Map<Integer, @Nullable ImmutableSet<Integer>> delSmart = deletedSmartFilters( ctx );
		final Map<String, @Nullable Void> delText = deletedTextFilters( ctx );
		final Map<String, @Nullable ImmutableSet<String>> delNumber = deletedNumberFilters( ctx );
		final Map<String, @Nullable DateBoundsBean> delDate = deletedDateFilters( ctx );

		final Map<String, @Nullable Set<@Nullable String>> delOption = deletedOptionFilters( ctx, validDynamicFilters );

		return new DeletedFilters( delStatic, delSmart, delText, delNumber, delDate, delOption );
	}

	// Difference of active ids and rich-filter ids; for example active {1,2,5} against existing
	// {1,2} gives {5}. With no active ids the rich filter is not read.
	private static ImmutableSet<Integer> deletedStaticFilters( final GadgetRequestCtx<RequestBean> ctx )
	{
		return Utils.nn( Optional.of( ctx.request.activeFilters.staticFilterIds ).filter(set -> !set.isEmpty()).map(
				activeIds ->
				{
					final Set<Integer> existingIds = ctx.getRichFilter().getStaticFilters().stream()
							.map( StaticFilterDef::getId ).collect( Collectors.toSet() );
					return Sets.difference( activeIds, existingIds ).immutableCopy();
				} ).orElse( Immutable.immutableSet() ) );
	}

	// Counts as existing only smart filters whose tag types have labels, and only their clauses
	// with a non-empty label. An active filter missing from that map gets null; otherwise its
	// active clause ids not found are recorded. Example: active {3:{10,11}, 4:{1}} with filter 3
	// having labeled clause 10 and no filter 4 gives {3:{11}, 4:null}. Collectors.toMap throws if
	// the rich filter repeats a smart filter id.
	private static Map<Integer, @Nullable ImmutableSet<Integer>> deletedSmartFilters( final GadgetRequestCtx<RequestBean> ctx )
	{
		return Utils.ifEmptyGet( Optional.of(ctx.request.activeFilters.smartFilterIds).filter(map -> !map.isEmpty()).map( activeIds ->
			{
				final Map<Integer, Set<Integer>> existingIds = ctx.getRichFilter().getSmartFilters().stream()
						.filter( sf -> sf.getTagTypes().hasLabels() ).collect( Collectors.toMap( SmartFilterDef::getId,
						                                                                         sf -> sf
								                                                                         .getSmartFilterClauses()
								                                                                         .stream()
								                                                                         .filter( clause -> StringUtils.isNotEmpty(
										                                                                         clause
												                                                                         .getLabel() ) )
								                                                                         .map( SmartFilterClauseDef::getId )
								                                                                         .collect( Collectors
										                                                                                   .toSet() ) ) );
				final Map<Integer, @Nullable ImmutableSet<Integer>> deletedIds = new HashMap<>();

				activeIds.forEach( ( filterId, clauseIds ) ->
				                   {
					                   final Set<Integer> existingClauseIds = existingIds.get( filterId );
					                   if( null == existingClauseIds )
					                   {
						                   deletedIds.put( filterId, null );
					                   }
					                   else Optional.of( clauseIds ).filter(set -> !set.isEmpty()).map(
							                   clauseIds2 -> Sets.difference( clauseIds2, existingClauseIds ) )
							                   .map( Sets.SetView::immutableCopy ).filter(set -> !set.isEmpty())
							                   .ifPresent( deletedClauseIds -> {
								                   @Nullable ImmutableSet<Integer> previous = deletedIds
										                   .put( filterId, deletedClauseIds );

							                   } );
				                   } );

				return Collections.unmodifiableMap( deletedIds );
			} ), Collections::emptyMap );
	}

	// Active option filter keys are matched against valid dynamic filters whose handler is an
	// options handler. A key with no match, including one whose handler handles something else,
	// maps to null. Otherwise the handler's key validator, given the user, names the invalid
	// option keys, and a filter with none is left out. LinkedHashMap keeps the request's key
	// order.
	private static Map<String, @Nullable Set<@Nullable String>> deletedOptionFilters(
			final GadgetRequestCtx<RequestBean> ctx, final Supplier<List<DynamicFilter>> validDynamicFilters )
	{
		final Map<String, Set<@Nullable String>>
				activeOptionFilters = ctx.request.activeFilters.optionFilterIds;
		if( MapUtils.isEmpty( activeOptionFilters ) )
			return Collections.emptyMap();

		// Collectors.toMap here throws if two valid option filters share a key string.
		final Map<String, DynamicFilter> validOptionFilters = validDynamicFilters.get().stream()
				.filter( df -> df.getHandler() instanceof DynamicFilterOptionsHandler )
				.collect( Collectors.toMap( df -> df.getFilterKey().keyString(), df -> df ) );

		final Map<String, @Nullable Set<@Nullable String>> deletedOptionFilters = new LinkedHashMap<>();

		activeOptionFilters.forEach( ( filterKey, activeOptionKeys ) ->
		                             {
			                             final DynamicFilter validFilter = validOptionFilters.get( filterKey );
			                             if( null == validFilter )
			                             {
				                             deletedOptionFilters.put( filterKey, null );
				                             return;
			                             }

			                             // An empty selection has nothing to invalidate, but only
			                             // after the filter was confirmed to exist.
			                             if( activeOptionKeys.isEmpty() )
				                             return;

			                             final DynamicFilterOptionsHandler optionsHandler =
					                             (DynamicFilterOptionsHandler) validFilter.getHandler();
			                             final FilterOptionKeysValidator keysValidator =
					                             optionsHandler.getOptionKeysValidator();
			                             final Set<@Nullable String> deletedOptionKeys =
					                             keysValidator.getInvalidOptionKeys( validFilter, activeOptionKeys,
					                                                                 ctx.user );
			                             if( null == deletedOptionKeys || deletedOptionKeys.isEmpty() )
				                             return;

			                             deletedOptionFilters.put( filterKey,
			                                                       Collections.unmodifiableSet( deletedOptionKeys ) );
		                             } );
		// Returns the shared empty map rather than an empty wrapper when nothing was found.
		if( deletedOptionFilters.isEmpty() )
			return Collections.emptyMap();
		return Collections.unmodifiableMap( deletedOptionFilters );
	}

	// First maps each dynamic filter key with a date handler to its search type. An active key
	// without one maps to null, and active bounds rejected by isValidBounds are recorded as sent,
	// while valid bounds record nothing.
	private Map<String, @Nullable DateBoundsBean> deletedDateFilters( final GadgetRequestCtx<RequestBean> ctx )
	{
		return Utils.ifEmptyGet(
				Optional.of(ctx.request.activeFilters.dateFilterIds).filter(map -> !map.isEmpty()).map(
						activeKeys ->
						{
							final Map<String, DateSearchType> searchTypes = new HashMap<>();
							ctx.getRichFilter().getDynamicFilters().forEach(
									fd ->
									{
										final String keyString = fd.getFilterKeyStr();
										DynamicFilterKey.parse( keyString ).flatMap( fk ->
										                                             this.dynamicHelper
												                                             .optHandler( fk, ctx ) )
												.filter( fh -> fh instanceof DynamicFilterDateHandler )
												.map( fh -> (DynamicFilterDateHandler) fh )
												.map( fh -> fh.getDateSearchType() ).ifPresent(
												dst -> searchTypes.put( keyString, dst ) );
									} );

							final Map<String, @Nullable DateBoundsBean> deletedIds = new HashMap<>();

							activeKeys.forEach( ( filterKey, dateBounds ) ->
							                    {
								                    final DateSearchType dateType = searchTypes.get( filterKey );
								                    if( null == dateType )
								                    {
									                    deletedIds.put( filterKey, null );
									                    return;
								                    }

								                    Optional.of( dateBounds )
										                    .filter( dateBoundsBean -> !dateType
												                    .isValidBounds( dateBoundsBean ) ).ifPresent(
										                    dateBoundsBean ->
										                    {
											                    final @Nullable DateBoundsBean previous = deletedIds
													                    .put( filterKey, dateBoundsBean );
										                    } );
							                    } );

							return Collections.unmodifiableMap( deletedIds );

						} ), Collections::emptyMap );
	}

	// Same shape as the date check: key to number search type, null for a missing filter,
	// otherwise the set of active queries failing isValidQuery. If two of three queries fail, the
	// entry holds those two.
	private Map<String, @Nullable ImmutableSet<String>>
	deletedNumberFilters( final GadgetRequestCtx<RequestBean> ctx )
	{
		return Utils.nn( Optional.of(ctx.request.activeFilters.numberFilterIds).filter(map -> !map.isEmpty()).map(
				activeKeys ->
				{
					final Map<String, NumberSearchType> searchTypes = new HashMap<>();
					ctx.getRichFilter().getDynamicFilters().forEach(
							fd ->
							{
								final String keyString = fd.getFilterKeyStr();
								DynamicFilterKey.parse( keyString ).flatMap( fk -> this.dynamicHelper.optHandler( fk,
								                                                                                  ctx ) )
										.filter( fh -> fh instanceof DynamicFilterNumberHandler )
										.map( fh -> (DynamicFilterNumberHandler) fh )
										.map( fh -> fh.getNumberSearchType() ).ifPresent(
										nst -> searchTypes.put( keyString, nst ) );
							} );

					final Map<String, @Nullable ImmutableSet<String>> deletedIds = new HashMap<>();

					activeKeys.forEach( ( filterKey, numberQueries ) ->
					                    {
						                    final NumberSearchType numberType = searchTypes.get( filterKey );
						                    if( null == numberType )
						                    {
							                    deletedIds.put( filterKey, null );
							                    return;
						                    }

						                    Optional.of( numberQueries ).map( queries ->
								                                                      queries.stream().filter( q -> !numberType.isValidQuery( q ) )
										                                                      .collect(
												                                                      Utils.toImmutableSet() ) )
								                    .filter( list -> !list.isEmpty() ).ifPresent(
								                    l ->
								                    {
									                    final @Nullable ImmutableSet<String> previous = deletedIds.put( filterKey,
									                                                                                    l );
								                    } );
					                    } );

					return deletedIds;

				} ).orElse( Collections.emptyMap() ) );
	}

	// Active text filter keys minus the keys of dynamic filters that resolve to a text handler,
	// with every value null. For example active {k1,k2} with only k1 a text filter gives
	// {k2:null}.
	private Map<String, @Nullable Void> deletedTextFilters( final GadgetRequestCtx<RequestBean> ctx )
	{
		return Utils.nn( Optional.of( ctx.request.activeFilters.textFilterIds ).filter(map -> !map.isEmpty()).map(
				ImmutableMap::keySet ).map(
				activeIds -> Sets.difference( activeIds,
				                              ctx.getRichFilter().getDynamicFilters().stream().map(
						                              df -> df.getFilterKeyStr() )
						                              .filter( fks -> DynamicFilterKey.parse( fks )
								                              .flatMap( fk -> this.dynamicHelper.optHandler(
										                              fk, ctx ) ).filter(
										                              fh -> fh instanceof DynamicFilterTextHandler

								                              ).isPresent() )
						                              .collect( Collectors.toSet() ) ).copyInto(
						new HashSet<>() ) ).filter(set -> !set.isEmpty()).map( ids -> Maps
				.asMap( ids, i -> (Void) null ) ).orElse( Collections.emptyMap() ) );
	}

	// Returns empty without reading the rich filter when nothing is requested. Blank-named
	// definitions are always skipped. Each wanted definition is validated and then its tags are
	// checked against labels. On failure an explicitly requested filter still appears as an error
	// bean, while one picked only by "all" is dropped. The map keeps rich-filter order by id;
	// requested ids not in the rich filter are simply missing.
	private @NonNull Map<Integer, @NonNull SmartFilterBean> pickSmartFilters(
			final GadgetRequestCtx<RequestBean> ctx )
	{
		final Set<Integer> filterIds = ctx.request.wantedFilters.smartExplicitIds;
		final boolean requestedAllValid = ctx.request.wantedFilters.smartAllValid;

		if( filterIds.isEmpty() && !requestedAllValid )
		{
			return Collections.emptyMap();
		}

		return ctx.getRichFilter().getSmartFilters().stream().map(
				def ->
				{
					if( StringUtils.isBlank( def.getName() ) )
					{
						return null;
					}
					else
					{
						final boolean requestedExplicitly = filterIds.contains( def.getId() );
						if( requestedExplicitly || requestedAllValid )
						{
							try
							{
								final SmartFilter filter = this.filtersHelper.validateSmartFilter(
										def,
										true );
								final SmartFilter filter2 = this.filtersHelper.validateSmartFilterTags(
										filter,
										SmartFilterDef.TagTypes.LABELS );
								return SmartFilterBean.of( filter2, jql, ctx );
							}
							catch( final SmartFilterException e )
							{
								if( requestedExplicitly )
								{
									return SmartFilterBean.of( def, e, ctx );
								}
								else return null;
							}
						}
						else return null;
					}
				} ).filter(Objects::nonNull).collect(
				Collectors.toMap( i -> i.filter.getId(), i -> i, ( i1, i2 ) -> i1, LinkedHashMap::new ) );
	}

	// Same rules as the smart picker, but blank labels are skipped and validation is the static
	// check alone.
	private Map<Integer, StaticFilterBean> pickStaticFilters(
			final GadgetRequestCtx<RequestBean> ctx )
	{
		final Set<Integer> filterIds = ctx.request.wantedFilters.staticExplicitIds;
		final boolean requestedAllValid = ctx.request.wantedFilters.staticAllValid;

		if( filterIds.isEmpty() && !requestedAllValid )
			return Collections.emptyMap();

		return ctx.getRichFilter().getStaticFilters().stream().map( def ->
		                                                            {
			                                                            if( StringUtils.isBlank( def.getLabel() ) )
			                                                            {
				                                                            return null;
			                                                            }
			                                                            else
			                                                            {
				                                                            final boolean requestedExplicitly = filterIds
						                                                            .contains( def.getId() );
				                                                            if( requestedExplicitly || requestedAllValid )
				                                                            {
					                                                            try
					                                                            {
						                                                            return StaticFilterBean
								                                                            .of( this.filtersHelper
										                                                                 .validateStaticFilter(
												                                                                 def ),
								                                                                 this.jql,
								                                                                 ctx );
					                                                            }
					                                                            catch( final StaticFilterException e )
					                                                            {
						                                                            if( requestedExplicitly )
						                                                            {
							                                                            return StaticFilterBean
									                                                            .of( def, e,
									                                                                 this.jql,
									                                                                 ctx );
						                                                            }
						                                                            else return null;
					                                                            }
				                                                            }
				                                                            else return null;
			                                                            }
		                                                            } ).filter(Objects::nonNull).collect(
				Collectors.toMap( i -> i.filter.getId(), i -> i, ( i1, i2 ) -> i1, LinkedHashMap::new ) );
	}

	// The filter predicate keeps a valid dynamic filter when "all" was requested or its id was
	// named; returns null instead of an empty array in both empty cases.
	private @NonNull DynamicFilter @Nullable [] pickDynamicFilters(
			final GadgetRequestCtx<RequestBean> ctx )
	{
		final Set<Integer> filterIds = ctx.request.wantedFilters.dynamicExplicitIds;
		final boolean requestedAllValid = ctx.request.wantedFilters.dynamicAllValid;

		if( filterIds.isEmpty() && !requestedAllValid )
		{
			return null;
		}
		else
		{
			final @NonNull DynamicFilter[] wantedDynamicFilters = this.filtersHelper.streamValidDynamicFilters(
					ctx.getRichFilter(),
					df ->
							requestedAllValid || filterIds.contains( df.getId() ),
					ctx ).toArray( DynamicFilter[]::new );

			if( wantedDynamicFilters.length == 0 )
			{
				return null;
			}
			else
			{
				return wantedDynamicFilters;
			}
		}
	}

	// JSON body of the controller response; both Jackson libraries are annotated, and null or
	// empty fields are left out as marked.
	@SuppressWarnings( {
		"FieldCanBeLocal", "MismatchedQueryAndUpdateOfCollection", "UseOfConcreteClass"
	} )
	@JsonPropertyOrder( {
			"richFilter", "locale", "deletedFilters", "customJqlFilter", "staticFilters", "smartFilters",
			"dynamicFilters"
	} )
	@com.fasterxml.jackson.annotation.JsonPropertyOrder( {
			"richFilter", "locale", "deletedFilters", "customJqlFilter", "staticFilters", "smartFilters",
			"dynamicFilters"
	} )
	public static final class ResultBean
			extends GadgetResultBean
	{

		// Final display order after merging, recoloring and removing empty sections.
		@JsonSerialize( include = JsonSerialize.Inclusion.NON_NULL )
		@JsonProperty( "orderedItems" )
		@com.fasterxml.jackson.annotation.JsonProperty( "orderedItems" )
		@JsonInclude( JsonInclude.Include.NON_NULL )
		private final List<ControllerItemBean> orderedItems;

		// Option arrays keyed by dynamic filter id, taken from the results service.
		@JsonSerialize( include = JsonSerialize.Inclusion.NON_EMPTY )
		@JsonProperty( "dynamicFilterOptions" )
		@com.fasterxml.jackson.annotation.JsonProperty( "dynamicFilterOptions" )
		@JsonInclude( JsonInclude.Include.NON_EMPTY )
		private final @Nullable Map<Integer, DynamicOptionBean[]> dynamicFilterOptions;

		@JsonSerialize( include = JsonSerialize.Inclusion.NON_EMPTY )
		@JsonProperty( "loadedDynamicFilterIds" )
		@com.fasterxml.jackson.annotation.JsonProperty( "loadedDynamicFilterIds" )
		@JsonInclude( JsonInclude.Include.NON_EMPTY )
		private final @Nullable Set<Integer> loadedDynamicFilterIds;

		@JsonSerialize( include = JsonSerialize.Inclusion.NON_NULL )
		@JsonProperty( "customJqlFilter" )
		@com.fasterxml.jackson.annotation.JsonProperty( "customJqlFilter" )
		@JsonInclude( JsonInclude.Include.NON_NULL )
		private final @Nullable CustomJqlFilterBean customJqlFilter;

		@JsonSerialize( include = JsonSerialize.Inclusion.NON_NULL )
		@JsonProperty( "deletedFilters" )
		@com.fasterxml.jackson.annotation.JsonProperty( "deletedFilters" )
		@JsonInclude( JsonInclude.Include.NON_NULL )
		private final @Nullable DeletedFilters deletedFilterIds;

		// Holds TRUE or null, never FALSE, so the flag appears in JSON only when enabled.
		@JsonSerialize( include = JsonSerialize.Inclusion.NON_NULL )
		@JsonProperty( "deferredDropdowns" )
		@com.fasterxml.jackson.annotation.JsonProperty( "deferredDropdowns" )
		@JsonInclude( JsonInclude.Include.NON_NULL )
		private final @Nullable Boolean deferredDropdowns;

		// Not serialized; kept only for appendLogInfo, like worklogHitCount below.
		@JsonIgnore
		@com.fasterxml.jackson.annotation.JsonIgnore
		private final @Nullable Long issueHitCount;

		@JsonIgnore
		@com.fasterxml.jackson.annotation.JsonIgnore
		private final @Nullable Long worklogHitCount;

		// Walks the parsed items in order. An all-of-type item appends each bean of that type not
		// already listed. An explicit item removes any listed bean of the same type and id and
		// appends it again, so "static-42" lists all statics with 42 moved to the end. Colors must
		// match ValidColor.COLOR_PATTERN or are dropped. Section items add the validated section
		// bean for their key.
		@SuppressWarnings("ConstantConditions")
		protected ResultBean( final GadgetRequestCtx<?> ctx,
		                      final Optional<IndexWarningBean> indexWarning,
		                      @NonNull final Map<Integer, StaticFilterBean> staticFilters,
		                      @NonNull final Map<Integer, DynamicFilterBean> dynamicFilters,
		                      @NonNull final Map<Integer, SmartFilterBean> smartFilters,
		                      @NonNull final Map<String, ControllerSectionBean> sections,
		                      @NonNull final List<RequestedFilters.ControllerItem> orderedItems,
		                      final ControllerResultsService.ControllerResults dynamicOptionsResults,
		                      final @Nullable CustomJqlFilterBean customJqlFilter,
		                      final @Nullable DeletedFilters deletedFilterIds,
		                      final boolean deferredDropdowns,
		                      JqlHelper jql )
		{

			super(ctx, indexWarning, dynamicOptionsResults, jql);

			this.customJqlFilter = customJqlFilter;
			this.dynamicFilterOptions = dynamicOptionsResults.getOptions();
			this.loadedDynamicFilterIds = dynamicOptionsResults.getLoadedFilterIds();
			this.deletedFilterIds = deletedFilterIds;
			this.deferredDropdowns = deferredDropdowns? Boolean.TRUE : null;
			this.issueHitCount = dynamicOptionsResults.getHitCount();
			this.worklogHitCount = dynamicOptionsResults.getWorklogHitCount();

			List<ControllerItemBean> items = new LinkedList<>();
			orderedItems.forEach( i ->
			{
				if ( i instanceof RequestedFilters.QuickFilterItem )
				{
					Map<Integer, ? extends ControllerItemBean> source;
					switch ( i.type )
					{
						case SMART:
							source = smartFilters;
							break;
						case STATIC:
							source = staticFilters;
							break;
						case DYNAMIC:
							source = dynamicFilters;
							break;
						// Only SECTION reaches here, and sections are never QuickFilterItem, so
						// this empty map is a fallback.
						default:
							source = Collections.emptyMap();
					}
					// To apply color from dashboard to quick filter
					final RequestedFilters.QuickFilterItem quickFilterItem = (RequestedFilters.QuickFilterItem) i;
					final Optional<ValidColor> optColor = Optional.ofNullable( quickFilterItem.getColor() )
							.map( c -> ValidColor.COLOR_PATTERN.matcher( c ).matches() ? ValidColor.of( c ) : null );

					if ( quickFilterItem .allOfType)
						source.forEach(
								(id,qf) ->
								{
									if( !items.contains(qf) )
									{
										items.add( qf.withColor( optColor ) );
									}
								} );
					else
					{
						final Optional<ControllerItemBean> optBean = Optional.ofNullable( source.get( quickFilterItem.id ) ).map( c -> c.withColor( optColor ) );
						optBean.ifPresent(
								c ->
								{
									// Matching uses the bean's itemType and the "id" entry of its
									// toJson() map, compared to the requested id.
									items.removeIf(
											current ->
													current.itemType == c.itemType
															&& current.toJson().get( "id" ).equals(
															quickFilterItem.id ) );
									items.add( c );
								} );
					}
				}
				else if ( i instanceof RequestedFilters.SectionItem )
					items.add( sections.get( ((RequestedFilters.SectionItem) i).sectionData ) );
			} );

			// Drops every section directly followed by another section and a trailing section, so
			// each kept section is followed by a filter. Trace [S1,S2,A,S3]: S1 is dropped (S2
			// follows), S2 and A are kept, and S3 is dropped as last, giving [S2,A]. A one-item
			// list [S] becomes empty.
			final LinkedList<ControllerItemBean> resultSections = new LinkedList<>();

			Iterator<ControllerItemBean> iter = items.iterator();
			if( iter.hasNext() )
			{
				ControllerItemBean last = iter.next();
				while( iter.hasNext() )
				{
					final ControllerItemBean current = iter.next();
					if( !(last.itemType == ControllerItemType.SECTION &&
							current.itemType == ControllerItemType.SECTION) )
					{
						resultSections.add( last );
					}
					last = current;
				}
				if( last.itemType != ControllerItemType.SECTION )
				{
					resultSections.add( last );
				}
			}

			this.orderedItems = new LinkedList<>();
			this.orderedItems.addAll(resultSections);
		}

		// Writes the parts present, separated by ", ": total options summed over all filters, then
		// issue and worklog hit counts. Filters with 3 and 4 options and 120 issues give "7
		// options, 120 issues".
		@Override
		public StringBuilder appendLogInfo( final StringBuilder sb )
		{
			boolean separator = false;

			if( null != this.dynamicFilterOptions )
			{
				if( separator )
					sb.append( ", " );
				else
					separator = true;
				sb.append( Utils.nn( this.dynamicFilterOptions ).values().stream()
				             .mapToInt( a -> a.length ).sum() ).append( " options" );
			}

			if( null != this.issueHitCount )
			{
				if( separator )
					sb.append( ", " );
				else
					separator = true;
				sb.append( Utils.nn( this.issueHitCount ).longValue() ).append( " issues" );
			}

			// Last part, so the separator flag need not be set after it.
			if ( null != this.worklogHitCount )
			{
				if( separator )
					sb.append( ", " );
				sb.append( Utils.nn( this.worklogHitCount ).longValue() ).append( " worklogs" );
			}
			return sb;
		}
	}

	// Deserialized request; wantedFilters arrives as the preference string and is turned into
	// RequestedFilters through its valueOf factory.
	public static final class RequestBean
			extends GadgetRequestBean
	{
		public final RequestedFilters wantedFilters;
		private final @Nullable String enableJqlFiltering;
		public final boolean collectAll;


		@JsonCreator
		@com.fasterxml.jackson.annotation.JsonCreator
		private RequestBean( @JsonProperty( "gadgetTitle" )
		                     @com.fasterxml.jackson.annotation.JsonProperty( "gadgetTitle" )
		                     final @Nullable String gadgetTitle,

		                     @JsonProperty( "dashboardId" )
		                     @com.fasterxml.jackson.annotation.JsonProperty( "dashboardId" )
		                     final @Nullable String dashboardId,

		                     @JsonProperty( "richFilterId" )
		                     @com.fasterxml.jackson.annotation.JsonProperty( "richFilterId" )
		                     final @Nullable String richFilterId,

		                     @JsonProperty( "workingQuery" )
		                     @com.fasterxml.jackson.annotation.JsonProperty( "workingQuery" )
		                     final @Nullable String workingQuery,

		                     @JsonProperty( "activeFilters" )
		                     @com.fasterxml.jackson.annotation.JsonProperty( "activeFilters" )
		                     final @Nullable ActiveFiltersBean activeFilters,

		                     @JsonProperty( "wantedFilters" )
		                     @com.fasterxml.jackson.annotation.JsonProperty( "wantedFilters" )
		                     final @Nullable RequestedFilters wantedFilters,

		                     @JsonProperty( "enableJqlFiltering" )
		                     @com.fasterxml.jackson.annotation.JsonProperty( "enableJqlFiltering" )
		                     final @Nullable String enableJqlFiltering,

		                     @JsonProperty( "collectAll" )
		                     @com.fasterxml.jackson.annotation.JsonProperty( "collectAll" )
		                     final @Nullable String collectAll )
				throws JsonExceptionWrapper.QotiJsonException
		{
			// The superclass takes the shared gadget fields; only the three controller-specific
			// ones are set here.
			super( gadgetTitle, dashboardId, richFilterId, workingQuery, activeFilters );

			// wantedFilters is required, and a missing value fails deserialization with
			// QotiJsonException.
			if( null != wantedFilters )
			{
				this.wantedFilters = wantedFilters;
				this.enableJqlFiltering = enableJqlFiltering;
				// Boolean.valueOf gives true only for "true" in any letter case; any other text,
				// or a missing value, gives false.
				this.collectAll = Optional.ofNullable(collectAll).map(Boolean::valueOf).orElse(false);
			}
			else throw new JsonExceptionWrapper.QotiJsonException( "wantedFilters was missing" );
		}
	}
}
