/*
 * Adds JSON parsing and access to preferences and plugin state on top of AbstractResource. Inside
 * loggedRequest, loggedRestRequest parses the raw JSON into the request type and wraps it with the
 * RequestCtx as a RestRequestCtx. It then applies the caller's computation and converts the result
 * into a Response, timing each step with Perf. The raw JSON also serves as the logged request
 * parameters. loggedValidationRequest instead runs a PreferencesValidator and answers with its
 * collected errors.
 */
package com.ixderix.rf.web.rest.base;

import com.ixderix.rf.helpers.RequestContextHelper;
import com.ixderix.rf.plugin.RichPluginsService;
import com.ixderix.rf.util.Perf;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.func.ThrowingFunction;
import com.ixderix.rf.util.json.JsonExceptionWrapper;
import com.ixderix.rf.util.json.ObjectMapperFactory;
import com.ixderix.rf.util.json.QotiObjectMapper;
import com.ixderix.rf.web.rest.prefs.PreferencesHelper;
import com.ixderix.rf.web.rest.prefs.PreferencesValidator;

import java.util.function.Consumer;
import java.util.function.Function;

import javax.ws.rs.core.Response;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;

public abstract class AbstractRestResource extends AbstractResource {

    private final QotiObjectMapper objectMapper;
    protected final PreferencesHelper prefsHelper;
    protected final RichPluginsService pluginsService;

    protected AbstractRestResource(
        final RequestContextHelper reqCtxHelper,
        final PreferencesHelper prefsHelper,
        final RichPluginsService pluginsService)
    {
        super(reqCtxHelper);
        // One mapper is fetched at construction and used for every read by this instance.
        this.objectMapper = ObjectMapperFactory.getObjectMapper();
        this.prefsHelper = prefsHelper;
        this.pluginsService = pluginsService;
    }

    /**
     * A null from the mapper becomes a QotiJsonException, so callers get either a value or an
     * exception.
     */
    protected final <T> @NonNull T readNonNullValue(final String jsonStr, final Class<T> valueType)
        throws JsonExceptionWrapper, JsonExceptionWrapper.QotiJsonException
    {
        final @Nullable T nullableValue = readNullableValue(jsonStr, valueType);
        if (null == nullableValue) throw new JsonExceptionWrapper.QotiJsonException("No value in jsonString");
        return Utils.nn(nullableValue);
    }

    private final <T> @Nullable T readNullableValue(final String jsonStr, final Class<T> valueType)
        throws JsonExceptionWrapper
    {
        return objectMapper.readValue(jsonStr, valueType);
    }

    /**
     * Passes null request parameters, so the log line shows the query string; the consumer fills
     * validator.errors, which become an empty 200 or a 400.
     */
    protected final Response loggedValidationRequest(
        final Logger log,
        final Consumer<PreferencesValidator> validate)
    {
        return loggedRequest(log, null, ctx -> {
            final PreferencesValidator validator = prefsHelper.makeValidator(ctx);
            validate.accept(validator);
            return createValidationResponse(Utils.nn(validator.errors));
        });
    }

    /**
     * Parsing happens inside loggedRequest, so malformed JSON is timed, logged at debug and
     * rethrown like any other failure, and requestJson appears in full in the timing log lines.
     */
    protected final <Q, R> Response loggedRestRequest
        (final Logger log,
         final String requestJson,
         final Class<Q> requestType,
         final ThrowingFunction
             <@NonNull RestRequestCtx<Q>,
             @NonNull R,
             ? extends Exception> computeResult,
         final Function<? super @NonNull R, Response> makeResponse)
        throws Exception
    {
        return loggedRequest(log,
            requestJson,
            ctx -> {
                final @NonNull Q request = Perf.get
                    (() -> "(AbstractRestResource) readNonNullValue",
                    () -> readNonNullValue(requestJson, requestType));
                // RestRequestCtx joins the per-request context with the parsed body;
                // AbstractGadgetResource builds its GadgetRequestCtx from it.
                final RestRequestCtx<Q> restRequest = new RestRequestCtx<>(ctx, request);
                final @NonNull R result = Perf.get
                    (() -> "(AbstractRestResource) computeResult",
                    () -> computeResult.apply(restRequest));
                return Perf.get
                    (() -> "(AbstractRestResource) makeResponse",
                    () -> makeResponse.apply(result));
            });
    }
}
