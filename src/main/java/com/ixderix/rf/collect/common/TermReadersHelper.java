/*
 * Jira component that builds RelevantTermsReaderSrc objects. Each one captures its field arguments
 * now and defers creating the reader until get receives a TermReadersFactory, so one source can
 * serve different factories. The StatisticsMapper overload first resolves a Lucene field name
 * through StatsMapperHelper and then reuses the string-based multiTerms.
 */
package com.ixderix.rf.collect.common;

import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.search.constants.SimpleFieldSearchConstants;
import com.atlassian.jira.issue.statistics.StatisticsMapper;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.ixderix.rf.collect.lucene.RelevantTermsReader;
import com.ixderix.rf.collect.lucene.RelevantTermsReaderSrc;
import com.ixderix.rf.collect.lucene.TermReadersFactory;
import com.ixderix.rf.helpers.StatsMapperHelper;
import com.ixderix.rf.util.Utils;

import org.eclipse.jdt.annotation.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Registered as a component only under the "jira" profile.
 */
@JiraComponent
@Profile("jira")
public final class TermReadersHelper {

	/**
	 * The only injected dependency. It is used solely to look up field names for statistics
	 * mappers.
	 */
	private final StatsMapperHelper statsMapperHelper;

	@Autowired
	public TermReadersHelper(final StatsMapperHelper statsMapperHelper) {
		this.statsMapperHelper = statsMapperHelper;
	}

	public RelevantTermsReaderSrc singleTerm(final String luceneField, @Nullable final Field irrelevantField) {
		// The anonymous source keeps only the captured arguments and calls the factory on every
		// get. The irrelevant field may be null.
		return new RelevantTermsReaderSrc() {
			@Override
			public RelevantTermsReader get(final TermReadersFactory factory) {
				return factory.singleTerm(luceneField, irrelevantField);
			}
		};
	}

	public RelevantTermsReaderSrc singleTerm(final SimpleFieldSearchConstants systemFieldSearchConstants) {
		// Same deferral, but the factory works from the system field's search constants instead of
		// a field name.
		return new RelevantTermsReaderSrc() {
			@Override
			public RelevantTermsReader get(final TermReadersFactory factory) {
				return factory.singleTerm(systemFieldSearchConstants);
			}
		};
	}

	public RelevantTermsReaderSrc multiTerms(final String luceneField, @Nullable final Field irrelevantField) {
		return new RelevantTermsReaderSrc() {
			@Override
			public RelevantTermsReader get(final TermReadersFactory factory) {
				return factory.multiTerms(luceneField, irrelevantField);
			}
		};
	}

	public RelevantTermsReaderSrc multiTerms(final StatisticsMapper<?> statsMapper, @Nullable final Field irrelevantField) {
		// The mapper is resolved here, when the source is built, not later on each get.
		return this.multiTerms(Utils.nn(this.statsMapperHelper.getForMapper(statsMapper)), irrelevantField);
	}

	public RelevantTermsReaderSrc dateOnlyTerm(final String luceneField) {
		// The date variants take only the field name, with no irrelevant field.
		return new RelevantTermsReaderSrc() {
			@Override
			public RelevantTermsReader get(final TermReadersFactory factory) {
				return factory.dateOnlyTerm(luceneField);
			}
		};
	}

	public RelevantTermsReaderSrc dateTimeTerm(final String luceneField) {
		// Same as dateOnlyTerm, but asks the factory for a date-time reader.
		return new RelevantTermsReaderSrc() {
			@Override
			public RelevantTermsReader get(final TermReadersFactory factory) {
				return factory.dateTimeTerm(luceneField);
			}
		};
	}
}
