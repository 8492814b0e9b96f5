/*
 * Collects validation problems for one request into an ErrorBean instead of stopping at the first.
 * Most checks record a field-keyed or general message and return null, so callers can go on to
 * validate other settings. throwBadRequestOnErrors or throwBadRequest later turns the collected
 * errors into a BadRequestException, while validateLicense throws at once. The self-referencing
 * type parameter lets chained calls return the concrete subclass. The stored helpers resolve rich
 * filters, Jira filters, fields and dynamic filter handlers for the request's user.
 */
package com.ixderix.rf.web.rest.base;

import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.search.SearchRequest;
import com.ixderix.rf.config.filters.RichFilterDef;
import com.ixderix.rf.config.manage.QrfSearchRequestManager;
import com.ixderix.rf.config.manage.RichFiltersManager;
import com.ixderix.rf.exceptions.BadRequestException;
import com.ixderix.rf.exceptions.MsgException;
import com.ixderix.rf.exceptions.PluginLicenseException;
import com.ixderix.rf.exceptions.missing.NoSuchRichFilterException;
import com.ixderix.rf.exceptions.plugin.RichPluginException;
import com.ixderix.rf.exceptions.validation.DynamicFilterValidationException;
import com.ixderix.rf.filters.DynamicFiltersHelper;
import com.ixderix.rf.filters.handler.DynamicFilterHandler;
import com.ixderix.rf.filters.number.NumberSearchHelper;
import com.ixderix.rf.filters.text.TextSearchHelper;
import com.ixderix.rf.helpers.FieldsHelper;
import com.ixderix.rf.helpers.LicensingHelper;
import com.ixderix.rf.helpers.PermissionsHelper;
import com.ixderix.rf.query.QueryHelper;
import com.ixderix.rf.query.ValidJqlHelper;
import com.ixderix.rf.util.Perf;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.beans.ErrorBean;

import java.lang.reflect.Field;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;

public abstract class BaseValidator<T extends BaseValidator<T>> {

    private final Logger log;
    /**
     * Public so callers can read the request and the collected errors, for example to build a
     * validation response.
     */
    public final RequestCtx ctx;
    public final ErrorBean errors;

    private final LicensingHelper licensingHelper;
    private final RichFiltersManager richFiltersManager;
    protected final QrfSearchRequestManager searchRequestManager;
    protected final PermissionsHelper permissionsHelper;
    protected final ValidJqlHelper jqlHelper;
    protected final FieldsHelper fieldsHelper;
    protected final TextSearchHelper textSearchHelper;
    protected final NumberSearchHelper numberSearchHelper;
    protected final DynamicFiltersHelper dynamicFiltersHelper;
    protected final QueryHelper queryHelper;

    protected BaseValidator(final Logger log,
                            final RequestCtx ctx,
                            final LicensingHelper licensingHelper,
                            final RichFiltersManager richFiltersManager,
                            final QrfSearchRequestManager searchRequestManager,
                            final PermissionsHelper permissionsHelper,
                            final ValidJqlHelper jqlHelper,
                            final FieldsHelper fieldsHelper,
                            final TextSearchHelper textSearchHelper,
                            final NumberSearchHelper numberSearchHelper,
                            final DynamicFiltersHelper filtersHelper,
                            final QueryHelper queryHelper)
    {
        this.log = log;
        this.ctx = ctx;
        this.errors = new ErrorBean(ctx);
        this.licensingHelper = licensingHelper;
        this.richFiltersManager = richFiltersManager;
        this.searchRequestManager = searchRequestManager;
        this.permissionsHelper = permissionsHelper;
        this.jqlHelper = jqlHelper;
        this.fieldsHelper = fieldsHelper;
        this.textSearchHelper = textSearchHelper;
        this.numberSearchHelper = numberSearchHelper;
        this.dynamicFiltersHelper = filtersHelper;
        this.queryHelper = queryHelper;
    }

    /**
     * Apart from errors, all fields, including ctx and the helpers, stay shared with the original
     * after the shallow super.clone(). setAccessible lets Field.set write the final instance
     * field. Any reflection failure becomes an AssertionError.
     */
    @Override
    protected BaseValidator<T> clone() throws CloneNotSupportedException {
        final BaseValidator<T> clone = (BaseValidator<T>)super.clone();
        try {
            // errors is final, so the clone gets its own copy via reflection
            final Field errorsField = BaseValidator.class.getDeclaredField("errors");
            errorsField.setAccessible(true);
            errorsField.set(clone, errors.clone());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return clone;
    }

    /**
     * Returns null typed as V so that a validation method can end with "return error(...)"
     * whatever its return type.
     */
    protected final <V> @Nullable V error(final String fieldName, final Msg errorMessage) {
        errors.addError(fieldName, errorMessage);
        return null;
    }

    /**
     * Unlike the Msg variant, this one logs the exception with its stack trace at debug before
     * recording its message.
     */
    protected final <V> @Nullable V error(final String fieldName, final MsgException exception) {
        if (log.isDebugEnabled()) {
            log.debug("Validation error for field " + fieldName, exception);
        }
        errors.addError(fieldName, exception.getMsg());
        return null;
    }

    protected final <V> @Nullable V errorMessage(final MsgException exception) {
        if (log.isDebugEnabled()) {
            log.debug("Validation error", exception);
        }
        errors.addErrorMessage(exception.getMsg());
        return null;
    }

    /**
     * The thrown exception carries every error recorded so far, not only this one.
     */
    protected final <V> V throwBadRequest(final MsgException e) throws BadRequestException {
        errorMessage(e);
        throw new BadRequestException(errors);
    }

    /**
     * Throws only if errors were recorded; otherwise returns this as T so calls can be chained.
     */
    public final T throwBadRequestOnErrors() throws BadRequestException {
        errors.throwBadRequestOnErrors();
        return (T)this;
    }

    public final T validateLicense() throws PluginLicenseException {
        this.licensingHelper.validatePluginLicense();
        return (T)this;
    }

    /**
     * A null or blank id gives the "required" error. A non-numeric id is logged and falls through
     * to the "missing" error. A known id returns the filter and updates its last-usage record,
     * timed by Perf.
     */
    public final @Nullable RichFilterDef validateRichFilter(final String prefName,
                                                            final @Nullable String richFilterIdStr) {
        if (null == richFilterIdStr || StringUtils.isBlank(richFilterIdStr)) {
            errors.addError(prefName, Msg.of("com.ixderix.qrf.error.required.rich-filter"));
            return null;
        }
        try {
            // Long.valueOf does not trim, so " 12" fails here even though the blank check above
            // passed.
            final Long richFilterId = Long.valueOf(richFilterIdStr);
            try {
                final RichFilterDef rf = richFiltersManager.getRichFilter(richFilterId, ctx.user);
                Perf.run(() -> "richFiltersManager.updateRichFilterLastUsage",
                    () -> richFiltersManager.updateRichFilterLastUsage(richFilterId));
                return rf;
            } catch (final NoSuchRichFilterException e) {
                errors.addError(prefName, Msg.of("com.ixderix.qrf.error.invalid.rich-filter.missing"));
            }
        } catch (final NumberFormatException e) {
            log.warn("Invalid format for rich filter ID", e);
            // The rejected value itself is logged only at debug.
            log.debug("Invalid value was {}", richFilterIdStr);
        }
        errors.addError(prefName, Msg.of("com.ixderix.qrf.error.invalid.rich-filter.missing"));
        return null;
    }

    protected final @Nullable SearchRequest validateJiraFilter(final String prefName,
                                            final @Nullable RichFilterDef richFilter) {
        if (null == richFilter) {
            // Adds "required" only when this field has no error yet, so a failure already recorded
            // by validateRichFilter under the same name is not followed by a second message.
            if (errors.hasNoFieldError(prefName)) {
                errors.addError(prefName, Msg.of("com.ixderix.qrf.error.required.setting"));
            }
            return null;
        }
        final SearchRequest searchRequest = searchRequestManager
            .getSearchRequestById(ctx.user, richFilter.getJiraFilterId());
        if (null == searchRequest) {
            // Admins of the rich filter are told the Jira filter is missing; other users get the
            // same "rich filter missing" message as for an unknown rich filter.
            if (permissionsHelper.isAdmin(ctx.user, richFilter)) {
                errors.addError(prefName, Msg.of("com.ixderix.qrf.error.invalid.jira-filter.missing"));
            } else {
                errors.addError(prefName, Msg.of("com.ixderix.qrf.error.invalid.rich-filter.missing"));
            }
        }
        // Returns null after recording an error when the lookup finds nothing.
        return searchRequest;
    }

    public final @Nullable NavigableField validateNavigableField(String prefName, @Nullable String input) {
        // Blank or whitespace input becomes null and gives the "required" error.
        final String fieldId = StringUtils.trimToNull(input);
        if (null == fieldId) return error(prefName, Msg.of("com.ixderix.qrf.exception.ii.field.required"));
        final NavigableField field = fieldsHelper.tryNavigableField(fieldId, ctx.user);
        // A null from tryNavigableField gives an error that includes the trimmed field id.
        if (null == field) return error(prefName, Msg.text("com.ixderix.qrf.exception.ii.field.not-navigable", fieldId));
        return field;
    }

    public final @Nullable DynamicFilterHandler validateDynamicFilterHandler(
        final String prefName,
        final @Nullable String input)
    {
        final String key = StringUtils.trimToNull(input);
        if (null == key) return error(prefName, Msg.of("com.ixderix.qrf.exception.ii.field.required"));
        try {
            // Validation and plugin failures while parsing become field errors with a debug log,
            // so the method returns null instead of throwing.
            return dynamicFiltersHelper.parseHandler(key, ctx);
        } catch (final DynamicFilterValidationException | RichPluginException e) {
            return error(prefName, e);
        }
    }
}
