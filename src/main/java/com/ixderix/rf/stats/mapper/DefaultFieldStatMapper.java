/*
 * Implements FieldStatMapper by holding the parts it was built with and returning them unchanged,
 * except that the terms mapper is obtained from a supplier on each call and the JQL clause is
 * built by passing the stored clause name and the option to the clause mapper. Each constructor
 * ends in the nine-argument one. Overloads without an axis name reuse the mapper name as the axis
 * name, and overloads without a color provider use the NullColorProvider instance.
 */
package com.ixderix.rf.stats.mapper;

import com.atlassian.query.clause.Clause;
import com.ixderix.rf.collect.lucene.RelevantTermsReaderSrc;
import com.ixderix.rf.stats.mapper.clause.StatOptionClauseMapper;
import com.ixderix.rf.stats.mapper.color.NullColorProvider;
import com.ixderix.rf.stats.mapper.color.OptionColorProvider;
import com.ixderix.rf.stats.mapper.format.OptionFormatter;
import com.ixderix.rf.stats.terms.StatTermsMapper;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Optional;
import java.util.function.Supplier;

import org.eclipse.jdt.annotation.Nullable;

public final class DefaultFieldStatMapper<T> implements FieldStatMapper<T> {
	private final StatMapperKey			statMapperKey;
	private final Msg							statMapperName, statAxisName;
	private final RelevantTermsReaderSrc	termsReader;
	/**
	 * Held as a supplier so no terms mapper is obtained at construction; getTermsMapper invokes it
	 * on every call, so whether the same mapper is returned each time is up to the supplier.
	 */
	private final Supplier<StatTermsMapper<T>>	termsMapper;
	private final OptionFormatter<T>			optionsFormatter;
	private final OptionColorProvider<T>		colorProvider;
	private final String							jqlClauseName;
	/**
	 * The lower-bounded wildcard lets a clause mapper written for a supertype of T serve mappers
	 * of several option types.
	 */
	private final StatOptionClauseMapper<? super T>		clauseMapper;

	/**
	 * Stores every argument exactly as given, with no null checks, so callers must supply every
	 * part.
	 */
	public DefaultFieldStatMapper(
			final StatMapperKey		statMapperKey,
			final Msg				statMapperName,
			final Msg				statAxisName,
			final RelevantTermsReaderSrc	termsReader,
			final Supplier<StatTermsMapper<T>>	termsMapper,
			final OptionFormatter<T>		optionsFormatter,
			final OptionColorProvider<T>	colorProvider,
			final String							jqlClauseName,
			final StatOptionClauseMapper<? super T>		clauseMapper) {
		this.statMapperKey	= statMapperKey;
		this.statMapperName	= statMapperName;
		this.statAxisName	= statAxisName;
		this.termsReader	= termsReader;
		this.termsMapper	= termsMapper;
		this.optionsFormatter= optionsFormatter;
		this.colorProvider	= colorProvider;
		this.jqlClauseName	= jqlClauseName;
		this.clauseMapper	= clauseMapper;
	}

	public DefaultFieldStatMapper(
			final StatMapperKey		statMapperKey,
			final Msg				statMapperName,
			final Msg				statAxisName,
			final RelevantTermsReaderSrc	termsReader,
			final Supplier<StatTermsMapper<T>>	termsMapper,
			final OptionFormatter<T>		optionsFormatter,
			final String							jqlClauseName,
			final StatOptionClauseMapper<? super T>		clauseMapper) {
		// A caller that gives no color provider gets the shared NullColorProvider instance rather
		// than a null field.
		this(statMapperKey, statMapperName, statAxisName, termsReader, termsMapper, optionsFormatter,
				NullColorProvider.getInstance(), jqlClauseName, clauseMapper);
	}

	public DefaultFieldStatMapper(
			final StatMapperKey		statMapperKey,
			final Msg				statMapperName,
			final RelevantTermsReaderSrc	termsReader,
			final Supplier<StatTermsMapper<T>>	termsMapper,
			final OptionFormatter<T>		optionsFormatter,
			final String							jqlClauseName,
			final StatOptionClauseMapper<? super T>		clauseMapper) {
		// The mapper name is passed twice, so getAxisName returns the same Msg as
		// getStatMapperName; the color provider then defaults through the eight-argument overload.
		this(statMapperKey, statMapperName, statMapperName,
				termsReader, termsMapper, optionsFormatter,
				jqlClauseName, clauseMapper);
	}

	public DefaultFieldStatMapper(
			final StatMapperKey		statMapperKey,
			final Msg				statMapperName,
			final RelevantTermsReaderSrc	termsReader,
			final Supplier<StatTermsMapper<T>>	termsMapper,
			final OptionFormatter<T>		optionsFormatter,
			final OptionColorProvider<T>	colorProvider,
			final String							jqlClauseName,
			final StatOptionClauseMapper<? super T>		clauseMapper) {
		// As above, the mapper name doubles as the axis name, but the given color provider is
		// kept.
		this(statMapperKey, statMapperName, statMapperName,
				termsReader, termsMapper, optionsFormatter, colorProvider,
				jqlClauseName, clauseMapper);
	}

	@Override public final StatMapperKey getStatMapperKey() { return statMapperKey; }
	@Override public Msg getStatMapperName() { return statMapperName; }
	@Override public Msg getAxisName() { return statAxisName; }
	@Override public RelevantTermsReaderSrc getTermsReader() { return termsReader; }
	/**
	 * Calls the supplier each time rather than caching its result here.
	 */
	@Override public StatTermsMapper<T> getTermsMapper() { return termsMapper.get(); }
	@Override public OptionFormatter<T> getOptionsFormatter() { return optionsFormatter; }
	@Override public OptionColorProvider<T> getOptionColorProvider() { return colorProvider; }

	/**
	 * The option, which may be null, is handed on untouched, so how a null option is rendered as a
	 * clause, or whether one is produced at all, is decided by the clause mapper.
	 */
	@Override public Optional<Clause> getJqlClause(final @Nullable T option) {
		return clauseMapper.getClause(jqlClauseName, option);
	}

}
