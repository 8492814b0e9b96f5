/*
 * Carries a gadget request context together with the non-null value computed for it, copying the
 * request data from the given context.
 */
package com.ixderix.rf.web.rest.base;

import com.ixderix.rf.web.rest.beans.gadget.GadgetRequestBean;

import org.eclipse.jdt.annotation.NonNull;

public class GadgetResultCtx<Q extends GadgetRequestBean, R> extends GadgetRequestCtx<Q> {

    public final @NonNull R result;

    public GadgetResultCtx(GadgetRequestCtx<Q> ctx, @NonNull R result) {
        super(ctx);
        this.result = result;
    }

    public R getResult() {
        return result;
    }

}
