/*
 * Declares the mapper operations both Jackson variants implement, and gives them two exec helpers
 * that run a throwing lambda and rethrow any Exception, checked or not, wrapped in
 * JsonExceptionWrapper.
 */
package com.ixderix.rf.util.json;

import com.ixderix.rf.util.func.ThrowingRunnable;
import com.ixderix.rf.util.func.ThrowingSupplier;

import java.io.OutputStream;
import java.io.Writer;

/**
 * A type-agnostic wrapper for all needed object mapper operations, independent of the Jackson variant in use.
 */
public abstract class QotiObjectMapper {

    public abstract <T> T readValue(String content, Class<T> valueType) throws JsonExceptionWrapper;
    public abstract String writeValueAsString(Object value) throws JsonExceptionWrapper;
    public abstract void writeValue(OutputStream stream, Object value) throws JsonExceptionWrapper;
    public abstract void writeValue(Writer writer, Object value) throws JsonExceptionWrapper;
    public abstract <T> T convertValue(Object fromValue, Class<T> toValueType);
    public abstract void withAutoCloseTargetFalse();
    public abstract QotiJsonGenerator getJsonGenerator(Writer writer) throws JsonExceptionWrapper;

    /**
     * Supplier form for calls with a result; a JsonExceptionWrapper thrown inside is caught too
     * and wrapped a second time, while Errors pass through unwrapped.
     */
    protected <T> T exec(ThrowingSupplier<T, Exception> fn) {
        try {
            return fn.get();
        }
        catch (Exception e) {
            throw new JsonExceptionWrapper(e);
        }
    }

    /**
     * Runnable form for void calls such as writeValue, with the same wrapping.
     */
    protected void exec(ThrowingRunnable fn) {
        try {
            fn.run();
        }
        catch (Exception e) {
            throw new JsonExceptionWrapper(e);
        }
    }

}
