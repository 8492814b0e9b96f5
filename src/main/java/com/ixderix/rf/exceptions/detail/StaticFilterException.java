/*
 * Detail exceptions for invalid static filter definitions, with factories that pick a message key
 * under com.ixderix.qrf.error.invalid.static and fill in the filter's id or label.
 */
package com.ixderix.rf.exceptions.detail;

import com.ixderix.rf.config.filters.quick.StaticFilterDef;
import com.ixderix.rf.exceptions.MsgException;
import com.ixderix.rf.exceptions.validation.DetailException;
import com.ixderix.rf.util.i18n.Msg;

public class StaticFilterException extends DetailException {

	/**
	 * Public, so callers may also build one with any Msg directly.
	 */
	public StaticFilterException(Msg details) {
		super(details);
	}

	public static StaticFilterException idNotFound(Integer staticFilterId) {
		return new StaticFilterException(Msg.text("com.ixderix.qrf.error.invalid.static.id-not-found", staticFilterId));
	}

	/**
	 * Uses the id, as the label is missing.
	 */
	public static StaticFilterException noLabel(StaticFilterDef staticFilter) {
		return new StaticFilterException(Msg.text("com.ixderix.qrf.error.invalid.static.no-label", staticFilter.getId()));
	}

	public static StaticFilterException noJql(StaticFilterDef staticFilter) {
		return new StaticFilterException(Msg.text("com.ixderix.qrf.error.invalid.static.no-jql", staticFilter.getLabel()));
	}

	/**
	 * Embeds e's Msg as an argument without keeping e as cause.
	 */
	public static StaticFilterException invalidClause(StaticFilterDef staticFilter, MsgException e) {
		return new StaticFilterException(Msg.text("com.ixderix.qrf.error.invalid.static.clause", staticFilter.getLabel(), e.getMsg()));
	}
}
