/*
 * Describes a navigable field as a flat, ordered JSON object written through the JsonAnyGetter.
 * The object holds id, name, an optional orderable flag, isText and, when the field has one, a
 * nested BaseValueInfoBean. The second factory looks up the base value through BaseValsHelper and
 * hands it to the first.
 */
package com.ixderix.rf.web.rest.beans.info;

import com.atlassian.jira.issue.customfields.impl.GenericTextCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.NavigableField;
import com.ixderix.rf.helpers.FieldsHelper;
import com.ixderix.rf.stats.base.BaseValsHelper;
import com.ixderix.rf.stats.base.BaseValue;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.rest.RequestCtx;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.eclipse.jdt.annotation.Nullable;

public final class NavigableFieldBean extends ReflectionToString {

	@JsonIgnore
	@com.fasterxml.jackson.annotation.JsonIgnore
	private final NavigableField field;
	@JsonIgnore
	@com.fasterxml.jackson.annotation.JsonIgnore
	private final Map<String, ?> json;

	private NavigableFieldBean(NavigableField field, Map<String, ?> json) {
		this.field = field;
		this.json = json;
	}

	@JsonAnyGetter
	@com.fasterxml.jackson.annotation.JsonAnyGetter
	public Map<String, ?> toJson() {
		return json;
	}

	public static NavigableFieldBean of(NavigableField field, @Nullable BaseValue baseValue, FieldsHelper fieldsHelper,
			RequestCtx ctx) {
		// LinkedHashMap keeps the keys in the order they are put below.
		final Map<String, Object> json = new LinkedHashMap<>();
		json.put("id", Utils.nn(field.getId()));
		json.put("name", Msg.fieldName(field).get(ctx));
		// "orderable" is added only when true, so a client sees it as present or absent, never as
		// false.
		if (fieldsHelper.isOrderableColumnField(field)) {
			json.put("orderable", true);
		}
		json.put("isText", isTextField(field));
		// "baseValue" is left out entirely when there is none, rather than written as null.
		if (null != baseValue) {
			json.put("baseValue", BaseValueInfoBean.of(baseValue, ctx));
		}
		return new NavigableFieldBean(field, json);
	}

	public static NavigableFieldBean of(NavigableField field, BaseValsHelper baseValsHelper, FieldsHelper fieldsHelper,
			RequestCtx ctx) {
		// A field without a base value maps to null, which makes the other factory leave out
		// "baseValue".
		return of(field, baseValsHelper.optBaseValue(field).orElse(null), fieldsHelper, ctx);
	}

	/**
	 * Description and summary count as text by their IDs. A custom field counts as text only if
	 * its type is GenericTextCFType or a subclass of it. Every other field is not text.
	 */
	static boolean isTextField(NavigableField field) {
		if (field.getId().equals("description") || field.getId().equals("summary")) {
			return true;
		} else if (field instanceof CustomField) {
			return ((CustomField) field).getCustomFieldType() instanceof GenericTextCFType;
		} else {
			return false;
		}
	}

}
