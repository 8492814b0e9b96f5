/*
 * Counterpart of the issue-field date handler for worklog attributes. It keeps the attribute key,
 * display name, precision and WQL clause name, and builds its filter key from the attribute key.
 * Date bounds become a WorklogClause through the same shared date-range clause builder.
 */
package com.ixderix.rf.filters.date;

import com.atlassian.query.clause.Clause;
import com.ixderix.rf.filters.DynamicFilterKey;
import com.ixderix.rf.filters.handler.WorklogAttrFilterHandler;
import com.ixderix.rf.plugin.rfttd.attr.WorklogAttrKey;
import com.ixderix.rf.query.split.WorklogClause;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.web.rest.beans.DateBoundsBean;

import org.eclipse.jdt.annotation.Nullable;

public class WorklogAttrDateFilterHandler extends ReflectionToString
		implements DynamicFilterDateHandler, WorklogAttrFilterHandler {
	private final DynamicFilterKey filterKey;
	private final WorklogAttrKey attrKey;
	private final Msg attrName;
	private final DateSearchType dateSearchType;
	private final String wqlClauseName;

	/**
	 * The clause name comes before the date type here, the reverse of
	 * IssueFieldDateFilterHandler's parameter order, so call sites must not be copied between the
	 * two.
	 */
	public WorklogAttrDateFilterHandler(WorklogAttrKey attrKey, Msg attrName, String wqlClauseName, DateSearchType dateSearchType) {
		this.filterKey = DynamicFilterKey.of(attrKey);
		this.attrKey = attrKey;
		this.attrName = attrName;
		this.wqlClauseName = wqlClauseName;
		this.dateSearchType = dateSearchType;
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
	public DateSearchType getDateSearchType() {
		return dateSearchType;
	}

	@Override
	public @Nullable WorklogClause getSplitClause(DateBoundsBean bounds) {
		Clause wqlClause = DynamicFilterDateHandler.makeDateRangeClause(wqlClauseName, dateSearchType, bounds);
		if (null != wqlClause)
			return new WorklogClause(wqlClause);
		else
			return null;
	}
}
