/*
 * Builds option beans from selected issue keys alone. Each key is looked up case-insensitively,
 * missing or unbrowsable issues are dropped, summaries are collected by the issue's current key,
 * and the old keys of renamed issues are remembered. The current keys are then sorted with Jira's
 * issue-key comparator, reversed when the filter asks for it, and each bean is labelled "KEY -
 * summary". The method returns null when nothing is selected or no key resolves.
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
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.beans.DynamicOptionBean;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class IssuesFilterOptionKeysConverter implements FilterOptionKeysConverter {
	private final IssueManager issueManager;
	private final PermissionsHelper permissionsHelper;
	private final @Nullable ApplicationUser user;

	public IssuesFilterOptionKeysConverter(IssueManager issueManager, PermissionsHelper permissionsHelper,
			@Nullable ApplicationUser user) {
		this.issueManager = issueManager;
		this.permissionsHelper = permissionsHelper;
		this.user = user;
	}

	@Override
	public @NonNull DynamicOptionBean @Nullable [] getOptionBeans(DynamicFilterDef dynamicFilter,
			Set<@Nullable String> selectedOptionKeys, RequestCtx ctx) {
		if (selectedOptionKeys.isEmpty()) {
			return null;
		}

		// Both are created lazily; a null map after the loop means no key resolved, which is
		// checked below.
		Map<String, String> summariesByCurrentKey = null;
		SetMultimap<String, String> extraKeys = null;

		for (var key : selectedOptionKeys) {
			if (null == key)
				continue;

			final var issue = issueManager.getIssueByKeyIgnoreCase(key);
			if ((null == issue) || (false == permissionsHelper.mayBrowseIssue(issue, user)))
				continue;

			final var currentKey = Utils.nn(issue.getKey());

			if (null == summariesByCurrentKey) {
				summariesByCurrentKey = new HashMap<>();
			}
			summariesByCurrentKey.put(currentKey, Utils.nn(issue.getSummary()));

			// Remember the old key of an issue whose key has changed
			if ((false == currentKey.equals(key)) && (false == selectedOptionKeys.contains(currentKey))) {
				if (null == extraKeys) {
					extraKeys = HashMultimap.create();
				}
				extraKeys.put(currentKey, key);
			}
		}

		if (null == summariesByCurrentKey)
			return null;

		// The keys are sorted rather than the labels, so the beans follow issue-key order and not
		// summary text.
		final var issueKeys = summariesByCurrentKey.keySet().toArray(new String[summariesByCurrentKey.size()]);

		if (dynamicFilter.isReversedOrder()) {
			Arrays.sort(issueKeys, KeyComparator.COMPARATOR.reversed());
		} else {
			Arrays.sort(issueKeys, KeyComparator.COMPARATOR);
		}

		final var beans = new DynamicOptionBean[issueKeys.length];
		// Renamed issues get a bean matching the current key first and then every old key; other
		// issues match only their current key.
		if (null != extraKeys) {
			for (var i = 0; i < issueKeys.length; i++) {
				final var currentKey = Utils.nn(issueKeys[i]);
				final var summary = summariesByCurrentKey.get(currentKey);
				final Set<String> oldIssueKeys = extraKeys.get(currentKey);
				if (oldIssueKeys.isEmpty()) {
					beans[i] = new DynamicOptionBean(currentKey + " - " + summary, currentKey);
				} else {
					final Set<String> allIssueKeys = new LinkedHashSet<>();
					allIssueKeys.add(currentKey);
					allIssueKeys.addAll(oldIssueKeys);
					beans[i] = new DynamicOptionBean(currentKey + " - " + summary, allIssueKeys);
				}
			}
		} else {
			for (var i = 0; i < issueKeys.length; i++) {
				final var currentKey = Utils.nn(issueKeys[i]);
				final var summary = summariesByCurrentKey.get(currentKey);
				beans[i] = new DynamicOptionBean(currentKey + " - " + summary, currentKey);
			}
		}

		return beans;
	}
}
