/*
 * Adds URL, query and hit-count sections to the base gadget result. Each section is built once in
 * the constructor from the same results, JQL helper and request context. Jackson writes them in
 * the order fixed by the property-order annotation.
 */
package com.ixderix.rf.web.rest.beans.gadget;

import com.ixderix.rf.collect.common.IssuesGadgetResults;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.web.rest.base.RichRequestCtx;

import java.util.Optional;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

@JsonPropertyOrder({
        "richFilter",
        "query", "urls", "hitCounts",
        "locale"
})
public abstract class IssuesGadgetResultBean extends GadgetResultBean {

    @JsonProperty("urls")
    public final GadgetUrlsBean urls;

    @JsonProperty("query")
    public final GadgetQueryBean query;

    @JsonProperty("hitCounts")
    public final HitCountsBean hitCounts;

    protected IssuesGadgetResultBean(RichRequestCtx<?> ctx,
            Optional<IndexWarningBean> indexWarning, IssuesGadgetResults results, JqlHelper jql) {
        // The superclass constructor runs first, so the base fields exist before these three
        // sections are derived.
        super(ctx, indexWarning, results, jql);
        urls = GadgetUrlsBean.of(results, jql, ctx.user);
        query = GadgetQueryBean.of(results, jql, ctx.user);
        hitCounts = HitCountsBean.of(results, ctx.i18n);
    }

    // Writes the filtered count, then "/unfiltered" only when that count is present, giving for
    // example "12/40 issues" or "12 issues".
    @Override
    public StringBuilder appendLogInfo(StringBuilder sb) {
        sb.append(hitCounts.filteredHitCount);
        Long unfiltered = hitCounts.unfilteredHitCount;
        if (null != unfiltered) {
            // The null check above makes this unboxing cast unable to throw.
            sb.append('/').append((long)unfiltered);
        }
        return sb.append(" issues");
    }

    public HitCountsBean getHitCounts() {
        return hitCounts;
    }
}
