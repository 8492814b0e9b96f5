/*
 * Builds the worklog entry iterators used by tally collection. It first resolves the Lucene field
 * that holds worklog ids from the worklog statistics info. It then pairs a worklog-id iterator on
 * that field with one attribute iterator per requested Lucene field. The filtered variant wraps
 * the unfiltered one, and the empty variant only checks that statistics exist. Every builder fails
 * with SearchException when statistics info is absent or its lookup throws RichPluginException.
 */
package com.ixderix.rf.collect.tally.worklog;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.ixderix.rf.collect.lucene.TermReadersFactory;
import com.ixderix.rf.exceptions.plugin.RichPluginException;
import com.ixderix.rf.plugin.rfttd.WorklogIssueStatsInfo;
import com.ixderix.rf.plugin.rfttd.attr.WorklogAttrHelper;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
@Profile("jira")
@NonNullByDefault({ DefaultLocation.FIELD, DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE })
public final class WorklogIteratorsFactory {

	private final WorklogAttrHelper worklogsHelper;
	private final TermReadersFactory termReaders;
	private final WorklogIdParser worklogIdParser;

	@Autowired
	public WorklogIteratorsFactory(
			final WorklogAttrHelper worklogsHelper,
			final TermReadersFactory termReaders)
	{
		this.worklogsHelper = worklogsHelper;
		this.termReaders = termReaders;
		// One uncached id parser is created here and shared by every worklog-id iterator this
		// component builds, whereas each attribute iterator gets its own new entry index parser.
		this.worklogIdParser = new WorklogIdParserUncached();
	}

	public final UnfilteredWorklogEntryIterator unfilteredEntryIterator(final Set<@NonNull String> luceneFields)
			throws SearchException
	{
		final String worklogIdLuceneField;
		try {
			// An empty statistics result and a RichPluginException both surface as
			// SearchException, so callers handle one exception type.
			worklogIdLuceneField = worklogsHelper.getWorklogIssueStatsInfo()
												 .map(WorklogIssueStatsInfo::getWorklogIdIssueIndexLuceneField)
												 .orElseThrow(() -> new SearchException(
														 "Worklog statistics are not available"));
		} catch (final RichPluginException e) {
			throw new SearchException(e);
		}
		final WorklogIdIterator worklogIdIterator = worklogIdIterator(worklogIdLuceneField);
		// One attribute iterator is built per requested field, in the set's iteration order; an
		// empty set yields an iterator with no attribute iterators.
		final List<@NonNull WorklogAttrIterator> attrIterators = luceneFields.stream()
																			 .map(this::attrIterator)
																			 .collect(Collectors.toList());
		return new UnfilteredWorklogEntryIterator(worklogIdIterator, attrIterators);
	}

	public final FilteredWorklogEntryIterator filteredEntryIterator(
			final Set<@NonNull String> luceneFields,
			final WorklogEntriesFilter.FilteredWorklogEntries worklogEntriesFilter)
			throws SearchException
	{
		// Filtering is layered on a freshly built unfiltered iterator, so it fails in the same way
		// when statistics are missing.
		return new FilteredWorklogEntryIterator(unfilteredEntryIterator(luceneFields), worklogEntriesFilter);
	}

	public final NoWorklogEntriesIterator noEntriesIterator(final Set<@NonNull String> luceneFields)
			throws SearchException
	{
		try {
			// The statistics value is discarded; the call only enforces the same availability
			// check as the other builders.
			worklogsHelper.getWorklogIssueStatsInfo()
						  .orElseThrow(() -> new SearchException("Worklog statistics are not available"));
		} catch (final RichPluginException e) {
			throw new SearchException(e);
		}
		return new NoWorklogEntriesIterator(luceneFields);
	}

	private final WorklogAttrIterator attrIterator(final String issueIndexLuceneField) {
		return new WorklogAttrIterator(issueIndexLuceneField, new WorklogEntryIndexParserUncached(), termReaders);
	}

	private WorklogIdIterator worklogIdIterator(final String worklogIdLuceneField) {
		return new WorklogIdIterator(worklogIdLuceneField, worklogIdParser, termReaders);
	}

}
