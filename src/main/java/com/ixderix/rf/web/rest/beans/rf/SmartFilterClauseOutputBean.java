/*
 * Builds the JSON for one smart filter clause as an ordered map that @JsonAnyGetter spreads into
 * the output, so the object's keys are exactly id, seq, color, label and jql. One factory takes
 * validated property beans for the three editable values; the other wraps the values of a stored
 * SmartFilterClause and delegates to the first. The source definition is kept but excluded from
 * the JSON.
 */
package com.ixderix.rf.web.rest.beans.rf;

import com.ixderix.rf.config.filters.quick.SmartFilterClause;
import com.ixderix.rf.config.filters.quick.SmartFilterClauseDef;
import com.ixderix.rf.util.ReflectionToString;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonIgnore;

public final class SmartFilterClauseOutputBean extends ReflectionToString
{
    @JsonIgnore
    @com.fasterxml.jackson.annotation.JsonIgnore
    private final SmartFilterClauseDef clause;

    /**
     * Built once in of and returned by toJson without a copy.
     */
    @JsonIgnore
    @com.fasterxml.jackson.annotation.JsonIgnore
    private final Map<String, ?> json;

    private SmartFilterClauseOutputBean(SmartFilterClauseDef clause, Map<String, ?> json)
    {
        this.clause = clause;
        this.json = json;
    }

    @JsonAnyGetter
    @com.fasterxml.jackson.annotation.JsonAnyGetter
    public Map<String, ?> toJson()
    {
        return this.json;
    }

    public static SmartFilterClauseOutputBean of(SmartFilterClauseDef clause,
                                                 ValidatedPropertyBean<String> color,
                                                 ValidatedPropertyBean<String> label,
                                                 ValidatedPropertyBean<String> jql)
    {
        // LinkedHashMap keeps insertion order, so the keys serialize in the order of the puts
        // below.
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("id", clause.getId());
        json.put("seq", clause.getSequence());
        // The values are the property beans themselves, not bare strings, so ValidatedPropertyBean
        // decides how each one is written.
        json.put("color", color);
        json.put("label", label);
        json.put("jql", jql);

        return new SmartFilterClauseOutputBean(clause, json);
    }

    public static SmartFilterClauseOutputBean of(SmartFilterClause clause)
    {
        // color and label go through ValidatedPropertyBean.optional and jql through valid. Each
        // receives the stored value twice.
        return of(clause,
                ValidatedPropertyBean.optional(clause.getCssColor(), clause.getCssColor()),
                ValidatedPropertyBean.optional(clause.getLabel(), clause.getLabel()),
                ValidatedPropertyBean.valid(clause.getJql(), clause.getJql()));
    }
}
