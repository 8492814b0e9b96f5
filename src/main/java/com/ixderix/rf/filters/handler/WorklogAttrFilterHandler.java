/*
 * Dynamic filter backed by a worklog attribute; its default display name is the message for the
 * key constant, with the attribute's name passed as its argument.
 */
package com.ixderix.rf.filters.handler;

import com.ixderix.rf.plugin.rfttd.attr.WorklogAttrKey;
import com.ixderix.rf.util.i18n.Msg;

public interface WorklogAttrFilterHandler extends DynamicFilterHandler {
    String WORKLOG_ATTR_DYNAMIC_FILTER_NAME_KEY = "com.ixderix.qrf.plugin.rfttd.worklog-attr.dynamic-filter.name";

    WorklogAttrKey getWorklogAttrKey();

    Msg getWorklogAttrName();

    @Override
    default Msg getDisplayName() {
        Msg worklogAttrName = getWorklogAttrName();
        return Msg.text(WORKLOG_ATTR_DYNAMIC_FILTER_NAME_KEY, worklogAttrName);
    }
}
