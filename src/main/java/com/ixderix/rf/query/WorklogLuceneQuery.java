/*
 * Wraps a Lucene query together with the name of the worklog index it targets.
 */
package com.ixderix.rf.query;

import org.apache.lucene.search.Query;
import org.eclipse.jdt.annotation.NonNull;

public final class WorklogLuceneQuery extends LuceneIndexQuery {

	public WorklogLuceneQuery(
		@NonNull
			Query worklogLuceneQuery,
			String worklogsLuceneIndex
	) {
		super(worklogLuceneQuery, worklogsLuceneIndex);
	}

}
