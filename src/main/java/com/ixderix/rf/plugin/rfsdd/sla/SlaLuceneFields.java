package com.ixderix.rf.plugin.rfsdd.sla;

import com.atlassian.jira.issue.fields.CustomField;
import com.ixderix.rf.util.ReflectionToString;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/**
 * Candidates for Jira SLA-specific Lucene fields, computed from
 * a map of Lucene field name parts.
 */
public class SlaLuceneFields extends ReflectionToString {

	/** Key of the common Lucene field name prefix of SLA fields. */
	private static final String SLA_PREFIX_KEY = "sla:prefix";

	/** Key of the Lucene field name suffix for the "met" state. */
	private static final String DONE_MET_KEY = "sla:done:met";
	/** Key of the Lucene field name suffix for the elapsed time. */
	private static final String DONE_ELAPSED_KEY = "sla:done:elapsed";
	/** Key of the Lucene field name suffix for the stop time statistics. */
	private static final String STOP_TIME_STATS_KEY = "sla:done:stop-time:stats";

	/**
	 * Returns a function that maps a given {@link CustomField}
	 * to the respective field name in the attainment of that SLA candidate.
	 * @see #SlaLuceneFields(java.util.Map)
	 */
	public final Optional<Function<CustomField, String>> doneMet;
	/**
	 * Returns a function that maps a given {@link CustomField}
	 * to the respective field name in the elapsed time spent for that SLA candidate.
	 * @see #SlaLuceneFields(java.util.Map)
	 */
	public final Optional<Function<CustomField, String>> doneElapsed;
	/**
	 * Returns a function that maps a given {@link CustomField}
	 * to the respective field name in the stop time statistics of that SLA candidate.
	 * @see #SlaLuceneFields(java.util.Map)
	 */
	public final Optional<Function<CustomField, String>> doneStopTimeStats;


	/**
	 * Maps a given {@link CustomField} to the respective field names in the index.
	 * Without a prefix entry, all field functions are empty.
	 *
	 * @param luceneFieldParts the Lucene field name parts by key
	 */
	public SlaLuceneFields(final Map<String, String> luceneFieldParts) {
		final String slaFieldPrefix = luceneFieldParts.get(SlaLuceneFields.SLA_PREFIX_KEY);
		if (null == slaFieldPrefix) {
			// Chained assignment gives all three fields the same empty Optional, so each final
			// field is assigned on every path.
			this.doneStopTimeStats = this.doneElapsed = this.doneMet = Optional.empty();
		} else {
			// Each function exists only when its own suffix key is present, so some may be empty
			// while others are set.
			this.doneMet = field(slaFieldPrefix, luceneFieldParts, SlaLuceneFields.DONE_MET_KEY);
			this.doneElapsed = field(slaFieldPrefix, luceneFieldParts, SlaLuceneFields.DONE_ELAPSED_KEY);
			this.doneStopTimeStats = field(slaFieldPrefix, luceneFieldParts, SlaLuceneFields.STOP_TIME_STATS_KEY);
		}
	}


	private static Optional<Function<CustomField, String>> field(
			final String lucenePrefix,
			final Map<String, String> luceneFieldParts, final String luceneFieldKey) {
		// Prefix and suffix are captured now, so later map changes do not alter the functions.
		// Example: prefix "sla_", field ID 10200, suffix "_met" give "sla_10200_met".
		return Optional.ofNullable(luceneFieldParts.get(luceneFieldKey))
				.map(luceneSuffix -> slaField ->  lucenePrefix + slaField.getIdAsLong() + luceneSuffix);
	}
}
