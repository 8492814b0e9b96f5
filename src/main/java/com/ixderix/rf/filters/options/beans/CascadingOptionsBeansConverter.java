/*
 * Builds the option multimap for a cascading-select custom field, which the
 * OptionsFieldBeansConverter base works from through the two overrides. Each Lucene term is parsed
 * by the statistics mapper into a parent/child pair, and both options are indexed. Selected keys
 * are then resolved through the inherited keyValueFunc and indexed together with their parent, so
 * selections with no matching documents still appear. Labels come from a per-instance cached
 * function that joins parent and child text.
 */
package com.ixderix.rf.filters.options.beans;

import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.statistics.CascadingOption;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.statistics.StatisticsMapper;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.ixderix.rf.plugin.WatchdogService;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.cmp.OptionComparators;
import com.ixderix.rf.util.i18n.Msg;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.jdt.annotation.Nullable;

public final class CascadingOptionsBeansConverter extends OptionsFieldBeansConverter
{
	/**
	 * Turns an index term back into a CascadingOption; it may return null or throw, and both cases
	 * make the term be skipped.
	 */
	private final StatisticsMapper<? extends @Nullable CascadingOption> statsMapper;

	/**
	 * Private, so instances come only from withNullValueTerm.
	 */
	private CascadingOptionsBeansConverter(final String customFieldId, final @Nullable Msg emptyValueLabel,
			final OptionsManager optionsManager, final StatisticsMapper<CascadingOption> statsMapper)
	{
		super(customFieldId, emptyValueLabel, optionTextFunc(), OptionsFieldBeansConverter::collectOptionKeys,
				OptionComparators.NON_NULL_LOGICAL_PARENTS, optionsManager);

		this.statsMapper = statsMapper;
	}

	/**
	 * Each call creates a fresh cache, so labels are memoised per converter, keyed by option id.
	 * For example, a child "France" under the parent "Europe" gives "Europe - France", while a
	 * top-level option gives only its stripped value.
	 */
	private static Function<Option, String> optionTextFunc()
	{
		final Function<String, String> stripFunc = stripHtmlFunc();

		//label cache: the following lambda may be called multiple times for each option
		final Map<Long, String> optionIdToLabelCache = new HashMap<>();

		return option -> optionIdToLabelCache.computeIfAbsent(Utils.nn(option.getOptionId()), optionId -> {
			final @Nullable Option parent = option.getParentOption();

			if (null == parent)
				return stripFunc.apply(Utils.nn(option.getValue()));

			final String sb1 = stripFunc.apply(Utils.nn(parent.getValue()));
			final String sb2 = stripFunc.apply(Utils.nn(option.getValue()));
			return sb1 + " - " + sb2;
		});
	}

	public static CascadingOptionsBeansConverter withNullValueTerm(final CustomField field,
			final Msg emptyValueLabel, final OptionsManager optionsManager,
			final StatisticsMapper<CascadingOption> statsMapper)
	{
		return new CascadingOptionsBeansConverter(Utils.nn(field.getId()), emptyValueLabel, optionsManager, statsMapper);
	}

	@Override
	protected SetMultimap<String, Option> getMultimap(final Set<@Nullable String> luceneTerms,
			final Set<@Nullable String> selectedKeys)
	{
		// A set multimap collapses duplicate key/option pairs, so a parent reached through many
		// child terms is stored once.
		final SetMultimap<String, Option> multimap = Utils.nn(HashMultimap.create());

		final Iterator<String> termIt = luceneTerms.iterator();
		while (termIt.hasNext())
		{
			// Runs the watchdog's timeout check on every term, so long term sets stay under its
			// control.
			WatchdogService.checkTaskTimeout();

			final String term = termIt.next();
			if (null == term)
				continue; //empty value handled elsewhere

			final @Nullable CascadingOption cascadingOption;
			try
			{
				cascadingOption = statsMapper.getValueFromLuceneField(term);
			}
			catch (final RuntimeException e)
			{
				continue; //unparseable term: skip it
			}

			if (null == cascadingOption)
				continue;

			// Both halves are indexed, so a term naming only a child still makes its parent
			// available as an option.
			final @Nullable Option parent = cascadingOption.getParent();
			final @Nullable Option child = cascadingOption.getChild();
			if (null != parent)
				indexOption(multimap, parent);

			if (null != child)
				indexOption(multimap, child);
		}

		//"orphaned" selected keys are handled here (those without matching Lucene documents)
		final Iterator<String> keyIt = selectedKeys.iterator();
		// Keys already covered by the first pass are indexed again, but the set semantics keep
		// that harmless.
		while (keyIt.hasNext())
		{
			WatchdogService.checkTaskTimeout();

			final String key = keyIt.next();
			if (null == key)
				continue; //empty value handled elsewhere

			final @Nullable Option option = keyValueFunc.apply(key);
			if (null == option)
				continue;

			indexOption(multimap, option);

			// The parent is added so that a selected child never appears without its parent.
			final @Nullable Option parent = option.getParentOption();
			if (null != parent)
				indexOption(multimap, parent);
		}

		return Utils.nn(multimap);
	}

	/**
	 * Uses the same multimap type as getMultimap, presized with the caller's expected key and
	 * value counts.
	 */
	@Override
	protected SetMultimap<String, Option> makeMultimap(final int expectedKeys, final int expectedValuesPerKey)
	{
		return Utils.nn(HashMultimap.create(expectedKeys, expectedValuesPerKey));
	}
}
