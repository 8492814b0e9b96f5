/*
 * Exports rich-filter search results, either as rows of an Excel workbook written to a stream or
 * as an in-memory table of cells for gadget and PDF export. Both paths run through collectIssues.
 * It pages through the search with a BatchIterator chosen by batchIssues. For each batch it
 * bulk-loads stat values and special-column data into the column handlers, then hands each issue
 * to a consumer that renders the row. Handlers therefore hold per-batch state, so rows must be
 * rendered inside the consumer, before the next batch replaces that data. The export limit caps
 * how many issues are fetched, and ExportIssueCount compares exported against total to report
 * truncation.
 */
package com.ixderix.rf.collect.export.results;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.ixderix.rf.collect.SearchHelper;
import com.ixderix.rf.collect.export.ExportLimitsService;
import com.ixderix.rf.collect.export.ExportLimitsService.ExportLimit;
import com.ixderix.rf.collect.export.results.columns.SpecialColumnHandler;
import com.ixderix.rf.collect.table.QueryResults;
import com.ixderix.rf.collect.table.TableResultsService;
import com.ixderix.rf.collect.table.TableResultsService.SpecialColumnsResult;
import com.ixderix.rf.config.filters.queue.RichQueue;
import com.ixderix.rf.exceptions.plugin.RichPluginException;
import com.ixderix.rf.query.GadgetQuery;
import com.ixderix.rf.stats.vals.SpecialColumn;
import com.ixderix.rf.stats.vals.StatValsHelper;
import com.ixderix.rf.stats.vals.StatisticValue;
import com.ixderix.rf.util.Perf;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.func.ThrowingConsumer;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.base.GadgetExportData.IssuesTableCell;
import com.ixderix.rf.web.rest.base.GadgetExportData.IssuesTableData;
import com.ixderix.rf.web.rest.beans.gadget.IndexWarningBean;
import com.ixderix.rf.web.rest.beans.gadget.ValueFormatBean;

import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;

/** Helper class for generating filter results table for export, e.g. PDF. */
public final class IssuesExportResult implements ExcelWorkbookGenerator {
	
	protected static final Logger log = Utils.getLogger(IssuesExportResult.class);
	
	
	/**
	 * Number of issues requested per search page. It also caps the first page when an export limit
	 * is set.
	 */
	private static final int BATCH_SIZE = 400;
	
	
	/**
	 * The list order fixes the column order of headers, value formats and row cells.
	 */
	private final List<ExportColumnHandler> columnHandlers;
	@NonNullByDefault({})
	private final @NonNull Map<String,Object> displayParams;
	private final SoyTemplateRenderer soyRenderer;
	private final IssueFactory issueFactory;
	private final FieldLayoutManager fieldLayoutManager;
	private final SearchHelper searchHelper;
	private final TableResultsService resultsService;
	private final GadgetQuery gadgetQuery;
	private final RichQueue currentQueue;
	private final ExportLimit exportLimit;
	public final Optional<IndexWarningBean> indexWarning;
	private final RequestCtx ctx;
	
	/** Map from column stat-val handlers to their stat-val instances (for batch lookups). */
	private final Map<ValuesColumnHandler,StatisticValue> columnStatVals;
	/** Selected special columns. */
	private final Set<SpecialColumnHandler> specialColumnVals;
	
	/** Columns stat-vals (for batch lookups). */
	private final List<StatisticValue> statValsList;
	/** Columns special columns (for batch lookups). */
	private final Set<SpecialColumn> specialColumns;
	
	/** Base URL of JIRA. */
	private final String jiraBaseUrl;
	
	
	/**
	 * Along with storing its dependencies, the constructor resolves which handlers need per-batch
	 * bulk lookups, so each batch costs one values query and one special-column query rather than
	 * one per column.
	 */
	public IssuesExportResult(List<@NonNull ExportColumnHandler> columnHandlers,
			@NonNullByDefault(DefaultLocation.PARAMETER) Map<String,Object> displayParams, SoyTemplateRenderer soyRenderer,
			IssueFactory issueFactory, FieldLayoutManager fieldLayoutManager, SearchHelper searchHelper,
			TableResultsService resultsService, StatValsHelper statValsHelper, String jiraBaseUrl,
			GadgetQuery gadgetQuery, RichQueue currentQueue, ExportLimit exportLimit,
			Optional<IndexWarningBean> indexWarning, RequestCtx ctx) {
		this.columnHandlers = columnHandlers;
		this.displayParams = displayParams;
		this.soyRenderer = soyRenderer;
		this.issueFactory = issueFactory;
		this.fieldLayoutManager = fieldLayoutManager;
		this.searchHelper = searchHelper;
		this.resultsService = resultsService;
		this.jiraBaseUrl = jiraBaseUrl;
		this.gadgetQuery = gadgetQuery;
		this.currentQueue = currentQueue;
		this.exportLimit = exportLimit;
		this.indexWarning = indexWarning;
		this.ctx = ctx;
		
		// store references to columns/handlers requiring batch lookups
		// NOTE: stat-vals that can't be resolved are skipped
		this.columnStatVals = new LinkedHashMap<>();
		this.specialColumnVals = new HashSet<>();
		for (ExportColumnHandler handler : columnHandlers) {
			if (handler instanceof ValuesColumnHandler) {
				ValuesColumnHandler valuesHandler = (ValuesColumnHandler)handler;
				
				try {
					columnStatVals.put(valuesHandler, valuesHandler.getIssueValue(statValsHelper, ctx.user));
				} catch (RichPluginException e) {
					// Skipping here also bypasses the special-column check below for this handler,
					// so it gets no batch data of either kind.
					continue;
				}
			}
			if (handler instanceof SpecialColumnHandler)
				specialColumnVals.add((SpecialColumnHandler)handler);
		}
		// Snapshot of the resolved stat values in handler order, passed as a whole to each
		// per-batch values query.
		this.statValsList = new ArrayList<>(columnStatVals.values());
		// Built once so the same column set is reused for every batch's special-column lookup.
		this.specialColumns = specialColumnVals.stream()
				.map(scv -> new SpecialColumn(scv.getSpecialColumnType()))
				.collect(Collectors.toSet());
	}
	
	
	@Override
	public final void generateWorkbook(OutputStream outputStream) {
		try (ExcelWorkbook workbook = new ExcelWorkbook(NonClosingOutputStream.to(outputStream),
				displayParams, soyRenderer, issueFactory, fieldLayoutManager, jiraBaseUrl) ) {
			
			try (ResultsSheet sheet = workbook.newFilterResultsSheet("Rich Filter Results",
					columnHandlers, ctx) ) {
				try {
					long start = System.nanoTime();
					// Each issue is written to the sheet as soon as its batch has been loaded, so
					// only one batch of issues is held at a time.
					ExportIssueCount count = collectIssues(sheet::collectIssueRow);
					Duration duration = Duration.ofNanos(System.nanoTime() - start);
					log.debug("Exported {} issues to Excel in {} ms", count, duration.toMillis());
				} catch (SearchException ex) {
					// The method signature allows no checked exceptions, so search failures
					// surface as unchecked ones.
					throw new RuntimeException(ex);
				}
			}
		} catch (IOException ex) {
			throw new RuntimeException("Exception generating filter results work-sheet.", ex);
		}
	}
	
	
	/**
	 * Assembles headers, value formats, rendered rows and limit messages into an IssuesTableData.
	 * The reported filtered count is the total match count before the export limit is applied, not
	 * the number of rows returned.
	 */
	public IssuesGadgetExportResults toGadgetResults() throws SearchException {
		@Nullable Long unfilteredHitCount =
				resultsService.getUnfilteredHitCount(gadgetQuery, ctx.user);
		
		@NonNull String[] columnHeaders = columnHandlers.stream()
				.map(c -> c.getColumnName(ctx))
				.toArray(@NonNull String[]::new);
		// A null format is kept as null so that the array stays index-aligned with columnHeaders.
		@Nullable ValueFormatBean[] valueFormats = columnHandlers.stream()
				.map(e -> e.getColumnFormat())
				.map(f -> null == f ? f : f.toJson(ctx))
				.toArray(ValueFormatBean[]::new);
		
		@Nullable List<@Nullable String> messagesHtml = null;
		@NonNull IssuesTableCell[][] issueRows;
		final int filteredHitCount;
		// Only a known count of zero skips the search; a null unfiltered count still runs it.
		if (null != unfilteredHitCount && unfilteredHitCount.longValue() == 0) {
			issueRows = new @NonNull IssuesTableCell[0][];
			filteredHitCount = 0;
		} else {
			Pair<@NonNull IssuesTableCell[][], ExportIssueCount> data =
					Perf.getStr("Export issue data for PDF",
			() -> {
				Stream.Builder<@NonNull IssuesTableCell[]> builder = Stream.builder();
				ExportIssueCount count = collectIssues(issue -> {
					// Looked up per issue because the field layout can differ from issue to issue,
					// and the handlers render against it.
					FieldLayout fieldLayout = fieldLayoutManager.getFieldLayout(issue);
					IssuesTableCell[] issueFields = columnHandlers.stream()
							.map(h -> h.renderPdfCell(issue, fieldLayout, displayParams, ctx))
							.toArray(IssuesTableCell[]::new);
					builder.add(issueFields);
				});
				Perf.tagFormat("Exported data for {} issues", count);
				
				IssuesTableCell[][] rows = builder.build()
						.toArray(IssuesTableCell[][]::new);
				// Every issue passed to the consumer adds exactly one row, so the row count must
				// equal the exported count.
				assert rows.length == count.exportedCount : count+" !=? "+rows.length;
				return Pair.of(rows, count);
			});
			ExportIssueCount exportIssueCount = data.getRight();
			issueRows = data.getLeft();
			filteredHitCount = exportIssueCount.totalCount;
			// True when fewer rows were exported than matched. For example, with a limit of 1000
			// and 2500 matches there are 1000 rows, and the message reports 1000.
			if (exportIssueCount.isLimited()) {
				assert issueRows.length == exportLimit.maximumIssues.getAsInt() :
						(issueRows.length+" !=? "+exportLimit);
				String msgKey;
				// The message wording depends on whether the cap came from the user or from the
				// Jira-side limit.
				if (exportIssueCount.exportLimit.isLimitedByUser()) {
					msgKey = "com.ixderix.qrf.export.dashboard.gadget.results.limit.user.html";
				} else {
					msgKey = "com.ixderix.qrf.export.dashboard.gadget.results.limit.jira.html";
				}
				@NonNull String limited = Msg.text(msgKey, issueRows.length).get(ctx);
				// For a cumulative limit, a second sentence naming the initial limit is appended
				// to the same single message.
				if (exportIssueCount.exportLimit.isCumulativeLimit()) {
					Msg cumulative = Msg.text("com.ixderix.qrf.export.dashboard.gadget.results.limits.cumulative.html",
							exportIssueCount.exportLimit.getInitialLimit().getAsInt());
					messagesHtml = Collections.singletonList(limited+" "+cumulative.get(ctx));
				} else {
					messagesHtml = Collections.singletonList(limited);
				}
			}
		}
		
		IssuesTableData table = new IssuesTableData(columnHeaders, issueRows, valueFormats,
				messagesHtml);
		return new IssuesGadgetExportResults(gadgetQuery, filteredHitCount, unfilteredHitCount,
				table, this.currentQueue);
	}
	
	
	/**
	 * The order within each batch matters: values and special-column data are loaded into the
	 * handlers before the consumer renders any issue of that batch. Consumer exceptions of type E
	 * pass straight through.
	 */
	private <E extends Exception> ExportIssueCount collectIssues(
			ThrowingConsumer<Issue, E> consumer) throws SearchException, E {
		// Always null here, so the search loads all fields.
		@Nullable Set<String> fieldsToLoad = null;
		
		int exportedCount = 0;
		BatchIterator result = batchIssues(BATCH_SIZE, fieldsToLoad);
		while (result.hasNext()) {
			List<Issue> batch = result.next();
			collectIssueValues(batch);
			collectIssueSpecialCols(batch);
			
			for (Issue issue : batch) {
				consumer.accept(issue);
				exportedCount++;
			}
		}
		// The total is read after iteration because MultiBatchIterator updates it if the match
		// count changes between pages.
		return new ExportIssueCount(exportedCount, result.getTotalCount(), this.exportLimit);
	}
	
	
	/** Counts of issues exported and total. */
	private static final class ExportIssueCount
	extends ReflectionToString {
		/** Number exported. */
		public final int exportedCount;
		/** Total count of issues (before export limit is applied). */
		public final int totalCount;
		/** Export limit applied. */
		@NonNullByDefault({})
		public final ExportLimitsService.@NonNull ExportLimit exportLimit;
		
		protected ExportIssueCount(int exportedCount, int totalCount,
				@NonNullByDefault({}) ExportLimitsService.@NonNull ExportLimit exportLimit) {
			this.exportedCount = exportedCount;
			this.totalCount = totalCount;
			this.exportLimit = exportLimit;
		}
		
		/**
		 * Also true for a zero limit with matches, e.g. 0 exported of 5 total.
		 */
		public boolean isLimited() {
			return exportedCount < totalCount;
		}
	}
	
	
	/** Abstraction for iterating over batches of rows for export. */
	private interface BatchIterator {
		/**
		 * May run a search, as MultiBatchIterator does, which is why it declares SearchException.
		 */
		public boolean hasNext() throws SearchException;
		public List<Issue> next() throws SearchException;
		/** Returns count of all issues (before any limits applied). */
		public int getTotalCount();
	}
	
	
	/** Represents no issues. */
	private static final class EmptyBatchIterator
	extends ReflectionToString
	implements BatchIterator {
		/**
		 * Used when the first search reports zero matches; its total is 0, so the result is never
		 * marked as limited.
		 */
		public static final EmptyBatchIterator SINGLETON = new EmptyBatchIterator();
		
		private EmptyBatchIterator() {}

		@Override
		public boolean hasNext() {
			return false;
		}

		@Override
		public List<Issue> next() {
			throw new NoSuchElementException();
		}

		@Override
		public int getTotalCount() {
			return 0;
		}
	}
	
	/** Represents zero-row limit. */
	private final class NoBatchIterator
	extends ReflectionToString
	implements BatchIterator {
		private final int totalCount;
		
		/**
		 * Keeps the first search's total, so a zero limit still reports how many issues matched.
		 */
		public NoBatchIterator(QueryResults<Issue> result) {
			this.totalCount = result.getTotalCount();
			assert result.isEmpty() : result;
		}

		@Override
		public boolean hasNext() {
			return false;
		}

		@Override
		public List<Issue> next() {
			throw new NoSuchElementException();
		}

		@Override
		public int getTotalCount() {
			return this.totalCount;
		}
	}
	
	/** Represents single-batch. */
	private static final class SingleBatchIterator
	extends ReflectionToString
	implements BatchIterator {
		private final QueryResults<Issue> result;
		private boolean iterated;
		
		/**
		 * Wraps the first search when it already returned every match, so no further queries are
		 * made.
		 */
		public SingleBatchIterator(QueryResults<Issue> result) { this.result = result; }

		@Override
		public boolean hasNext() {
			return !iterated;
		}

		@Override
		public List<Issue> next() {
			// The batch is returned at most once; a second call is rejected.
			if (iterated)
				throw new NoSuchElementException();
			iterated = true;
			return result.streamResults()
					.collect(Collectors.toList());
		}

		@Override
		public int getTotalCount() {
			return this.result.getTotalCount();
		}
	}
	
	/** Function to load a batch of issue search results. */
	@FunctionalInterface
	private interface LoadBatchFunc {
		QueryResults<Issue> load(int start, int limit) throws SearchException;
	}
	
	/** Represents iteration over multiple batches. */
	private static final class MultiBatchIterator
	extends ReflectionToString
	implements BatchIterator {
		/**
		 * Loads one page starting at the given offset, using the same query and user as the first
		 * search.
		 */
		private final LoadBatchFunc loadBatch;
		private final OptionalInt maximumRows;
		private final int batchSize;
		
		// iteration state
		private @Nullable QueryResults<Issue> result;
		/**
		 * Rows returned by all searches so far; iteratedCount counts rows handed out, and the two
		 * are equal whenever result is null.
		 */
		private int queriedCount;
		private int iteratedCount;
		
		/** Total count of issues in filter results. */
		private int expectedCount;
		
		public MultiBatchIterator(QueryResults<Issue> firstResult, OptionalInt maximumRows,
				LoadBatchFunc loadBatch) {
			this.result = firstResult;
			this.maximumRows = maximumRows;
			this.loadBatch = loadBatch;
			// Later pages reuse the first page's size, which batchIssues has already capped by the
			// export limit.
			this.batchSize = queriedCount = firstResult.getResultsCount();
			this.iteratedCount = 0;
			this.expectedCount = firstResult.getTotalCount();
			
			assert batchSize > 0 : this;
			assert maximumRows.orElse(Integer.MAX_VALUE) > 0 : this;
		}
		
		/**
		 * Returns true without searching while a loaded page is pending. Otherwise it stops once
		 * every match or the maximum has been handed out, else it loads the next page. Example:
		 * limit 1000 and batch 400 loads pages of 400 at 0, 400 at 400 and 200 at 800 (min of
		 * 1000−800 and 400), then stops at 1000.
		 */
		@Override
		public boolean hasNext() throws SearchException {
			if (null != result) {
				assert iteratedCount < queriedCount : this;
				return true;
			}
			
			assert iteratedCount == queriedCount : this;
			if (!(iteratedCount < expectedCount) ||
					maximumRows.isPresent() && !(iteratedCount < maximumRows.getAsInt()) ) {
				return false;
			}
			
			final int nextLoadLimit;
			if (maximumRows.isPresent()) {
				// Shrinks the final page so the query never fetches past the maximum.
				nextLoadLimit = Math.min(maximumRows.getAsInt()-queriedCount, this.batchSize);
			} else {
				nextLoadLimit = batchSize;
			}
			assert nextLoadLimit > 0 : nextLoadLimit+" @ "+this;
			assert queriedCount+nextLoadLimit <= maximumRows.orElse(Integer.MAX_VALUE) :
					nextLoadLimit+" @ "+this;
			QueryResults<Issue> nextResult = loadBatch.load(queriedCount, nextLoadLimit);
			int resultsCount = nextResult.getResultsCount();
			int totalCount = nextResult.getTotalCount();
			// The match count can change between searches. The new total is adopted so the stop
			// test and the reported total follow it.
			if (totalCount != this.expectedCount) {
				log.warn("Expected total count changed during batch iteration ({} -> {})",
						this.expectedCount, totalCount);
				this.expectedCount = totalCount;
			}
			assert resultsCount > 0 : this;
			result = nextResult;
			queriedCount += resultsCount;
			assert maximumRows.orElse(Integer.MAX_VALUE) >= queriedCount : this;
			return true;
		}
		
		/**
		 * Consumes the pending page, loading one through hasNext if needed, and clears it so the
		 * next hasNext triggers a new search.
		 */
		@Override
		public List<Issue> next() throws SearchException {
			if (null != this.result || this.hasNext()) {
				assert null != this.result : this;
				@NonNull List<Issue> issues = result.streamResults()
						.collect(Collectors.toList());
				result = null;
				iteratedCount += issues.size();
				return issues;
			} else {
				throw new NoSuchElementException();
			}
		}
		
		@Override
		public int getTotalCount() {
			return this.expectedCount;
		}
	}
	
	/**
	 * Runs the first search and picks an iterator based on its total. Zero matches takes priority
	 * and gives EmptyBatchIterator; a zero limit gives NoBatchIterator. A total that fits the
	 * first page gives SingleBatchIterator, and anything else gives MultiBatchIterator. Example:
	 * limit 250 with 300 matches fetches 250 first, exceeds that limit, and so goes multi. There
	 * the maximum of 250 ends iteration after the first page.
	 */
	private BatchIterator batchIssues(int batchSize, @Nullable Set<String> fieldsToLoad)
			throws SearchException {
		final int firstLoadLimit;
		if (this.exportLimit.isPresent()) {
			//caps batch-size so limit can be enforced
			firstLoadLimit = Math.min(this.exportLimit.getAsInt(), batchSize);
		} else {
			firstLoadLimit = batchSize;
		}
		
		QueryResults<Issue> result = searchHelper.searchIssuesAllFields(this.gadgetQuery, 0,
				firstLoadLimit, this.ctx.user);
		int totalIssueCount = result.getTotalCount();
		if (totalIssueCount == 0) {
			return EmptyBatchIterator.SINGLETON;
		}
		if (firstLoadLimit == 0) {
			// limited to zero-issues - don't try to retrieve
			return new NoBatchIterator(result);
		}
		if (totalIssueCount <= firstLoadLimit) {
			// only has single batch
			assert result.getResultsCount() == result.getTotalCount() : result;
			return new SingleBatchIterator(result);
		}
		return new MultiBatchIterator(result, this.exportLimit.optMaximumIssues(),
				(start,max) -> searchHelper.searchIssuesAllFields(
						this.gadgetQuery, start, max, this.ctx.user));
	}
	/**
	 * Queries values for all issue ids of the batch at once. Each handler then receives the map
	 * for its own stat value, or an empty map when the query returned none for it, replacing the
	 * previous batch's values.
	 */
	private void collectIssueValues(List<Issue> batch) throws SearchException {
		if (statValsList.isEmpty())
			return;
		
		Set<Long> issueIds = batch.stream()
				.map(i -> i.getId())
				.collect(Collectors.toSet());
		Map<StatisticValue,Map<Long,Number>> map = resultsService.getIssueValuesMap(gadgetQuery,
				issueIds, statValsList, this.ctx.user);
		columnStatVals.forEach((valuesHandler, issueValue) ->
			valuesHandler.setIssueValues(Utils.defaultIfNull(map.get(issueValue),
					Collections.emptyMap())));
	}

	/**
	 * One lookup covers every selected special column for the batch, and the same result map is
	 * handed to every special-column handler.
	 */
	private void collectIssueSpecialCols(List<Issue> batch) {
		if (specialColumnVals.isEmpty())
			return;
		
		Map<Issue, SpecialColumnsResult> specialColumnsResultMap =
				resultsService.getIssueSpecialColumnMap(this.specialColumns, batch, this.ctx.user);
		specialColumnVals.forEach(specialColumnHandler ->
				specialColumnHandler.setData(specialColumnsResultMap));
	}

}
