/*
 * Marks stat types whose values come from worklog attributes: implementers report WORKLOG_ATTR as
 * their source unless they override this default.
 */
package com.ixderix.rf.stats.worklog;

import com.ixderix.rf.stats.type.StatType;
import com.ixderix.rf.stats.type.StatTypeSource;

/**
 * A stats source of worklog attributes
 */
public interface WorklogAttrStatType extends StatType {

    @Override
    default StatTypeSource getStatTypeSource() {
        return StatTypeSource.WORKLOG_ATTR;
    }
}
