/*
 * Detail exceptions for invalid smart filter definitions, each built by a static factory that
 * picks a message key under com.ixderix.qrf.error.invalid.smart and fills its arguments. Most
 * factories pass the filter's name. idNotFound passes the id it was given, and noName passes the
 * filter's id because no name exists to show.
 */
package com.ixderix.rf.exceptions.detail;

import com.ixderix.rf.config.filters.quick.SmartFilterClauseDef;
import com.ixderix.rf.config.filters.quick.SmartFilterDef;
import com.ixderix.rf.exceptions.MsgException;
import com.ixderix.rf.exceptions.validation.DetailException;
import com.ixderix.rf.util.i18n.Msg;

public class SmartFilterException extends DetailException {

	/**
	 * Private, so instances come only from the factory methods below.
	 */
	private SmartFilterException(Msg details) {
		super(details);
	}

	public static SmartFilterException idNotFound(Integer smartFilterId) {
		return new SmartFilterException(Msg.text("com.ixderix.qrf.error.invalid.smart.id-not-found", smartFilterId));
	}

	/**
	 * Uses the id because the filter has no name to show.
	 */
	public static SmartFilterException noName(SmartFilterDef smartFilter) {
		return new SmartFilterException(Msg.text("com.ixderix.qrf.error.invalid.smart.no-name", smartFilter.getId()));
	}

	public static SmartFilterException noColors(SmartFilterDef smartFilter) {
		return new SmartFilterException(Msg.text("com.ixderix.qrf.error.invalid.smart.no-colors", smartFilter.getName()));
	}

	public static SmartFilterException noLabels(SmartFilterDef smartFilter) {
		return new SmartFilterException(Msg.text("com.ixderix.qrf.error.invalid.smart.no-labels", smartFilter.getName()));
	}

	public static SmartFilterException noClauses(SmartFilterDef smartFilter) {
		return new SmartFilterException(Msg.text("com.ixderix.qrf.error.invalid.smart.no-clauses", smartFilter.getName()));
	}

	public static SmartFilterException noValidClauses(SmartFilterDef smartFilter) {
		return new SmartFilterException(Msg.text("com.ixderix.qrf.error.invalid.smart.no-valid-clauses", smartFilter.getName()));
	}

	public static SmartFilterException noLabeledClauses(SmartFilterDef smartFilter) {
		return new SmartFilterException(Msg.text("com.ixderix.qrf.error.invalid.smart.no-labeled-clauses", smartFilter.getName()));
	}

	public static SmartFilterException noColoredLabeledClauses(SmartFilterDef smartFilter) {
		return new SmartFilterException(Msg.text("com.ixderix.qrf.error.invalid.smart.no-colored-labeled-clauses", smartFilter.getName()));
	}

	/**
	 * The clause label, filter name and the Msg of e become message arguments; e itself is not set
	 * as cause.
	 */
	public static SmartFilterException invalidClause(SmartFilterDef smartFilter, SmartFilterClauseDef smartClause, MsgException e) {
		return new SmartFilterException(Msg.text("com.ixderix.qrf.error.invalid.smart.clause", smartClause.getLabel(), smartFilter.getName(), e.getMsg()));
	}
}
