package com.ixderix.rf.util;

/**
 * Common interface for objects that have integer-based IDs.
 */
public interface IntId {
    /**
     * ID as an Integer.
     */
    Integer getId();
}
