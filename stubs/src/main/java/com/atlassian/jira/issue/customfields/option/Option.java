// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.customfields.option;

import com.atlassian.jira.issue.fields.config.FieldConfig;
import java.util.ArrayList;
import java.util.List;

/** An option of a select, multi-select or cascading field; a cascading child has a parent option. */
public class Option {
    private final Long optionId;
    private final String value;
    private final Long sequence;
    private final Option parentOption;
    private final FieldConfig relatedCustomField;
    public final List<Option> childOptions = new ArrayList<>();

    public Option(Long optionId, String value, long sequence, Option parentOption, FieldConfig relatedCustomField) {
        this.optionId = optionId;
        this.value = value;
        this.sequence = sequence;
        this.parentOption = parentOption;
        this.relatedCustomField = relatedCustomField;
    }

    public Long getOptionId() { return optionId; }

    public String getValue() { return value; }

    public Long getSequence() { return sequence; }

    public Option getParentOption() { return parentOption; }

    public FieldConfig getRelatedCustomField() { return relatedCustomField; }

    public List<Option> getChildOptions() { return childOptions; }

    @Override
    public String toString() { return value; }
}
