/*
 * Defines the shared contract for text filters. An implementation reports whether it matches
 * exactly or as free text, and turns a user's query into a split clause, usually by calling
 * makeTextClause with its own clause name and wrapping the result.
 */
package com.ixderix.rf.filters.text;

import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.query.clause.Clause;
import com.ixderix.rf.filters.DynamicFilterType;
import com.ixderix.rf.filters.handler.DynamicFilterHandler;
import com.ixderix.rf.query.split.SplitClause;
import com.ixderix.rf.util.Utils;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A filter that filters a text field by querying for an entry containing the text field.
 */
public interface DynamicFilterTextHandler extends DynamicFilterHandler {

	public TextSearchType getTextSearchType();

	@Override
	default DynamicFilterType getType() {
		return DynamicFilterType.TEXT;
	}

	/**
	 * Tells the client the search type as the operator's display string, under the single key
	 * "text".
	 */
	@Override
	default Map<String, @NonNull ?> getJsonInfo() {
		return Collections.singletonMap("text", getTextSearchType().getOperatorString());
	}

	@Nullable SplitClause getSplitClause(@Nullable String textQuery);

	/**
	 * Returns null for null, empty or whitespace-only queries. Otherwise it trims the query and
	 * builds one string condition with the type's operator, so "  bug  " becomes a condition on
	 * "bug".
	 */
	static @Nullable Clause makeTextClause(String clauseName, TextSearchType textSearchType,
			@Nullable String textQuery) {

		if (StringUtils.isBlank(textQuery)) {
			return null;
		}

		// the query text is limited to 200 characters
		String operand = StringUtils.left(StringUtils.trim(textQuery), 200);

		return Utils.nn(JqlQueryBuilder.newClauseBuilder()
				.addStringCondition(clauseName, textSearchType.getOperator(), operand)
				.buildClause());
	}

}
