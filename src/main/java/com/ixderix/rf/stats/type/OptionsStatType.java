/*
 * Simple stat type whose values are discrete options; it narrows the axis to OptionsStatAxis and
 * adds a terms mapper, formatter and color provider that all work on the same element type.
 */
package com.ixderix.rf.stats.type;

import com.ixderix.rf.stats.axis.OptionsStatAxis;
import com.ixderix.rf.stats.mapper.color.OptionColorProvider;
import com.ixderix.rf.stats.mapper.format.OptionFormatter;
import com.ixderix.rf.stats.terms.StatTermsMapper;

public interface OptionsStatType<T>
extends SimpleStatType<T> {

    @Override
    OptionsStatAxis<T> getSimpleStatAxis();

    StatTermsMapper<T> getTermsMapper();

    OptionFormatter<T> getOptionsFormatter();

    OptionColorProvider<T> getOptionColorProvider();
}
