/*
 * Names the two SLA outcomes, met and breached. Each has a JSON key, a met flag and two JQL
 * condition builders that add a function condition on a given clause name. The met flag alone
 * drives the derived answers: isBreached, the CSS colour and the count and percent SlaType.
 */
package com.ixderix.rf.stats.sla;

import com.atlassian.query.operator.Operator;
import com.ixderix.rf.stats.vals.sla.SlaType;
import com.ixderix.rf.util.jql.JqlClauseFunc;

import org.codehaus.jackson.annotate.JsonValue;

public enum SlaSuccessState {
    /**
     * MET matches SLA values not equal to breached, while BREACHED matches those equal to it. Both
     * total conditions are the same: the SLA value equals completed.
     */
    MET("met", true,
            (builder, jqlClauseName) -> builder.addFunctionCondition(jqlClauseName, Operator.NOT_EQUALS, "breached"),
            (builder, jqlClauseName) -> builder.addFunctionCondition(jqlClauseName, Operator.EQUALS, "completed")),
    BREACHED("breached", false,
            (builder, jqlClauseName) -> builder.addFunctionCondition(jqlClauseName, Operator.EQUALS, "breached"),
            (builder, jqlClauseName) -> builder.addFunctionCondition(jqlClauseName, Operator.EQUALS, "completed"));

    public final String key;
    private final boolean isMet;
    private final JqlClauseFunc valueClauseFunc;
    private final JqlClauseFunc totalClauseFunc;

    SlaSuccessState(String key, boolean isMet, JqlClauseFunc valueClauseFunc,
            JqlClauseFunc totalClauseFunc) {
        this.key = key;
        this.isMet = isMet;
        this.valueClauseFunc = valueClauseFunc;
        this.totalClauseFunc = totalClauseFunc;
    }

    public JqlClauseFunc getValueClauseFunc() {
        return this.valueClauseFunc;
    }

    public JqlClauseFunc getTotalClauseFunc() {
        return this.totalClauseFunc;
    }

    public boolean isMet() {
        return this.isMet;
    }

    public boolean isBreached() {
        return !isMet();
    }

    /**
     * With both the Jackson 1 and Jackson 2 annotations, either library serializes a state as its
     * key, e.g. "met".
     */
    @JsonValue
    @com.fasterxml.jackson.annotation.JsonValue
    public String getKey() {
        return key;
    }

    public String getCssColor() {
        return isMet ? "#00875A" : "#DE350B";
    }

    public SlaType getCountSlaType() {
        return isMet() ? SlaType.COUNT_MET : SlaType.COUNT_BREACHED;
    }

    public SlaType getPercentSlaType() {
        return isMet() ? SlaType.PERCENT_MET : SlaType.PERCENT_BREACHED;
    }

    @Override
    public String toString() {
        return "SlaSuccessState:" + this.key;
    }
}
