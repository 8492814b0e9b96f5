/*
 * Adds diagnostic module details for a custom field's type and searcher to a copied custom value
 * bean. Each detail is null when the field, its type or searcher, or that part's descriptor is
 * missing.
 */
package com.ixderix.rf.web.rest.beans.rf;

import com.atlassian.jira.issue.fields.CustomField;
import com.ixderix.rf.util.rest.RequestCtx;

import org.eclipse.jdt.annotation.Nullable;

public class SupportCustomValuesOutputBean extends CustomValueOutputBean
{
    public final @Nullable SupportFieldInfo baseValueInfo;
    public final @Nullable SupportFieldInfo baseValueSearcherInfo;

    public SupportCustomValuesOutputBean(CustomValueOutputBean src, @Nullable CustomField customField, RequestCtx ctx)
    {
        super(src);
        this.baseValueInfo = SupportFieldInfo.getFieldInfos(customField, ctx);
        this.baseValueSearcherInfo = SupportFieldInfo.getSearcherInfos(customField, ctx);
    }
}
