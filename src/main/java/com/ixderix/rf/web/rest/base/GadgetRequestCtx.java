/*
 * Builds the validated context for a gadget REST request. The static factory creates a validator
 * from the preferences helper and checks the licence first. The public constructor then resolves
 * the rich filter from the request's filter id. The private constructor validates the dashboard
 * id, the base query for that filter and the working query, and passes everything to
 * RichRequestCtx. Each validation step is timed through Perf.
 */
package com.ixderix.rf.web.rest.base;

import com.ixderix.rf.config.filters.RichFilterDef;
import com.ixderix.rf.exceptions.PluginLicenseException;
import com.ixderix.rf.util.Perf;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.beans.gadget.GadgetRequestBean;
import com.ixderix.rf.web.rest.prefs.PreferencesHelper;
import com.ixderix.rf.web.rest.prefs.PreferencesValidator;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class GadgetRequestCtx<T extends GadgetRequestBean> extends RichRequestCtx<T> {

    public final PreferencesValidator validator;

    /**
     * Java evaluates the super arguments left to right, so the dashboard id is checked before the
     * base and working queries. A null richFilter is passed to validateBaseQuery unchanged.
     */
    private GadgetRequestCtx(RequestCtx parentCtx,
            @NonNull T gadgetRequest, PreferencesValidator validator, @Nullable RichFilterDef richFilter) {
        super(parentCtx, gadgetRequest, validator.validateDashboardId(gadgetRequest.dashboardId),
                richFilter,
                Perf.getStr("validator.validateBaseQuery", () -> validator.validateBaseQuery("rf", richFilter)),
                Perf.getStr("validator.validateWorkingQuery", () -> validator.validateWorkingQuery("wq", gadgetRequest.workingQuery))
        );
        this.validator = validator;
    }

    /**
     * Resolves the rich filter first because the private constructor needs it to validate the base
     * query.
     */
    public GadgetRequestCtx(RequestCtx parentCtx, @NonNull T gadgetRequest, PreferencesValidator validator) {
        this(parentCtx, gadgetRequest, validator,
                Perf.getStr("validator.validateRichFilter", () -> validator.validateRichFilter("rf", gadgetRequest.richFilterId)));
    }

    private GadgetRequestCtx(RestRequestCtx<T> ctx,
            PreferencesValidator validator) {
        this(ctx, ctx.request, validator);
    }

    /**
     * Routes through the public constructor with the source as parent context, so every validation
     * runs again on the source's request with the same validator.
     */
    protected GadgetRequestCtx(GadgetRequestCtx<T> source) {
        this(source, source.validator);
    }

    /**
     * The licence check runs on the newly made validator before any request field is validated.
     * Its return value becomes the validator used for the rest of construction.
     */
    public static <T extends GadgetRequestBean> GadgetRequestCtx<T> of(RestRequestCtx<T> ctx, PreferencesHelper prefsHelper)
            throws PluginLicenseException {
        return new GadgetRequestCtx<>(ctx, 
                Perf.get(() -> "validateLicense", () -> 
                    Perf.get(() -> "prefsHelper.makeValidator", () ->
                        prefsHelper.makeValidator(ctx))
                    .validateLicense()));
    }

}
