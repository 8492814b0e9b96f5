package com.ixderix.rf.collect.common;

import com.ixderix.rf.query.GadgetQuery;
import com.ixderix.rf.util.ReflectionToString;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Base for gadget results. It holds the query, its hit count, an optional unfiltered hit count,
 * and an optional error describing early termination.
 */
public abstract class IssuesGadgetResults extends ReflectionToString {

	private final GadgetQuery gadgetQuery;
	private final long hitCount;
	/**
	 * Null when no unfiltered count was supplied.
	 */
	private final @Nullable Long unfilteredHitCount;
	private final @Nullable ResultError error;

	protected IssuesGadgetResults(final GadgetQuery gadgetQuery, final long hitCount, @Nullable final Long unfilteredHitCount,
			@Nullable final ResultError error) {

		this.gadgetQuery = gadgetQuery;
		this.hitCount = hitCount;
		this.unfilteredHitCount = unfilteredHitCount;
		this.error = error;
	}

	/**
	 * For results gathered without early termination; error is always null.
	 */
	protected IssuesGadgetResults(final GadgetQuery gadgetQuery, final long hitCount, final @Nullable Long unfilteredHitCount) {
		this(gadgetQuery, hitCount, unfilteredHitCount, null);
	}

	public final GadgetQuery getGadgetQuery() {
		return this.gadgetQuery;
	}

	public final long getHitCount() {
		return this.hitCount;
	}

	public final @Nullable Long getUnfilteredHitCount() {
		return this.unfilteredHitCount;
	}

	/**
	 * Present only when request (and therefore gathering or generation of data
	 * itself) was terminated early for some reason, in which case it represents
	 * the problem. In all other cases returns {@code null}.
	 *
	 * When result is {@code null}, that does not neccessarily mean that data set
	 * is not empty - it only means no problems were encountered. In other words,
	 * when data set is empty - that is not neccessarily an error, empty intake
	 * can be normal for some requests and abnormal for others.
	 *
	 */
	public final @Nullable ResultError getError() {
		return this.error;
	}
}
