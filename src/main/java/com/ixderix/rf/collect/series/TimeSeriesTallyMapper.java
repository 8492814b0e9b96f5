/*
 * Tally mapper exposing per-interval, origin and total tally arrays, plus the number of mapped
 * hits.
 */
package com.ixderix.rf.collect.series;

import com.ixderix.rf.collect.tally.mapper.TallyMapper;

import java.util.Optional;

public interface TimeSeriesTallyMapper extends TallyMapper {

	Optional<double[]> getValue(int index);

	Optional<double[]> getOriginValue();

	Optional<double[]> getTotalValue();

	int getMappedHitCount();

}
