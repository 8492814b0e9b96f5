/*
 * Lists the two ways a text filter can match. Each pairs a short key, the JQL operator used in
 * clauses and a message key for its localized description.
 */
package com.ixderix.rf.filters.text;

import com.atlassian.jira.util.I18nHelper;
import com.atlassian.query.operator.Operator;
import com.ixderix.rf.util.Utils;

public enum TextSearchType {

	EXACT_TEXT("exact", Operator.EQUALS, "com.ixderix.qrf.table.df.type.text.exact"),
	FULL_TEXT("full", Operator.LIKE, "com.ixderix.qrf.table.df.type.text.full"),
	;

	private final String key;
	private final Operator operator;
	private final String descKey;

	private TextSearchType(String key, Operator operator, String descKey) {
		this.key = key;
		this.operator = operator;
		this.descKey = descKey;
	}

	public String getKey() {
		return key;
	}

	public Operator getOperator() {
		return operator;
	}

	public String getOperatorString() {
		return Utils.nn(operator.getDisplayString());
	}

	/**
	 * Looks up the description under descKey in the caller's I18nHelper, so the text follows that
	 * helper's locale.
	 */
	public String getDescription(I18nHelper i18n) {
		return Utils.nn(i18n.getText(descKey));
	}

}
