/*
 * Queue built in code from a ready list of views rather than from a stored definition. It reports
 * no definition and no JQL, and getValidRichViews returns the list passed in itself, not a copy,
 * so later changes the caller makes to that list show through.
 */
package com.ixderix.rf.config.filters.impl;

import com.ixderix.rf.config.filters.queue.RichQueue;
import com.ixderix.rf.config.filters.queue.RichQueueDef;
import com.ixderix.rf.config.filters.view.RichView;
import com.ixderix.rf.query.WorkingQuery;

import java.util.List;
import java.util.Optional;

public final class SyntheticRichQueue implements RichQueue {

private final List<RichView> views;

public SyntheticRichQueue(List<RichView> views) {
    this.views = views;
}

@Override
public Optional<RichQueueDef> optDefinition() {
    return Optional.empty();
}

@Override
public Optional<WorkingQuery> optJql() {
    return Optional.empty();
}

@Override
public List<RichView> getValidRichViews() {
    return views;
}

}
