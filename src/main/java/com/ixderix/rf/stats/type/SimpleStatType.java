package com.ixderix.rf.stats.type;

import com.ixderix.rf.stats.axis.SimpleStatAxis;

/**
 * A stat type with a single axis whose values are of type T.
 */
public interface SimpleStatType<T>
extends StatType {

    SimpleStatAxis<T> getSimpleStatAxis();  // FIXME rename to just getAxis()
}
