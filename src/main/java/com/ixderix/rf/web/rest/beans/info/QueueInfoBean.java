package com.ixderix.rf.web.rest.beans.info;

import com.ixderix.rf.config.filters.queue.RichQueue;
import com.ixderix.rf.config.filters.queue.RichQueueDef;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.query.WorkingQuery;
import com.ixderix.rf.util.rest.RequestCtx;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Captures a queue's name and its JQL query string for a response. Either one is null when the
 * queue has no definition or no JQL.
 */
public class QueueInfoBean {

	private final @Nullable String queueName;
	private final @Nullable String queueQuery;

	public QueueInfoBean(RichQueue richQueue, JqlHelper jqlHelper, RequestCtx ctx) {
		this.queueName = richQueue.optDefinition().map(RichQueueDef::getName).orElse(null);
		// The query is the working JQL's input query after it passes through
		// getSanitizedQueryString for the requesting user.
		this.queueQuery = richQueue.optJql().map(WorkingQuery::getInputQuery)
				.map(w -> jqlHelper.getSanitizedQueryString(w, ctx.user)).orElse(null);
	}

	public @Nullable String getQueueName() {
		return queueName;
	}

	public @Nullable String getQueueQuery() {
		return queueQuery;
	}

}
