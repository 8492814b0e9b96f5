/*
 * Exports and imports this plugin's rich filter configuration through the configuration manager
 * SPI. Export gathers the stored rich filters chosen by the plugin's inclusion settings. It
 * registers the Jira objects they depend on (saved filters, users, fields, parsed JQL queries)
 * with the export context's reference collector, and serializes the filters with the source base
 * URL into one JSON bean. Import parses that JSON and either skips already migrated filters or
 * deletes all existing ones, depending on the import mode. It then rebuilds each rich filter and
 * its elements in dependency order, resolving Jira objects through the reference lookup and
 * earlier-created elements through the shared mapping context. Each element's failure is recorded
 * in the import summary instead of stopping the run, and the summary is asked to throw only once
 * the whole import has finished.
 */
package com.ixderix.rf.migrate.botron;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.query.Query;
import com.botronsoft.cmj.spi.annotations.handlers.ConfigurationManagerSpiHandler;
import com.botronsoft.cmj.spi.configuration.AppMappingContext;
import com.botronsoft.cmj.spi.configuration.ConfigurationReferenceCollector;
import com.botronsoft.cmj.spi.configuration.ConfigurationReferenceLookup;
import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportContext;
import com.botronsoft.cmj.spi.configuration.global.GlobalConfigurationHandler;
import com.ixderix.rf.config.app.PluginConfigHelper;
import com.ixderix.rf.config.filters.RichFilterAdvancedOptions;
import com.ixderix.rf.config.filters.RichFilterDef;
import com.ixderix.rf.config.filters.impl.StoredCustomRatio;
import com.ixderix.rf.config.filters.impl.StoredCustomValue;
import com.ixderix.rf.config.filters.impl.StoredMigrationEntry;
import com.ixderix.rf.config.filters.impl.StoredRichFilter;
import com.ixderix.rf.config.filters.impl.StoredRichQueue;
import com.ixderix.rf.config.filters.impl.StoredRichView;
import com.ixderix.rf.config.filters.impl.StoredRichViewColumn;
import com.ixderix.rf.config.filters.impl.StoredSmartFilter;
import com.ixderix.rf.config.filters.impl.StoredStaticFilter;
import com.ixderix.rf.config.filters.impl.StoredTimeSeries;
import com.ixderix.rf.config.filters.queue.RichQueueDef;
import com.ixderix.rf.config.filters.queue.RichQueueViewDef;
import com.ixderix.rf.config.filters.quick.DynamicFilterDef;
import com.ixderix.rf.config.filters.quick.SmartFilterClauseDef;
import com.ixderix.rf.config.filters.quick.SmartFilterDef;
import com.ixderix.rf.config.filters.quick.StaticFilterDef;
import com.ixderix.rf.config.filters.ratio.CustomRatioDef;
import com.ixderix.rf.config.filters.series.TimeSeriesDef;
import com.ixderix.rf.config.filters.value.CustomValueColor;
import com.ixderix.rf.config.filters.value.CustomValueDef;
import com.ixderix.rf.config.filters.view.RichViewColumnDef;
import com.ixderix.rf.config.filters.view.RichViewDef;
import com.ixderix.rf.config.filters.view.SpecialColumnType;
import com.ixderix.rf.config.manage.QrfSearchRequestManager;
import com.ixderix.rf.config.manage.RichFiltersManager;
import com.ixderix.rf.config.store.RichFiltersStorageComponent;
import com.ixderix.rf.exceptions.BadRequestException;
import com.ixderix.rf.exceptions.UnauthorizedException;
import com.ixderix.rf.exceptions.missing.NoSuchRichFilterException;
import com.ixderix.rf.filters.DynamicFilterKey;
import com.ixderix.rf.filters.handler.DynamicFilterHandler;
import com.ixderix.rf.helpers.RequestContextHelper;
import com.ixderix.rf.query.QuickFilterClause;
import com.ixderix.rf.query.SeriesFilterClause;
import com.ixderix.rf.query.ValueFilterClause;
import com.ixderix.rf.query.WorkingQuery;
import com.ixderix.rf.stats.base.BaseValsHelper;
import com.ixderix.rf.stats.base.BaseValue;
import com.ixderix.rf.stats.base.DisplayFormat;
import com.ixderix.rf.stats.base.RatioBaseValue;
import com.ixderix.rf.stats.base.TotalType;
import com.ixderix.rf.stats.date.DateMapper;
import com.ixderix.rf.stats.date.DateMapperKey;
import com.ixderix.rf.stats.series.SeriesValue;
import com.ixderix.rf.stats.series.SeriesValueKey;
import com.ixderix.rf.stats.sla.SlaDateType;
import com.ixderix.rf.stats.vals.FormulaKey;
import com.ixderix.rf.stats.vals.StatValKey;
import com.ixderix.rf.stats.vals.display.DisplayKey;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.data.ValidColor;
import com.ixderix.rf.util.data.ValidDescription;
import com.ixderix.rf.util.data.ValidName;
import com.ixderix.rf.util.json.JsonExceptionWrapper;
import com.ixderix.rf.util.json.ObjectMapperFactory;
import com.ixderix.rf.util.json.QotiObjectMapper;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.beans.ErrorBean;
import com.ixderix.rf.web.rest.config.ConfigHelper;
import com.ixderix.rf.web.rest.config.ConfigValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

import static com.ixderix.rf.migrate.botron.FieldExtractHelper.lookupField;
import static com.ixderix.rf.migrate.botron.FieldExtractHelper.mapStatValueKey;
import static com.ixderix.rf.migrate.botron.FieldExtractHelper.optCustomField;
import static com.ixderix.rf.util.Utils.nn;

/**
 * Per-import state travels in an ImportCtx passed to every create method, and a single
 * ConfigValidator is handed down the same way.
 */
@ConfigurationManagerSpiHandler
public class GlobalConfigurationHandlerImpl implements GlobalConfigurationHandler {
	private static final Logger log = Utils.getLogger(GlobalConfigurationHandlerImpl.class);

	private final JqlQueryParser jqlQueryParser;
	private final FieldManager fieldManager;
	private final UserManager userManager;
	private final RequestContextHelper requestHelper;
	private final RichFiltersManager richFiltersManager;
	private final QrfSearchRequestManager searchRequestManager;
	private final ConfigHelper configHelper;
	private final RichFiltersStorageComponent richFiltersStorageComponent;
	private final BaseValsHelper baseValsHelper;
	private int undefinedLabelIdx;
	private final PluginConfigHelper pluginConfigHelper;

	@Autowired
	public GlobalConfigurationHandlerImpl(
			@JiraImport JqlQueryParser jqlQueryParser,
			@JiraImport FieldManager fieldManager,
			@JiraImport UserManager userManager,
			RequestContextHelper requestHelper,
			RichFiltersManager richFiltersManager,
			QrfSearchRequestManager searchRequestManager,
			ConfigHelper configHelper,
			RichFiltersStorageComponent richFiltersStorageComponent,
			BaseValsHelper baseValsHelper,
			PluginConfigHelper pluginConfigHelper
	) {
		this.jqlQueryParser = jqlQueryParser;
		this.fieldManager = fieldManager;
		this.userManager = userManager;
		this.requestHelper = requestHelper;
		this.richFiltersManager = richFiltersManager;
		this.searchRequestManager = searchRequestManager;
		this.configHelper = configHelper;
		this.richFiltersStorageComponent = richFiltersStorageComponent;
		this.baseValsHelper = baseValsHelper;
		this.pluginConfigHelper = pluginConfigHelper;
	}

	@Override
	public Optional<String> exportConfiguration(final ExportContext exportContext) {
		// The request context supplies the base URL written as the source URL, and the user whose
		// access governs the saved-filter lookup below. Rich filters themselves are read with
		// permissions ignored.
		final RequestCtx ctx = this.requestHelper.makeRequest();
		final QotiObjectMapper objectMapper = ObjectMapperFactory.getObjectMapper();
		final RichFilterMigrationBean output = new RichFilterMigrationBean();
		// Import combines this source URL with each source rich filter ID to store and find
		// migration entries, so a later MERGE from the same instance can recognise filters it
		// already brought over.
		output.setSourceUrl(ctx.getCanonicalBaseURL().toString());
		final List<StoredRichFilter> allRfs = new ArrayList<>();
		this.richFiltersStorageComponent.forEachRichFilterIgnorePermissions(allRfs::add);

		final @Nullable String inclusionMode = this.pluginConfigHelper.getServerMigrateRfInclusionMode();
		final @Nullable String selectedRfsStr = this.pluginConfigHelper.getServerMigrateSelectedRfs();
		// The selected IDs come from a comma-separated setting, with each entry trimmed, and are
		// compared with the string form of each rich filter ID. For example, "12, 15" yields
		// {"12", "15"}, so filters 12 and 15 match. A null setting gives an empty set.
		final Set<String> selectedRfIds = selectedRfsStr == null
																			? new HashSet<>()
																			: Arrays.stream(selectedRfsStr.split(","))
																							.map(String::trim)
																							.collect(Collectors.toSet());

		// A null mode or "all" exports every filter, "selected" keeps only the listed IDs, and
		// "except" keeps all but them. Any other mode logs a warning and falls back to all
		// filters. With "except" and an empty set, nothing is excluded.
		final List<StoredRichFilter> selectedRfs = Optional.ofNullable(inclusionMode)
																												.map(im -> {
																													if (inclusionMode.equals("all")) {
																														return allRfs;
																													}
																													if (inclusionMode.equals("selected")) {
																														return allRfs.stream()
																																				 .filter(rf -> selectedRfIds.contains(rf.getId()
																																																								.toString()))
																																				 .collect(
																																						 Collectors.toList());
																													}
																													if (inclusionMode.equals("except")) {
																														return allRfs.stream()
																																				 .filter(rf -> !selectedRfIds.contains(rf.getId()
																																																								 .toString()))
																																				 .collect(
																																						 Collectors.toList());
																													}
																													log.warn(
																															"Unexpected inclusion mode {}, including all RFs",
																															inclusionMode);
																													return allRfs;
																												})
																												.orElse(allRfs);

		// Each chosen rich filter goes into the bean as the stored object itself, while the
		// reference collector receives the Jira objects it points to so the target side can map
		// them before import.
		selectedRfs.forEach(rf -> {
			output.richFilters.add(rf);

			// The saved filter is read as the request user and collected under its ID as a string;
			// import looks it up under that same key.
			final @Nullable SearchRequest jiraFilter =
					this.searchRequestManager.getSearchRequestById(ctx.user, rf.getJiraFilterId());
			final ConfigurationReferenceCollector referenceCollector = exportContext.getReferenceCollector();
			if (jiraFilter != null) {
				referenceCollector.collectSearchRequest(String.valueOf(rf.getJiraFilterId()), jiraFilter);
			}
			// Admins are resolved by user key, and keys with no matching user are dropped. Import
			// maps the collected users back by the same key.
			rf.getAdmins().stream()
					.map(rfAdmin -> this.userManager.getUserByKey(rfAdmin.getUserKey()))
					.filter(Objects::nonNull)
					.forEach(user ->
							referenceCollector.collectUser(user.getKey(), user));
			rf.getStaticFilters().forEach(staticFilter -> exportStaticFilter(staticFilter, referenceCollector));
			rf.getDynamicFilters().forEach(dynamicFilter -> exportDynamicFilter(dynamicFilter, referenceCollector));
			rf.getSmartFilters().forEach(smartFilter -> exportSmartFilter(smartFilter, referenceCollector));
			rf.getCustomValues().forEach(customValue -> exportCustomValue(customValue, referenceCollector, ctx.user));
			// Custom ratios are guarded against a null list here, and createCustomRatios guards
			// the same case on import.
			if (rf.getCustomRatios() != null) {
				rf.getCustomRatios().forEach(customRatio -> exportCustomRatio(customRatio, referenceCollector, ctx.user));
			}
			rf.getRichViews().forEach(richView -> exportRichView(richView, referenceCollector));
			rf.getRichQueues().forEach(richQueue -> exportRichQueues(richQueue, referenceCollector));
			rf.getTimeSeries().forEach(timeSeries -> exportTimeSeries(timeSeries, referenceCollector));

		});

		// Any serialization failure is rethrown unchecked, so export either returns the complete
		// JSON or fails.
		try {
			return Optional.of(objectMapper.writeValueAsString(output));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void importConfiguration(final String json, final ImportContext importContext) {
		// ImportCtx carries the request, the SPI's shared mapping context, the import summary, the
		// rich filter currently being created and its collected mappings. The create methods read
		// and update it as they go.
		final ImportCtx ctx =
				new ImportCtx(this.requestHelper.makeRequest(), importContext.getAppMappingContext());

		// One validator serves the entire import. validateAndCreate clears its errors after every
		// element so one element's problems do not fail the next.
		final ConfigValidator validator = this.configHelper.makeValidator(ctx);
		final QotiObjectMapper objectMapper = ObjectMapperFactory.getObjectMapper();
		final RichFilterMigrationBean input;
		try {
			input = objectMapper.readValue(json, RichFilterMigrationBean.class);
		} catch (JsonExceptionWrapper e) {
			throw new RuntimeException(e);
		}
		final ConfigurationReferenceLookup referenceLookup = importContext.getReferenceLookup();
		switch (importContext.getImportMode()) {
			case MERGE:
				// Skip rich filters already migrated from this source whose target still exists
				final Iterator<StoredRichFilter> rfIterator = input.richFilters.iterator();
				// The IDs of all existing rich filters are read once. They decide whether a
				// migration entry still points at a filter that exists.
				final List<Long> allRichFilterIds = new ArrayList<>();
				this.richFiltersStorageComponent.forEachRichFilterIgnorePermissions(rf -> allRichFilterIds.add(rf.getId()));
				while (rfIterator.hasNext()) {
					// A source rich filter may have several entries from earlier imports, and any
					// one whose target still exists is enough to skip it. Iterator.remove drops it
					// from the input list so importRichFilters never sees it. Its stored mappings
					// are copied into the shared context, so references to its elements still
					// resolve.
					final List<StoredMigrationEntry> candidateEntries = this.richFiltersStorageComponent.getMigrationEntries(
							input.getSourceUrl(),
							rfIterator.next().getId()
					);
					final Optional<StoredMigrationEntry> migrationEntry = candidateEntries.stream()
							.filter(candidate -> allRichFilterIds.contains(candidate.getTargetRfId()))
							.findAny();
					migrationEntry.ifPresent(entry -> {
						rfIterator.remove();
						this.copyMappingsToSharedContext(entry, ctx.getAppMappingContext());
					});
				}

				importRichFilters(input, referenceLookup, validator, ctx);
				break;
			// RESTORE first deletes every existing rich filter. A deletion that fails is recorded
			// as an import error and the rest continue; the full input is then created.
			case RESTORE:
				this.richFiltersStorageComponent.forEachRichFilterIgnorePermissions(storedRichFilter -> {
					try {
						this.richFiltersManager.deleteRichFilter(storedRichFilter, ctx.getUser());
					} catch (final UnauthorizedException | NoSuchRichFilterException ex) {
						ctx.getImportSummary().addImportError(
								storedRichFilter,
								String.format(
										"Could not delete rich filter %d, the following error occurred: %s",
										storedRichFilter.getId(),
										ex.getMessage()
								)
						);
					}
				});

				importRichFilters(input, referenceLookup, validator, ctx);
				break;
			// Any other import mode only logs and creates nothing.
			default:
				log.error("Unimplemented import mode {}", importContext.getImportMode());
				break;
		}

		// This runs after every mode, so errors from any element or deletion surface together once
		// all work has been attempted.
		ctx.getImportSummary().throwExceptionOnErrors();
	}

	private void importRichFilters(
			final RichFilterMigrationBean input,
			final ConfigurationReferenceLookup referenceLookup,
			final ConfigValidator validator,
			final ImportCtx ctx
	) {
		final QotiObjectMapper objectMapper = ObjectMapperFactory.getObjectMapper();
		input.richFilters.forEach(rf -> {
			// This is set before anything else so that each error recorded by validateAndCreate
			// during this rich filter is attributed to it.
			ctx.setCurrentRichFilter(rf);
			// The whole rich filter is one validateAndCreate task, and element creators inside it
			// run their own tasks. A failed element is recorded and skipped, while an exception
			// escaping to this level abandons the rest of this rich filter.
			validateAndCreate("Rich Filter", rf.getId().intValue(), validator, () -> {
				final ValidName name = validator.validateName("name", rf.getName());
				final ValidDescription desc = validator.validateDescription("description", rf.getDescription());

				// Name and description errors stop this rich filter before anything is created, so
				// the nn calls below are only reached after validation passed.
				validator.throwBadRequestOnErrors();

				// The lookup uses the source filter ID string that export used as the key; when
				// nothing maps, null is passed as the Jira filter.
				final SearchRequest jiraFilter = referenceLookup.lookupSearchRequest(String.valueOf(rf.getJiraFilterId()))
																												.orElse(null);
				// A fresh holder for each rich filter collects the source-to-target IDs of its
				// elements for the migration entry written at the end.
				ctx.setCollectedMappings(new StoredMigrationEntry.CollectedMappings());
				final RichFilterDef created = this.richFiltersManager.createRichFilterWithoutValidation(
						nn(name),
						nn(desc),
						jiraFilter,
						ctx.getUser()
				);
				final Long createRfId = created.getId();

				// Users the lookup cannot map are dropped. Admins are only updated when at least
				// one user maps, with all other update arguments null.
				final Set<ApplicationUser> rfAdmins =
						rf.getAdmins().stream()
								.map(user -> referenceLookup.lookupUser(user.getUserKey()).orElse(null))
								.filter(Objects::nonNull)
								.collect(Collectors.toSet());
				if (!CollectionUtils.isEmpty(rfAdmins)) {
					this.richFiltersManager.updateRichFilter(createRfId, null, null, null, rfAdmins, null, ctx.getUser());
				}

				// The order matters. Custom values and smart filters must exist before rich views,
				// whose columns resolve them through the "cv" and "sf" mappings. Rich views must
				// exist before rich queues, which resolve "rv" mappings.
				createDynamicFilters(createRfId, referenceLookup, rf, validator, ctx);
				createStaticFilters(createRfId, rf.getStaticFilters(), validator, ctx);
				createSmartFilters(createRfId, referenceLookup, rf.getSmartFilters(), validator, ctx);
				createCustomValues(createRfId, referenceLookup, rf.getCustomValues(), validator, ctx);
				createCustomRatios(createRfId, referenceLookup, rf.getCustomRatios(), validator, ctx);
				createRichViews(createRfId, referenceLookup, rf.getRichViews(), validator, ctx);
				createRichQueues(createRfId, rf.getRichQueues(), validator, ctx);
				// The rich filter is reread from storage here, after the elements above were
				// created, and handed to the time series validator.
				createTimeSeries(
						createRfId,
						referenceLookup,
						rf.getTimeSeries(),
						validator,
						this.richFiltersStorageComponent.getRichFilterIgnorePermissions(createRfId),
						ctx
				);
				migrateAdvancedOptions(createRfId, rf.getAdvancedOptions(), ctx);

				// This is written last, so a migration entry exists only if every step above
				// returned without throwing. Elements that failed inside their own
				// validateAndCreate are just absent from the collected mappings. The entry is
				// keyed by source URL and source rich filter ID, which MERGE searches for.
				this.richFiltersStorageComponent.storeMigrationEntry(
						input.sourceUrl,
						rf.getId(),
						createRfId,
						objectMapper.writeValueAsString(ctx.getCollectedMappings())
				);
				// This records the rich filter under "rf" in the shared context so other imported
				// configuration can resolve the source ID.
				ctx.getAppMappingContext().recordMapping("rf", String.valueOf(rf.getId()), String.valueOf(createRfId));
				return created;
			}, ctx);
		});
	}

	private void createStaticFilters(
			final Long rfId,
			final List<StoredStaticFilter> staticFilters,
			final ConfigValidator validator,
			final ImportCtx ctx
	) {
		staticFilters.forEach(staticFilter -> {
			// Label, colour and JQL are all validated before the error check, so a single message
			// reports every problem with this filter.
			final StaticFilterDef created = validateAndCreate("Static Filter", staticFilter.getId(), validator, () -> {
				final ValidName name = validator.validateName("name", staticFilter.getLabel());
				final ValidColor color = validator.validateColor("cssColor", staticFilter.getColor());
				final QuickFilterClause clause = validator.validateFilterClauseSyntax("jql", staticFilter.getJql());

				validator.throwBadRequestOnErrors();
				return this.richFiltersManager.createStaticFilter(rfId, nn(name), nn(color), nn(clause), ctx.getUser());
			}, ctx);
			// A null result means creation failed and was already recorded, so no mapping is
			// stored for it.
			if (created == null) {
				return;
			}
			// Each mapping goes both to the shared context, for this import, and to the collected
			// mappings, for the migration entry that later merges rely on.
			ctx.getAppMappingContext().recordMapping("stf", String.valueOf(staticFilter.getId()), String.valueOf(created.getId()));
			ctx.getCollectedMappings().collectStaticFilter(staticFilter.getId(), created.getId());
		});
	}

	private void createDynamicFilters(
			final Long rfId,
			final ConfigurationReferenceLookup referenceLookup,
			final RichFilterDef importedRichFilter,
			final ConfigValidator validator,
			final ImportCtx ctx
	) {
		final ApplicationUser user = ctx.getUser();
		for (final DynamicFilterDef dynamicFilter : importedRichFilter.getDynamicFilters()) {
			final DynamicFilterDef created = validateAndCreate(
					"Dynamic Filter",
					dynamicFilter.getId(),
					validator,
					() -> {
						// A key that does not parse throws a parsing ImportException, which
						// validateAndCreate records against this filter.
						final DynamicFilterKey filterKey =
								DynamicFilterKey.parse(dynamicFilter.getFilterKeyStr()).orElseThrow(
										ImportException.forParsingError(dynamicFilter.getFilterKeyStr())
								);
						final DynamicFilterHandler handler;
						// Keys that are neither plugin filters nor special keys name a Jira field.
						// The source field is resolved through the reference lookup and the
						// handler is built from the target field's ID. Plugin and special keys are
						// used unchanged.
						if (!filterKey.isQotiPluginFilter() && !filterKey.isSpecialFilterKey()) {
							handler = referenceLookup.lookupField(dynamicFilter.getFilterKeyStr())
									.map(field -> validator.validateDynamicFilterHandler("key", field.getId()))
									.orElseThrow(ImportException.forMissingField(dynamicFilter.getFilterKeyStr()));
						} else {
							handler = validator.validateDynamicFilterHandler("key", filterKey.keyString());
						}
						// A null handler is reported as a parsing error for the key string.
						if (handler == null) {
							throw ImportException.<DynamicFilterKey>forParsingError(filterKey.keyString).get();
						}
						return this.richFiltersManager.createDynamicFilter(rfId, nn(handler), user);
					},
					ctx
			);
			if (created == null) {
				continue;
			}
			ctx.getAppMappingContext().recordMapping("df", String.valueOf(dynamicFilter.getId()), String.valueOf(created.getId()));
			ctx.getCollectedMappings().collectDynamicFilter(dynamicFilter.getId(), created.getId());

			// A null flag counts as false, since only Boolean.TRUE passes these checks.
			final boolean sortUpdate = dynamicFilter.isNaturallySorted() == Boolean.TRUE;
			final boolean direction = dynamicFilter.isReversedOrder() == Boolean.TRUE;
			// Sort flag, direction and options are applied in a second task after creation, with
			// options defaulting to an empty map. If this update fails, the filter and its
			// mappings stay, and the error is recorded under "Option Dynamic Filter".
			validateAndCreate(
					"Option Dynamic Filter",
					dynamicFilter.getId(),
					validator,
					() -> this.richFiltersManager.updateDynamicFilter(
							rfId,
							created.getId(),
							sortUpdate,
							direction,
							Utils.defaultIfNull(dynamicFilter.getOptions(), Immutable.immutableMap()),
							user
					),
					ctx
			);
		}
	}

	private void createSmartFilters(
			final Long rfId,
			final ConfigurationReferenceLookup referenceLookup,
			final List<StoredSmartFilter> smartFilters,
			final ConfigValidator validator,
			final ImportCtx ctx
	) {
		smartFilters.forEach(smartFilter -> {
			// Tag types are copied as they are, without validation.
			final SmartFilterDef.TagTypes tagTypes = smartFilter.getTagTypes();
			final SmartFilterDef created = validateAndCreate("Smart Filter", smartFilter.getId(), validator, () -> {
				final ValidName name = validator.validateName("name", smartFilter.getName());

				validator.throwBadRequestOnErrors();
				return this.richFiltersManager.createSmartFilter(rfId, nn(name), tagTypes, ctx.getUser());
			}, ctx);

			if (created == null) {
				return;
			}

			ctx.getAppMappingContext().recordMapping("sf", String.valueOf(smartFilter.getId()), String.valueOf(created.getId()));
			ctx.getCollectedMappings().collectSmartFilter(smartFilter.getId(), created.getId());
			// Clauses are created only after the smart filter exists, under its new ID.
			smartFilter.getSmartFilterClauses().forEach(clause -> {
				final SmartFilterClauseDef def = validateAndCreate(
						"Smart filter clause",
						clause.getId(),
						validator,
						() -> {
							// The query is looked up by clause ID, the same key export used. If it
							// is absent, the task returns null, so the clause is skipped without
							// any import error. The clause itself is built from the source JQL
							// text.
							final Optional<Query> lookupQuery = referenceLookup.lookupQuery(String.valueOf(clause.getId()));
							if (!lookupQuery.isPresent()) {
								return null;
							}

							final ValidName name = validator.validateName("name", clause.getLabel());
							final ValidColor color = validator.validateColor("color", clause.getCssColor());
							final QuickFilterClause validJql = validator.validateFilterClauseSyntax("jql", clause.getJql());

							validator.throwBadRequestOnErrors();
							return this.richFiltersManager.createSmartFilterClause(
									rfId,
									created.getId(),
									nn(color),
									nn(name),
									nn(validJql),
									ctx.getUser()
							);
						},
						ctx
				);
			});
		});
	}

	private void createCustomValues(
			final Long rfId,
			final ConfigurationReferenceLookup referenceLookup,
			final List<StoredCustomValue> customValues,
			final ConfigValidator validator,
			final ImportCtx ctx
	) {
		customValues.forEach(customValue -> {
			// The display key and colour are parsed outside the task, so an exception here is not
			// caught by this element's validateAndCreate and reaches the rich filter's task
			// instead.
			final Optional<DisplayKey> displayKey = DisplayKey.parse(customValue.getValueDisplayKey());
			final CustomValueColor customColor = CustomValueColor.parse(customValue.getCustomColorDef());
			final CustomValueDef created = validateAndCreate("Custom Value", customValue.getId(), validator, () -> {
				// If optCustomField finds a custom field in the base value key, every occurrence
				// of that text is replaced with what lookupField maps it to. For example, a key
				// containing X where lookupField yields Y has each X turned into Y. Keys without a
				// custom field stay unchanged, and a null key is passed to the validator as null.
				final String baseValKey = Optional.ofNullable(customValue.getBaseValueKey())
						.map(bv ->
										 optCustomField(customValue.getBaseValueKey())
												 .map(cv ->
																customValue.getBaseValueKey().replace(cv, lookupField(cv, referenceLookup))
												 )
												 .orElseGet(customValue::getBaseValueKey)
						).orElse(null);
				final BaseValue base =
						validator.validateCustomValueBase("baseValue", baseValKey);
				final ValidName name = validator.validateName("name", customValue.getLabel());
				// The total type is checked against the base value just validated, so errors from
				// both appear in the same message.
				final TotalType totalType =
						validator.validateCustomValueTotal("totalType", customValue.getTotalTypeKey(), base);
				final ValueFilterClause clause = validator.validateCustomValueClauseSyntax("jql", customValue.getFilterJql());

				validator.throwBadRequestOnErrors();
				// Only the input text of the validated clause is stored, not the parsed clause.
				return this.richFiltersManager.createCustomValue(
						rfId,
						nn(name),
						customColor,
						nn(base),
						nn(totalType),
						displayKey,
						nn(clause).getInput(),
						ctx.getUser()
				);
			}, ctx);
			if (created == null) {
				return;
			}
			ctx.getAppMappingContext().recordMapping("cv", String.valueOf(customValue.getId()), String.valueOf(created.getId()));
			ctx.getCollectedMappings().collectCustomValue(customValue.getId(), created.getId());
		});
	}

	private void createCustomRatios(
			final Long rfId,
			final ConfigurationReferenceLookup referenceLookup,
			final List<StoredCustomRatio> customRatios,
			final ConfigValidator validator,
			final ImportCtx ctx
	) {
		// A null list means the source rich filter had no custom ratios.
		if (customRatios == null) {
			return;
		}
		customRatios.forEach(customRatio -> {
			final CustomValueColor customColor = CustomValueColor.parse(customRatio.getCustomColorDef());
			final CustomRatioDef created = validateAndCreate("Custom ratio", customRatio.getId(), validator, () -> {
				// The same custom field rewriting used for custom values is applied separately to
				// the numerator and the denominator keys.
				final String baseValKey = Optional.ofNullable(customRatio.getNumeratorBaseValueKey())
						.map(bv ->
										 optCustomField(customRatio.getNumeratorBaseValueKey())
												 .map(cr ->
																customRatio.getNumeratorBaseValueKey()
																		.replace(cr, lookupField(cr, referenceLookup))
												 )
												 .orElseGet(customRatio::getNumeratorBaseValueKey)
						).orElse(null);
				final String denomBaseValKey = Optional.ofNullable(customRatio.getDenominatorBaseValueKey())
						.map(bv ->
										 optCustomField(customRatio.getDenominatorBaseValueKey())
												 .map(cr ->
																customRatio.getDenominatorBaseValueKey()
																		.replace(cr, lookupField(cr, referenceLookup))
												 )
												 .orElseGet(customRatio::getDenominatorBaseValueKey)
						).orElse(null);
				final RatioBaseValue numBaseValue =
						validator.validateCustomRatioNumBase("baseValue", baseValKey);

				// Numerator errors are raised before the denominator is validated, because the
				// denominator check takes a non-null numerator base value.
				validator.throwBadRequestOnErrors();
				final RatioBaseValue denomBaseValue =
						validator.validateCustomRatioDenomBase("baseValue", "constant", denomBaseValKey, nn(numBaseValue));
				final ValidName name = validator.validateName("name", customRatio.getLabel());
				final ValueFilterClause numJql = validator.validateCustomValueClauseSyntax("jql", customRatio.getNumeratorJql());
				final ValueFilterClause denomJql =
						validator.validateCustomValueClauseSyntax("jql", customRatio.getDenominatorJql());
				final DisplayFormat displayFormat =
						validator.validateCustomRatioFormat("displayFormatKey", customRatio.getDisplayFormatKey());
				// The decimal format is optional; a null result is passed on as an empty Optional.
				final DisplayKey decimalFormat =
						validator.validateCustomRatioDecimalDisplay("decimalFormat", customRatio.getDecimalFormatKey());

				validator.throwBadRequestOnErrors();
				return this.richFiltersManager.createCustomRatio(
						rfId,
						nn(name),
						customColor,
						nn(numBaseValue),
						nn(numJql).getInput(),
						nn(denomBaseValue),
						nn(denomJql).getInput(),
						nn(displayFormat),
						Optional.ofNullable(decimalFormat),
						ctx.getUser()
				);
			}, ctx);

			if (created == null) {
				return;
			}
			ctx.getAppMappingContext().recordMapping("cr", String.valueOf(customRatio.getId()), String.valueOf(created.getId()));
			ctx.getCollectedMappings().collectCustomRatio(customRatio.getId(), created.getId());
		});
	}

	private void createRichViews(
			final Long rfId,
			final ConfigurationReferenceLookup referenceLookup,
			final List<StoredRichView> richViews,
			final ConfigValidator validator,
			final ImportCtx ctx
	) {
		final ApplicationUser user = ctx.getUser();
		final AppMappingContext sharedContext = ctx.getAppMappingContext();

		for (final RichViewDef richView : richViews) {
			// The view is created without columns. Columns are added one by one below, so each
			// column's failure is recorded on its own and does not lose the view.
			final RichViewDef created = validateAndCreate("Rich View", richView.getId(), validator, () -> {
				final ValidName name = validator.validateName("name", richView.getName());
				final boolean showTotalsRow = richView.hasTotalsRow();

				validator.throwBadRequestOnErrors();
				return this.richFiltersManager.createRichView(rfId, nn(name), showTotalsRow, Collections.emptyList(), user);
			}, ctx);
			if (created == null) {
				continue;
			}
			sharedContext.recordMapping("rv", String.valueOf(richView.getId()), String.valueOf(created.getId()));
			ctx.getCollectedMappings().collectRichView(richView.getId(), created.getId());
			for (final RichViewColumnDef sourceCol : richView.getRichViewColumns()) {
				final Integer viewId = created.getId();
				final RichViewColumnDef targetCol =
						validateAndCreate("Rich View Column", sourceCol.getId(), validator, () -> {
							// FIELD columns map the source field through the reference lookup and
							// require a navigable field. Custom value and smart filter columns map
							// the source element ID through "cv" or "sf", which exists only if
							// that element was created earlier in this import or copied from a
							// previous migration entry. Special columns parse their type and fail
							// when it is unknown.
							switch (sourceCol.getColumnType()) {
								case FIELD:
									final Field field = referenceLookup
											.lookupField(((StoredRichViewColumn.StoredFieldColumn) sourceCol).getFieldId())
											.orElseThrow(ImportException.forMissingField(((StoredRichViewColumn.StoredFieldColumn) sourceCol).getFieldId()));
									return this.richFiltersManager.createRichViewFieldColumn(
											rfId,
											viewId,
											(NavigableField) field,
											user
									);
								case CUSTOM_VALUE:
									final Integer sourceId = ((StoredRichViewColumn.StoredCustomColumn) sourceCol).getCustomValueId();
									final Integer customValueId = sharedContext.lookupMapping(
															"cv",
															String.valueOf(sourceId)
													)
													.map(Integer::valueOf)
													.orElseThrow(ImportException.forMissingCustomValue(sourceId));
									return this.richFiltersManager.createRichViewCustomColumn(
											rfId,
											viewId,
											customValueId,
											user
									);
								case SMART_FILTER:
									final Integer sourceSmartFilterId = ((StoredRichViewColumn.StoredSmartColumn) sourceCol).getSmartFilterId();
									final Integer smartFilterId = sharedContext.lookupMapping(
															"sf",
															String.valueOf(sourceSmartFilterId)
													)
													.map(Integer::valueOf)
													.orElseThrow(ImportException.forMissingSmartFilter(String.valueOf(sourceSmartFilterId)));
									return this.richFiltersManager.createRichViewSmartColumn(
											rfId,
											viewId,
											smartFilterId,
											user
									);
								case SPECIAL_COLUMN:
									final SpecialColumnType columnType = SpecialColumnType.fromString(((StoredRichViewColumn.StoredSpecialColumn) sourceCol).getSpecialColumnTypeId());
									if (columnType != null) {
										return this.richFiltersManager.createRichViewSpecialColumn(rfId, viewId, columnType, user);
									} else {
										throw ImportException.forMissingSpecialCol(((StoredRichViewColumn.StoredSpecialColumn) sourceCol).getSpecialColumnTypeId());
									}
								// Any other column type yields null and is skipped without an
								// error.
								default:
									return null;
							}
						}, ctx);
				// Options are applied only when the column was created and the source column
				// carries options.
				if (targetCol == null || sourceCol.getOptions() == null) {
					continue;
				}
				validateAndCreate(
						"Option for Rich View Column",
						sourceCol.getId(),
						validator,
						() -> this.richFiltersManager.updateRichViewColumn(
								rfId,
								viewId,
								targetCol.getId(),
								sourceCol.getOptions(),
								user
						),
						ctx
				);
			}
		}
	}

	private void createRichQueues(
			final Long rfId,
			final List<StoredRichQueue> richQueues,
			final ConfigValidator validator,
			final ImportCtx ctx
	) {
		final ApplicationUser user = ctx.getUser();
		final AppMappingContext sharedContext = ctx.getAppMappingContext();

		for (final RichQueueDef richQueue : richQueues) {
			final RichQueueDef created = validateAndCreate("Rich Queue", richQueue.getId(), validator, () -> {
				final ValidName name = validator.validateName("name", richQueue.getName());
				// Colour is optional: a null source colour skips validation and null is passed on.
				final ValidColor color = Optional.ofNullable(richQueue.getColor()).map(update -> validator.validateColor("color", update)).orElse(null);
				// A null JQL is validated as an empty string.
				final WorkingQuery query = validator.validateQueueQuerySyntax("jql", Utils.defaultIfNull(richQueue.getJql(), ""));

				validator.throwBadRequestOnErrors();
				// Each attached view ID is mapped through "rv". A single unmapped view throws
				// ImportException inside the task, so the whole queue is not created and the
				// recorded error names that view.
				return this.richFiltersManager.createRichQueue(
						rfId,
						nn(name),
						color,
						nn(query).getInputQuery(),
						richQueue.getRichQueueViews().stream().map(RichQueueViewDef::getRichViewId)
								.map(viewId -> Integer.valueOf(sharedContext.lookupMapping("rv", String.valueOf(viewId))
										.orElseThrow(ImportException.forMissingRichView(viewId))))
								.collect(Collectors.toList()),
						user
				);
			}, ctx);

			if (created == null) {
				continue;
			}

			sharedContext.recordMapping("rq", String.valueOf(richQueue.getId()), String.valueOf(created.getId()));
			ctx.getCollectedMappings().collectRichQueue(richQueue.getId(), created.getId());
		}
	}

	private void createTimeSeries(
			final Long rfId,
			final ConfigurationReferenceLookup referenceLookup,
			final List<StoredTimeSeries> timeSeriesList,
			final ConfigValidator validator,
			final RichFilterDef rf,
			final ImportCtx ctx
	) {
		for (final TimeSeriesDef timeSeries : timeSeriesList) {
			final TimeSeriesDef created = validateAndCreate("Time Series", timeSeries.getId(), validator, () -> {
				final ValidName name = validator.validateName("name", timeSeries.getLabel());
				final ValidColor color = validator.validateColor("color", timeSeries.getCssColor());
				// SLA date keys have their DONE_STOP SLA field mapped to the target custom field,
				// and the key is rebuilt for it. Plugin date keys are kept unchanged, and any
				// other key is looked up as a Jira field and replaced by the target field's ID. A
				// key that fails to parse, or whose field cannot be mapped, fails this series with
				// an ImportException.
				final String seriesField = DateMapperKey.parse(timeSeries.getSeriesKey())
						.map(key -> {
							if (key.isSlaDate()) {
								return key.getSlaFieldId(SlaDateType.DONE_STOP)
										.flatMap(cfId -> referenceLookup.lookupField(cfId)
												.map(cf -> DateMapperKey.slaFieldDate((CustomField) cf,
																															SlaDateType.DONE_STOP).keyString))
										.orElseThrow(ImportException.forMissingField(timeSeries.getSeriesKey()));

							} else if (key.isQotiPluginDate()) {
								return key.keyString;
							} else {
								return referenceLookup.lookupField(timeSeries.getSeriesKey())
										.map(Field::getId)
										.orElseThrow(ImportException.forMissingField(timeSeries.getSeriesKey()));
							}
						}).orElseThrow(ImportException.forParsingError(timeSeries.getSeriesKey()));


				// The value key mapping receives the shared mapping context as well as the
				// reference lookup.
				final String valueKey =
						mapStatValueKey(referenceLookup, ctx.getAppMappingContext(), timeSeries.getValueKey());
				final DateMapper series =
						validator.validateSeriesType("series", seriesField);
				// The series value is validated against the reread rich filter and the series type
				// validated just above.
				final SeriesValue value =
						validator.validateSeriesValue("value", valueKey, rf, series);
				final SeriesFilterClause clauseValidation =
						validator.validateSeriesClauseSyntax("jql", timeSeries.getFilterJql());

				validator.throwBadRequestOnErrors();
				return this.richFiltersManager.createTimeSeries(
						rfId,
						nn(name),
						nn(color),
						nn(series),
						nn(value),
						nn(clauseValidation).getInput(),
						ctx.getUser()
				);
			}, ctx);
			// Mappings are stored only for series that were created.
			if (created != null) {
				ctx.getAppMappingContext().recordMapping("ts", String.valueOf(timeSeries.getId()), String.valueOf(created.getId()));
				ctx.getCollectedMappings().collectTimeSeries(timeSeries.getId(), created.getId());
			}
		}
	}

	private void migrateAdvancedOptions(
			final Long rfId,
			final RichFilterAdvancedOptions advancedOptions,
			final ImportCtx ctx
	) throws NoSuchRichFilterException, UnauthorizedException {
		// Advanced options are written directly through the storage component as a map, with all
		// other fields null. The declared exceptions propagate to the rich filter's task.
		this.richFiltersStorageComponent.updateRichFilter(
				rfId,
				null,
				null,
				null,
				null,
				advancedOptions.toMap(),
				ctx.getUser()
		);
	}

	/**
	 * The key is handed to the field manager, and only a field it actually returns is collected.
	 */
	private void exportDynamicFilter(final DynamicFilterDef dynamicFilter, final ConfigurationReferenceCollector referenceCollector) {
		getAndCollectField(referenceCollector, dynamicFilter.getFilterKeyStr());
	}

	private void exportStaticFilter(final StaticFilterDef staticFilter, final ConfigurationReferenceCollector referenceCollector) {
		collectQuery(referenceCollector, staticFilter.getJql(), staticFilter.getId());
	}

	/**
	 * Each clause's query is collected under the clause ID, which import's lookupQuery uses as its
	 * key.
	 */
	private void exportSmartFilter(final SmartFilterDef smartFilter, final ConfigurationReferenceCollector referenceCollector) {
		smartFilter.getSmartFilterClauses().forEach(clause -> collectQuery(referenceCollector, clause.getJql(), clause.getId()));
	}

	/**
	 * Only a base value that resolves to a field contributes a field reference, and parsing uses
	 * the exporting user. Any exception is logged and skips the remaining references of this
	 * value, so export continues.
	 */
	private void exportCustomValue(final CustomValueDef customValue, final ConfigurationReferenceCollector referenceCollector, @Nullable final ApplicationUser user) {
		if (customValue.getBaseValueKey() == null) {
			return;
		}
		try {
			final BaseValue baseValue = this.baseValsHelper.parseBaseValue(customValue.getBaseValueKey(), user);
			baseValue.optField().ifPresent(field -> {
				referenceCollector.collectField(field.getId(), field);
			});
			if (customValue.getFilterJql() != null) {
				collectQuery(referenceCollector, customValue.getFilterJql(), customValue.getId());
			}
		} catch (final Exception e) {
			log.warn("Error occurred when exporting custom value " + customValue.getId(), e);
		}
	}

	/**
	 * The denominator is parsed only when optCustomField finds a custom field in its key. Both JQL
	 * queries are collected under the ratio's ID.
	 */
	private void exportCustomRatio(final CustomRatioDef customRatio, final ConfigurationReferenceCollector referenceCollector, @Nullable final ApplicationUser user) {
		if (customRatio.getNumeratorBaseValueKey() == null) {
			return;
		}
		try {
			final RatioBaseValue baseValue = this.baseValsHelper.parseRatioBaseValue(customRatio.getNumeratorBaseValueKey(), null, user);
			baseValue.optField().ifPresent(field -> {
				referenceCollector.collectField(field.getId(), field);
			});
			final Optional<String> denomCustomField = optCustomField(customRatio.getDenominatorBaseValueKey());
			if (denomCustomField.isPresent()) {
				final RatioBaseValue denomBaseValue = this.baseValsHelper.parseRatioBaseValue(customRatio.getDenominatorBaseValueKey(), null, user);
				denomBaseValue.optField().ifPresent(customField -> {
					referenceCollector.collectField(customField.getId(), customField);
				});
			}
			if (customRatio.getNumeratorJql() != null) {
				collectQuery(referenceCollector, customRatio.getNumeratorJql(), customRatio.getId());
			}
			if (customRatio.getDenominatorJql() != null) {
				collectQuery(referenceCollector, customRatio.getDenominatorJql(), customRatio.getId());
			}
		} catch (final Exception e) {
			log.warn("Error occurred when exporting custom ratio " + customRatio.getId(), e);
		}
	}

	/**
	 * Only FIELD columns carry Jira field references; custom value and smart filter columns
	 * resolve through element mappings on import.
	 */
	private void exportRichView(final RichViewDef richView, final ConfigurationReferenceCollector referenceCollector) {
		richView.getRichViewColumns().forEach(rvc -> {
			if (rvc.getColumnType().equals(RichViewColumnDef.Type.FIELD)) {
				final StoredRichViewColumn.StoredFieldColumn fieldColumn = (StoredRichViewColumn.StoredFieldColumn) rvc;
				if (fieldColumn.getColumnType().equals(RichViewColumnDef.Type.FIELD)) {
					getAndCollectField(referenceCollector, fieldColumn.getFieldId());
				}
			}
		});
	}

	private void exportRichQueues(final RichQueueDef richQueue, final ConfigurationReferenceCollector referenceCollector) {
		collectQuery(referenceCollector, richQueue.getJql(), richQueue.getId());
	}

	/**
	 * The filter JQL is collected under the series ID. SLA date keys contribute their DONE_STOP
	 * SLA field, and Jira field mappers contribute the whole series key as a field ID.
	 */
	private void exportTimeSeries(final TimeSeriesDef timeSeries, final ConfigurationReferenceCollector referenceCollector) {
		if (timeSeries.getFilterJql() != null) {
			collectQuery(referenceCollector, timeSeries.getFilterJql(), timeSeries.getId());
		}
		DateMapperKey.parse(timeSeries.getSeriesKey()).ifPresent(dateMapperKey -> {
			if (dateMapperKey.isSlaDate()) {
				dateMapperKey.getSlaFieldId(SlaDateType.DONE_STOP).ifPresent(fieldId -> {
					getAndCollectField(referenceCollector, fieldId);
				});
			} else if (dateMapperKey.isJiraFieldMapper()) {
				getAndCollectField(referenceCollector, timeSeries.getSeriesKey());
			}
		});
		// Value keys that do not parse, custom values and SLA values contribute no field. For any
		// other key, every formula key is tried, and each one the stat value uses adds its field.
		final SeriesValueKey seriesValueKey = SeriesValueKey.parse(timeSeries.getValueKey()).orElse(null);
		if (seriesValueKey == null) {
			return;
		}
		if (seriesValueKey.isCustomValue() || seriesValueKey.isSlaValue()) {
			return;
		}
		StatValKey.parse(seriesValueKey.keyString).ifPresent(statValKey -> {
			FormulaKey.INDEX.values().forEach(formulaKey -> {
				if (statValKey.isFormulaVal(formulaKey)) {
					statValKey.getFormulaValFieldKey(formulaKey).ifPresent(fieldKey -> {
						getAndCollectField(referenceCollector, fieldKey.getFieldId());
					});
				}
			});
		});
	}

	/**
	 * The field manager's result is checked, so an ID it does not know adds nothing.
	 */
	private void getAndCollectField(final ConfigurationReferenceCollector referenceCollector, final String fieldId) {
		Optional.ofNullable(this.fieldManager.getField(fieldId)).ifPresent(field -> referenceCollector.collectField(field.getId(), field));
	}

	/**
	 * Queries are keyed by the owning element's ID as a string. A parse failure is logged and
	 * skipped so export goes on.
	 */
	private void collectQuery(final ConfigurationReferenceCollector referenceCollector, @Nullable final String jql, final Integer sourceId) {
		if (jql == null) {
			return;
		}
		try {
			referenceCollector.collectQuery(String.valueOf(sourceId), this.jqlQueryParser.parseQuery(jql));
		} catch (final Exception e) {
			log.warn("Error while collecting query: " + jql, e);
		}
	}

	@Override
	public void deleteConfiguration() {
	}

	/**
	 * Runs one creation task and turns every failure into an import summary entry against the
	 * current rich filter, returning null. Callers treat null as "not created" and skip mappings
	 * and follow-up steps. A task may also return null itself to skip silently.
	 */
	private <T> @Nullable T validateAndCreate(
			final String sourceObject,
			final Integer sourceId,
			final ConfigValidator validator,
			final Callable<@Nullable T> creationTask,
			final ImportCtx ctx
	) {
		try {
			return creationTask.call();
		} catch (final BadRequestException e) {
			final ErrorBean errors = e.getErrorBean();
			ctx.getImportSummary().addImportError(
					ctx.getCurrentRichFilter(),
					String.format(
							"Could not create %s with ID %d, the following errors occurred during validation: %s",
							sourceObject,
							sourceId,
							String.join(",", nn(errors.getErrors()).values())
					)
			);
			return null;
		} catch (final ImportException e) {
			ctx.getImportSummary().addImportError(
					ctx.getCurrentRichFilter(),
					String.format(
							"Could not create %s with ID %d, reason: %s",
							sourceObject,
							sourceId,
							e.getErrorMessage()
					)
			);
			return null;
		} catch (final Exception e) {
			ctx.getImportSummary().addImportError(
					ctx.getCurrentRichFilter(),
					String.format(
							"Could not create %s with ID %d, unknown problem occurred %s",
							sourceObject,
							sourceId,
							e.getMessage()
					)
			);
			return null;
		} finally {
			// Clearing in finally runs for success and failure alike. Without it, errors left in
			// the shared validator would make the next element's throwBadRequestOnErrors fail.
			validator.errors.clear();
		}
	}

	/**
	 * Uses the same namespaces as a fresh import ("rf", "stf", "df", "cv", "cr", "sf", "rv", "rq",
	 * "ts"), so lookups work the same for skipped and newly created filters.
	 */
	private void copyMappingsToSharedContext(final StoredMigrationEntry migrationEntry, final AppMappingContext target) {
		// The rich filter mapping is recorded first, followed by each element type from the stored
		// collected mappings.
		target.recordMapping("rf", String.valueOf(migrationEntry.getSourceRfId()), String.valueOf(migrationEntry.getTargetRfId()));
		final StoredMigrationEntry.CollectedMappings collectedMappings =
				migrationEntry.getMappings();
		collectedMappings
				.getStaticFilterMappings()
				.forEach((sourceId, targetId) -> target.recordMapping(
						"stf",
						String.valueOf(sourceId),
						String.valueOf(targetId)
				));
		collectedMappings
				.getDynamicFilterMappings()
				.forEach((sourceId, targetId) -> target.recordMapping(
						"df",
						String.valueOf(sourceId),
						String.valueOf(targetId)
				));
		collectedMappings
				.getCustomValueMappings()
				.forEach((sourceId, targetId) -> target.recordMapping(
						"cv",
						String.valueOf(sourceId),
						String.valueOf(targetId)
				));
		collectedMappings
				.getCustomRatioMappings()
				.forEach((sourceId, targetId) -> target.recordMapping(
						"cr",
						String.valueOf(sourceId),
						String.valueOf(targetId)
				));
		collectedMappings
				.getSmartFilterMappings()
				.forEach((sourceId, targetId) -> target.recordMapping(
						"sf",
						String.valueOf(sourceId),
						String.valueOf(targetId)
				));
		collectedMappings
				.getRichViewMappings()
				.forEach((sourceId, targetId) -> target.recordMapping(
						"rv",
						String.valueOf(sourceId),
						String.valueOf(targetId)
				));
		collectedMappings
				.getRichQueueMappings()
				.forEach((sourceId, targetId) -> target.recordMapping(
						"rq",
						String.valueOf(sourceId),
						String.valueOf(targetId)
				));
		collectedMappings
				.getTimeSeriesMappings()
				.forEach((sourceId, targetId) -> target.recordMapping(
						"ts",
						String.valueOf(sourceId),
						String.valueOf(targetId)
				));
	}
}
