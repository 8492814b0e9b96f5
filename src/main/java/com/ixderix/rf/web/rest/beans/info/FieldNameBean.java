/*
 * Pairs a field ID with the field name resolved for the request, for use in option lists.
 * OPTIONS_COMPARATOR orders these pairs.
 */
package com.ixderix.rf.web.rest.beans.info;

import com.atlassian.jira.issue.fields.Field;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.cmp.CaseInsensitiveFirstComparator;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.rest.RequestCtx;

import java.util.Comparator;

import org.codehaus.jackson.annotate.JsonProperty;

public class FieldNameBean extends ReflectionToString {
	/**
	 * Names are compared first with the case-insensitive comparator. Equal names fall back to a
	 * case-sensitive comparison of field IDs, so two fields both named "Team" are ordered by their
	 * IDs.
	 */
	public static final Comparator<FieldNameBean> OPTIONS_COMPARATOR = (a, b) -> {
		final int nmCmp = CaseInsensitiveFirstComparator.NON_NULL.compare(a.getFieldName(), b.getFieldName());
		if (0 != nmCmp) {
			return nmCmp;
		}
		// field IDs
		return a.getFieldId().compareTo(b.getFieldId());
	};

	@JsonProperty("id")
	@com.fasterxml.jackson.annotation.JsonProperty("id")
	public final String fieldId;
	@JsonProperty("name")
	@com.fasterxml.jackson.annotation.JsonProperty("name")
	public final String fieldName;

	protected FieldNameBean(String fieldId, String fieldName) {
		this.fieldId = fieldId;
		this.fieldName = fieldName;
	}

	public String getFieldId() {
		return fieldId;
	}

	public String getFieldName() {
		return fieldName;
	}

	/**
	 * The name comes from Msg.fieldName and is resolved once with ctx.
	 */
	public static FieldNameBean of(Field field, RequestCtx ctx) {
		return new FieldNameBean(field.getId(), Msg.fieldName(field).get(ctx));
	}
}
