package com.ixderix.rf.collect.tally.mapper;

import com.ixderix.rf.collect.common.ResultError;

import java.io.IOException;
import java.util.Optional;
import java.util.Set;

import org.apache.lucene.index.LeafReaderContext;
import org.eclipse.jdt.annotation.NonNull;

/**
 * Mapping encapsulation of a tally-like bucketing or value extraction strategy
 * to per-document field value axis bucket and measure result
 */
public interface TallyMapper {

	/**
	 * @param readerDocId the docId of the issue within the most-recently-recorded
	 *        reader
	 */
	public Set<double[]> getTallies( final int readerDocId ) throws IOException;

	/**
	 * Update the mapping metadata to reflect a change in reader
	 */
	public void setNextReader( @NonNull final LeafReaderContext context ) throws IOException;

	/**
	 * Ensure subsequent calls don't attempt to resolve data from anything but
	 * readers that have not been set-next, and thus are closed
	 */
	public void clearReader();

	/**
	 * The count is kept by each implementation; this interface does not tie it to calls of
	 * getTallies.
	 */
	public long getHitCount();

	/**
	 * An empty Optional means this mapper has recorded no error.
	 */
	public Optional<ResultError> optResultError();
}
