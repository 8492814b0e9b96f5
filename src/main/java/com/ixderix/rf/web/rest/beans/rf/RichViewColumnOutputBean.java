/*
 * Produces the JSON for one column of a rich view as an insertion-ordered map exposed through the
 * any-getter, keeping the RichViewColumnDef out of the output. The first factory builds the base
 * map from the column's id, sequence and type plus whichever optional parts are non-null. The
 * second takes such a bean and, when a custom field is given, returns a copy extended with field
 * and searcher info, leaving the base instance unchanged.
 */
package com.ixderix.rf.web.rest.beans.rf;

import com.atlassian.jira.issue.fields.CustomField;
import com.ixderix.rf.config.filters.view.RichViewColumnDef;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.beans.CustomValueLabelBean;
import com.ixderix.rf.web.rest.beans.SmartFilterNameBean;
import com.ixderix.rf.web.rest.beans.SpecialColumnNameBean;
import com.ixderix.rf.web.rest.beans.info.NavigableFieldBean;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.eclipse.jdt.annotation.Nullable;

public final class RichViewColumnOutputBean extends ReflectionToString {

    @JsonIgnore
    @com.fasterxml.jackson.annotation.JsonIgnore
    private final RichViewColumnDef column;

    @JsonIgnore
    @com.fasterxml.jackson.annotation.JsonIgnore
    private final Map<String, ?> json;

    private RichViewColumnOutputBean(RichViewColumnDef column, Map<String, ?> json) {
        this.column = column;
        this.json = json;
    }

    @JsonAnyGetter
    @com.fasterxml.jackson.annotation.JsonAnyGetter
    public Map<String, ?> toJson() {
        return json;
    }

    public static RichViewColumnOutputBean of(
        final RichViewColumnDef column,
        final ValidatedPropertyBean<RichViewColumnDef.Type> typeBean,
        final @Nullable ValidatedPropertyBean<NavigableFieldBean> field,
        final @Nullable ValidatedPropertyBean<SmartFilterNameBean> smartFilter,
        final @Nullable ValidatedPropertyBean<CustomValueLabelBean> customValue,
        final @Nullable ValidatedPropertyBean<SpecialColumnNameBean> specialColumn,
        final @Nullable String columnHeading,
        final @Nullable Map<String, Object> columnOptions
    ) {
        // The order of puts fixes the key order in the output: id, seq, type, then the optional
        // keys in the order they are checked.
        final Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", column.getId());
        json.put("seq", column.getSequence());
        json.put("type", typeBean);
        if (null != field) {
            json.put("field", field);
        }
        if (null != smartFilter) {
            json.put("smartFilter", smartFilter);
        }
        if (null != customValue) {
            json.put("customValue", customValue);
        }
        if (null != specialColumn) {
            json.put("specialColumn", specialColumn);
        }
        if (null != columnHeading) {
            json.put("heading", columnHeading);
        }
        // Options are written only when non-empty, so both null and {} produce no 'options' key.
        if ((null != columnOptions) && (false == columnOptions.isEmpty())) {
            json.put("options", columnOptions);
        }
        return new RichViewColumnOutputBean(column, json);
    }

    public static RichViewColumnOutputBean of(
        final RichViewColumnOutputBean base,
        final @Nullable CustomField customField,
        final RequestCtx ctx
    ) {
        // With no custom field there is nothing to add, so the same instance is returned rather
        // than a copy.
        if (customField == null) {
            return base;
        }
        // Copying base.json leaves the original map unchanged, so the base bean can still be
        // shared. The two new keys go after the existing ones.
        final Map<String, @Nullable Object> json = new LinkedHashMap<>(base.json);
        json.put("fieldInfo", SupportFieldInfo.getFieldInfos(customField, ctx));
        json.put("searcherInfo", SupportFieldInfo.getSearcherInfos(customField, ctx));
        return new RichViewColumnOutputBean(base.column, json);
    }

}
