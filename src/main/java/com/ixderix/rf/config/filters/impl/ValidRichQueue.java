/*
 * Queue backed by a stored definition, holding the views that passed validation and an optional
 * working query. def must not be null, because optDefinition wraps it with Optional.of. optJql is
 * empty when null was passed for jql, and the views list is returned as given.
 */
package com.ixderix.rf.config.filters.impl;

import com.ixderix.rf.config.filters.queue.RichQueue;
import com.ixderix.rf.config.filters.queue.RichQueueDef;
import com.ixderix.rf.config.filters.view.RichView;
import com.ixderix.rf.query.WorkingQuery;
import com.ixderix.rf.util.ReflectionToString;

import java.util.List;
import java.util.Optional;

import org.eclipse.jdt.annotation.Nullable;

public final class ValidRichQueue extends ReflectionToString implements RichQueue {

private final RichQueueDef def;
private final List<RichView> validViews;
private final @Nullable WorkingQuery jql;

public ValidRichQueue(RichQueueDef def, List<RichView> validViews, @Nullable WorkingQuery jql) {
    super();
    this.def = def;
    this.validViews = validViews;
    this.jql = jql;
}

@Override
public Optional<RichQueueDef> optDefinition() {
    return Optional.of(def);
}

@Override
public Optional<WorkingQuery> optJql() {
    return Optional.ofNullable(jql);
}

@Override
public List<RichView> getValidRichViews() {
    return this.validViews;
}

}
