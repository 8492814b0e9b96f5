/*
 * Builds a text filter over a worklog attribute, mirroring the issue-field handlers but producing
 * a worklog-level clause. The caller supplies the attribute key, display name, clause name and
 * search type, and the filter key is derived from the attribute key.
 */
package com.ixderix.rf.filters.text;

import com.atlassian.query.clause.Clause;
import com.ixderix.rf.filters.DynamicFilterKey;
import com.ixderix.rf.filters.handler.WorklogAttrFilterHandler;
import com.ixderix.rf.plugin.rfttd.attr.WorklogAttrKey;
import com.ixderix.rf.query.split.WorklogClause;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.i18n.Msg;

import org.eclipse.jdt.annotation.Nullable;

public class WorklogAttrTextFilterHandler extends ReflectionToString
		implements DynamicFilterTextHandler, WorklogAttrFilterHandler {

	private final DynamicFilterKey filterKey;
	private final WorklogAttrKey attrKey;
	private final Msg attrName;
	private final TextSearchType textSearchType;
	private final String wqlClauseName;

	/**
	 * The clause name comes before the search type here, the reverse of
	 * IssueFieldTextFilterHandler's constructor.
	 */
	public WorklogAttrTextFilterHandler(WorklogAttrKey attrKey, Msg attrName, String wqlClauseName,
			TextSearchType textSearchType) {

		filterKey = DynamicFilterKey.of(attrKey);
		this.attrKey = attrKey;
		this.attrName = attrName;
		this.textSearchType = textSearchType;
		this.wqlClauseName = wqlClauseName;
	}

	@Override
	public DynamicFilterKey getKey() {
		return filterKey;
	}

	@Override
	public WorklogAttrKey getWorklogAttrKey() {
		return attrKey;
	}

	@Override
	public Msg getWorklogAttrName() {
		return attrName;
	}

	@Override
	public TextSearchType getTextSearchType() {
		return textSearchType;
	}

	/**
	 * Uses the same JQL clause builder as the issue filters, only with the worklog clause name,
	 * and yields null for a blank query.
	 */
	@Override
	public @Nullable WorklogClause getSplitClause(@Nullable String textQuery) {
		Clause wqlClause = DynamicFilterTextHandler.makeTextClause(
				wqlClauseName, textSearchType, textQuery);

		if (null == wqlClause) {
			return null;
		}

		return new WorklogClause(wqlClause);
	}

}
