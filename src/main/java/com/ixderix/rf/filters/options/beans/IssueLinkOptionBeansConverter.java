/*
 * Turns numeric issue ids found as search terms, plus the keys of options the user has already
 * selected, into option beans for a dynamic filter. getOptionBeans first labels each browsable
 * issue from the terms, then adds selected keys that the terms did not cover, recording the old
 * keys of renamed issues in a multimap. It then builds an optional empty-value option and sorts
 * the beans by issue key or by label, always keeping the empty option in first place. Subclasses
 * can change how a term finds its issue and how an issue is labelled.
 */
package com.ixderix.rf.filters.options.beans;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.comparator.KeyComparator;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.ixderix.rf.config.filters.quick.DynamicFilterDef;
import com.ixderix.rf.helpers.PermissionsHelper;
import com.ixderix.rf.plugin.WatchdogService;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.beans.DynamicOptionBean;
import com.ixderix.rf.web.rest.beans.DynamicSequencedOptionBean;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class IssueLinkOptionBeansConverter implements OptionBeansConverter {
	protected final IssueManager issueManager;
	private final PermissionsHelper permissionsHelper;
	/**
	 * When null, no empty-value option is ever produced, even if the terms or selection ask for
	 * one.
	 */
	private final @Nullable Msg emptyValueLabel;
	/**
	 * The term that stands for "no value": it is skipped when collecting issue labels, and when it
	 * is null a null term marks the empty value instead.
	 */
	private final @Nullable String emptyValueTerm;
	/**
	 * Chooses key-sorted sequenced beans over label-sorted beans; the public constructor always
	 * passes true, so only subclasses can pick label order.
	 */
	private final boolean sortByKeys;
	private final @Nullable ApplicationUser user;

	public IssueLinkOptionBeansConverter(IssueManager issueManager, PermissionsHelper permissionsHelper,
			@Nullable Msg emptyValueLabel, @Nullable String emptyValueTerm, @Nullable ApplicationUser user) {
		this(issueManager, permissionsHelper, emptyValueLabel, emptyValueTerm, true, user);
	}
	protected IssueLinkOptionBeansConverter(IssueManager issueManager, PermissionsHelper permissionsHelper,
			@Nullable Msg emptyValueLabel, @Nullable String emptyValueTerm, boolean sortByKeys,
			@Nullable ApplicationUser user) {
		this.issueManager = issueManager;
		this.permissionsHelper = permissionsHelper;
		this.emptyValueLabel = emptyValueLabel;
		this.emptyValueTerm = emptyValueTerm;
		this.sortByKeys = sortByKeys;
		this.user = user;
	}
	@Override
	public final @NonNull DynamicOptionBean @Nullable [] getOptionBeans(DynamicFilterDef dynamicFilter,
			@Nullable Set<@Nullable String> luceneTerms, @Nullable Set<@Nullable String> selectedOptionKeys,
			RequestCtx ctx) {
		// Null is returned here only when both inputs are null; the builders may still return null
		// later when nothing resolves and there is no empty option.
		if ((null == luceneTerms) && (null == selectedOptionKeys)) {
			return null;
		}

		// Order matters: the terms fill the map first, then the selected keys are added into the
		// same map and skip any issue it already holds.
		final var labelsByCurrentKey = getLabelsForTerms(luceneTerms);
		final var extraKeys = addLabelsForSelectedKeys(labelsByCurrentKey, selectedOptionKeys);

		final var emptyOption = getEmptyOption(luceneTerms, selectedOptionKeys, ctx);
		final boolean reversedOrder = dynamicFilter.isReversedOrder();

		if (sortByKeys) {
			return makeKeySortedBeans(labelsByCurrentKey, extraKeys, emptyOption, reversedOrder);
		} else {
			return makeLabelSortedBeans(labelsByCurrentKey, extraKeys, emptyOption, reversedOrder);
		}
	}

	/**
	 * Skips null terms, the empty-value term, terms with no issue, issues the user may not browse
	 * and null labels; the map is keyed by the issue's current key, so two terms for one issue
	 * keep a single entry.
	 */
	private final Map<String, String> getLabelsForTerms(@Nullable Set<@Nullable String> luceneTerms) {
		final Map<String, String> labelsByCurrentKey = new HashMap<>();
		if (null == luceneTerms)
			return labelsByCurrentKey;

		for (var term : luceneTerms) {
			WatchdogService.checkTaskTimeout();
			if ((null == term) || term.equals(emptyValueTerm))
				continue;

			final var issue = getIssueForTerm(term);
			if ((null == issue) || (false == permissionsHelper.mayBrowseIssue(issue, user))) {
				continue;
			}

			final var label = getLabel(issue);
			if (null == label)
				continue;

			labelsByCurrentKey.put(Utils.nn(issue.getKey()), label);
		}
		return labelsByCurrentKey;
	}

	/**
	 * Returns null unless a selected key belongs to a renamed issue. Example: selected "OLD-5"
	 * resolves to an issue now keyed "NEW-5"; if "NEW-5" is not itself selected, extraKeys maps
	 * NEW-5 to OLD-5, so the final bean matches both keys.
	 */
	private final @Nullable SetMultimap<String, String> addLabelsForSelectedKeys(
			Map<String, String> labelsByCurrentKey, @Nullable Set<@Nullable String> selectedOptionKeys) {
		// Are there labels for selected options?
		if (null == selectedOptionKeys)
			return null;
		SetMultimap<String, String> extraKeys = null;

		for (var selectedKey : selectedOptionKeys) {
			WatchdogService.checkTaskTimeout();
			// Checking the raw key first saves a lookup when the terms already produced that issue
			// under the same key.
			if ((null == selectedKey) || labelsByCurrentKey.containsKey(selectedKey))
				continue;

			final var issue = issueManager.getIssueByKeyIgnoreCase(selectedKey);
			if (null == issue)
				continue;
			final var currentKey = Utils.nn(issue.getKey());

			// A second check on the resolved key catches an old key whose issue the terms already
			// labelled under its new key.
			if (labelsByCurrentKey.containsKey(currentKey))
				continue;
			if (false == permissionsHelper.mayBrowseIssue(issue, user))
				continue;

			final var label = getLabel(issue);
			if (null == label)
				continue;

			labelsByCurrentKey.put(currentKey, label);

			// Remember the old key of an issue whose key has changed
			if ((false == currentKey.equals(selectedKey)) && (false == selectedOptionKeys.contains(currentKey))) {
				if (null == extraKeys) {
					extraKeys = HashMultimap.create();
				}
				extraKeys.put(currentKey, selectedKey);
			}
		}
		return extraKeys;
	}

	/**
	 * A null entry in the selected keys marks the empty value as selected; otherwise the terms are
	 * checked for the empty-value term, or for a null term when no such term is set.
	 */
	private final @Nullable DynamicSequencedOptionBean<String> getEmptyOption(
			@Nullable Set<@Nullable String> luceneTerms, @Nullable Set<@Nullable String> selectedKeys,
			RequestCtx ctx) {
		final var noneLabel = emptyValueLabel;
		if (null == noneLabel)
			return null;

		final boolean hasEmptyValue;
		if ((null != selectedKeys) && selectedKeys.contains(null)) {
			hasEmptyValue = true;
		} else if (null != luceneTerms) {
			final var emptyTerm = emptyValueTerm;
			if (null != emptyTerm) {
				hasEmptyValue = luceneTerms.contains(emptyTerm);
			} else {
				hasEmptyValue = luceneTerms.contains(null); // NOSONAR this is intentional
			}
		} else {
			hasEmptyValue = false;
		}

		if (hasEmptyValue) {
			return DynamicSequencedOptionBean.emptyBean(noneLabel.get(ctx));
		} else {
			return null;
		}
	}

	/**
	 * Terms are parsed as numeric issue ids; a term that does not parse is caught and yields null,
	 * so the caller skips it.
	 */
	protected @Nullable Issue getIssueForTerm(String term) {
		try {
			return issueManager.getIssueObject(Long.parseLong(term));
		} catch (RuntimeException e) { // NumberFormatException
			return null;
		}
	}

	/**
	 * Returns null when no issue got a label and there is no empty option. Otherwise the array
	 * holds one bean per label plus the empty option in slot 0; for 3 labels and an empty option
	 * that is 4 beans, and only slots 1 to 3 are sorted.
	 */
	private static final @NonNull DynamicOptionBean @Nullable [] makeLabelSortedBeans(
			Map<String, String> labelsByCurrentKey, @Nullable SetMultimap<String, String> extraKeys,
			@Nullable DynamicOptionBean emptyOption, boolean reversedOrder) {
		if (labelsByCurrentKey.isEmpty()) {
			if (null != emptyOption) {
				return new @NonNull DynamicOptionBean[] { emptyOption };
			} else {
				return null;
			}
		}

		final int beansCount = labelsByCurrentKey.size() + (null != emptyOption ? 1 : 0);

		final @NonNull DynamicOptionBean[] beans = new @NonNull DynamicOptionBean[beansCount];

		int index = 0;
		if (null != emptyOption) {
			beans[index++] = emptyOption;
		}

		// For a renamed issue the bean carries the current key first and then its old keys, kept
		// in insertion order by LinkedHashSet, so selecting the option matches any of them.
		if (null != extraKeys) {
			for (var entry : labelsByCurrentKey.entrySet()) {
				final var currentKey = entry.getKey();
				final var label = entry.getValue();

				final Set<String> oldIssueKeys = extraKeys.get(currentKey);
				if (oldIssueKeys.isEmpty()) {
					beans[index++] = new DynamicOptionBean(label, currentKey);
				} else {
					final Set<String> allIssueKeys = new LinkedHashSet<>();
					allIssueKeys.add(currentKey);
					allIssueKeys.addAll(oldIssueKeys);
					beans[index++] = new DynamicOptionBean(label, allIssueKeys);
				}
			}
		} else {
			for (var entry : labelsByCurrentKey.entrySet()) {
				beans[index++] = new DynamicOptionBean(entry.getValue(), entry.getKey());
			}
		}

		final var comparator = DynamicOptionBean.labelComparator(reversedOrder);
		if (null != emptyOption) {
			Arrays.sort(beans, 1, beans.length, comparator); // keep empty option first
		} else {
			Arrays.sort(beans, comparator);
		}

		return beans;
	}

	/**
	 * Same layout as the label-sorted builder, but each bean is sequenced by its current key, and
	 * the comparator built from Jira's issue-key comparator orders the beans by that key.
	 */
	private static final @NonNull DynamicOptionBean @Nullable [] makeKeySortedBeans(
			Map<String, String> labelsByCurrentKey, @Nullable SetMultimap<String, String> extraKeys,
			@Nullable DynamicSequencedOptionBean<String> emptyOption, boolean reversedOrder) {
		if (labelsByCurrentKey.isEmpty()) {
			if (null != emptyOption) {
				return new @NonNull DynamicOptionBean[] { emptyOption };
			} else {
				return null;
			}
		}

		final int beansCount = labelsByCurrentKey.size() + (null != emptyOption ? 1 : 0);

		final @NonNull DynamicSequencedOptionBean<String>[] beans = new @NonNull DynamicSequencedOptionBean[beansCount];

		int index = 0;
		if (null != emptyOption) {
			beans[index++] = emptyOption;
		}

		if (null != extraKeys) {
			for (var entry : labelsByCurrentKey.entrySet()) {
				final var currentKey = Utils.nn(entry.getKey());
				final var label = Utils.nn(entry.getValue());

				final Set<String> oldIssueKeys = extraKeys.get(currentKey);
				if (oldIssueKeys.isEmpty()) {
					beans[index++] = DynamicSequencedOptionBean.singleKey(label, currentKey, currentKey);
				} else {
					final Set<String> allIssueKeys = new LinkedHashSet<>();
					allIssueKeys.add(currentKey);
					allIssueKeys.addAll(oldIssueKeys);
					beans[index++] = DynamicSequencedOptionBean.multiKey(label, allIssueKeys, currentKey);
				}
			}
		} else {
			for (var entry : labelsByCurrentKey.entrySet()) {
				final var currentKey = entry.getKey();
				final var label = entry.getValue();
				beans[index++] = DynamicSequencedOptionBean.singleKey(label, currentKey, currentKey);
			}
		}

		final var comparator = DynamicSequencedOptionBean.sequencedComparator(KeyComparator.COMPARATOR, reversedOrder);
		if (null != emptyOption) {
			Arrays.sort(beans, 1, beans.length, comparator); // keep empty option first
		} else {
			Arrays.sort(beans, comparator);
		}

		return beans;
	}

	/**
	 * Label is "KEY - summary"; a subclass may return null to leave the issue out of the options.
	 */
	protected @Nullable String getLabel(Issue issue) {
		return issue.getKey() + " - " + issue.getSummary();
	}
}
