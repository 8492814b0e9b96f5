/*
 * Request context that also holds the deserialized, non-null request body.
 */
package com.ixderix.rf.web.rest.base;

import com.ixderix.rf.util.rest.RequestCtx;

import org.eclipse.jdt.annotation.NonNull;

public class RestRequestCtx<T> extends RequestCtx {

    public final @NonNull T request;

    protected RestRequestCtx(RequestCtx ctx, @NonNull T request) {
        super(ctx);
        this.request = request;
    }

    /**
     * The source becomes the parent context and its body is reused as is.
     */
    protected RestRequestCtx(RestRequestCtx<? extends T> source) {
        this(source, source.request);
    }

    public final @NonNull T getRequestBean() {
        return request;
    }

}
