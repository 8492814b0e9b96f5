/*
 * Describes one worklog attribute: its key, its display message and up to four optional
 * collaborators for dynamic filtering, value mapping, date mapping and statistics. The constructor
 * wraps each nullable collaborator in an Optional once, so callers test presence through the opt
 * accessors rather than with null checks. All fields are final and set only in the constructor.
 */
package com.ixderix.rf.plugin.rfttd.attr;

import com.ixderix.rf.filters.handler.WorklogAttrFilterHandler;
import com.ixderix.rf.stats.date.WorklogTermsDateMapper;
import com.ixderix.rf.stats.vals.worklog.WorklogAttrValueMapper;
import com.ixderix.rf.stats.worklog.WorklogAttrStatType;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Optional;

import org.eclipse.jdt.annotation.Nullable;

public final class WorklogAttribute extends ReflectionToString {
    private final WorklogAttrKey key;
    private final Msg name;
    private final Optional<WorklogAttrFilterHandler> dynamicFilterHandler;
    private final Optional<WorklogAttrValueMapper> valueMapper;
    private final Optional<WorklogTermsDateMapper> dateMapper;
    private final Optional<WorklogAttrStatType> statType;

    public WorklogAttribute(WorklogAttrKey key, Msg name,
            @Nullable WorklogAttrFilterHandler dynamicFilterHandler,
            @Nullable WorklogAttrValueMapper valueMapper,
            @Nullable WorklogTermsDateMapper dateMapper,
            @Nullable WorklogAttrStatType statType) {
        this.key = key;
        this.name = name;
        // A null handler becomes Optional.empty(), meaning the attribute offers no dynamic filter;
        // the next three collaborators follow the same rule.
        this.dynamicFilterHandler = Optional.ofNullable(dynamicFilterHandler);
        this.valueMapper = Optional.ofNullable(valueMapper);
        this.dateMapper = Optional.ofNullable(dateMapper);
        this.statType = Optional.ofNullable(statType);
    }

    public WorklogAttrKey getWorklogAttrKey() {
        return key;
    }

    public Msg getWorklogAttrName() {
        return name;
    }

    public Optional<WorklogAttrFilterHandler> optDynamicFilterHandler() {
        return dynamicFilterHandler;
    }

    public Optional<WorklogAttrValueMapper> optWorklogAttrValueMapper() {
        return valueMapper;
    }

    public Optional<WorklogAttrStatType> optStatType() {
        return statType;
    }

    /**
     * Returns the mapper given as dateMapper in the constructor, under a different accessor name.
     */
    public Optional<WorklogTermsDateMapper> optDateStatMapper() {
        return dateMapper;
    }
}
