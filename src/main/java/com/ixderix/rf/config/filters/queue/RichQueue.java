/*
 * Resolved queue view: an optional definition, an optional working query, and the rich views that
 * are valid for it.
 */
package com.ixderix.rf.config.filters.queue;

import com.ixderix.rf.config.filters.view.RichView;
import com.ixderix.rf.query.WorkingQuery;

import java.util.List;
import java.util.Optional;

public interface RichQueue {

	public Optional<RichQueueDef> optDefinition();

	public Optional<WorkingQuery> optJql();

	/**
	 * Only views that resolved as valid are listed.
	 */
	public List<RichView> getValidRichViews();
	

}
