/*
 * Describes one statistics axis over a field: its key, display names, where its terms are read
 * from and how they map to typed options, and how those options are formatted, colored and turned
 * into JQL clauses.
 */
package com.ixderix.rf.stats.mapper;

import com.atlassian.query.clause.Clause;
import com.ixderix.rf.collect.lucene.RelevantTermsReaderSrc;
import com.ixderix.rf.stats.mapper.color.OptionColorProvider;
import com.ixderix.rf.stats.mapper.format.OptionFormatter;
import com.ixderix.rf.stats.terms.StatTermsMapper;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Optional;

import org.eclipse.jdt.annotation.Nullable;

public interface FieldStatMapper<T> {
	StatMapperKey	getStatMapperKey();

	Msg		getStatMapperName();

	Msg		getAxisName();

	RelevantTermsReaderSrc				getTermsReader();

	StatTermsMapper<T>					getTermsMapper();

	OptionFormatter<T>	getOptionsFormatter();

	/**
	 * Optionally provide color-coding to apply to the members.
	 */
	OptionColorProvider<T>	getOptionColorProvider();

	/**
	 * The option may be null, and the Optional result lets an implementation report that no clause
	 * exists for it.
	 */
	Optional<com.atlassian.query.clause.Clause>	getJqlClause(final @Nullable T option);
}
