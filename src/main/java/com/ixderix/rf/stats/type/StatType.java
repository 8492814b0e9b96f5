/*
 * Common contract of every stat type: a key, a display name and a source, with equals and hashCode
 * redeclared so that implementations define identity.
 */
package com.ixderix.rf.stats.type;

import com.ixderix.rf.util.i18n.Msg;

import org.eclipse.jdt.annotation.Nullable;

public interface StatType {

    String TIME_SERIES_KEY = "time-series";

    StatTypeKey getKey();

    Msg getDisplayName();

    StatTypeSource getStatTypeSource();

    @Override
    boolean equals(@Nullable final Object obj);

    @Override
    int hashCode();
}
