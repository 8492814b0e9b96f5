/*
 * Collects diagnostics for a plugin module descriptor: its name, complete key, plugin name and
 * plugin version. Each value is read in its own try block, so a failing lookup replaces only that
 * value with a localized error message and the other values are still filled. The static factories
 * return null instead of an instance when the custom field, its type or searcher, or that part's
 * descriptor is null.
 */
package com.ixderix.rf.web.rest.beans.rf;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.plugin.ModuleDescriptor;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.rest.RequestCtx;

import org.codehaus.jackson.annotate.JsonProperty;
import org.eclipse.jdt.annotation.Nullable;

public class SupportFieldInfo extends ReflectionToString
{
    @JsonProperty
    @com.fasterxml.jackson.annotation.JsonProperty
    public final @Nullable String name;

    @JsonProperty
    @com.fasterxml.jackson.annotation.JsonProperty
    public final @Nullable String key;

    @JsonProperty
    @com.fasterxml.jackson.annotation.JsonProperty
    public final @Nullable String pluginName;

    @JsonProperty
    @com.fasterxml.jackson.annotation.JsonProperty
    public final @Nullable String pluginVersion;

    /**
     * Private; instances come only from getFieldInfos and getSearcherInfos, which have already
     * checked the descriptor.
     */
    private SupportFieldInfo(ModuleDescriptor<?> descriptor, RequestCtx ctx)
    {
        String n;
        // Every read is caught separately; one shared try block would lose all four values on the
        // first failure.
        try
        {
            n = descriptor.getName();
        } catch (Exception ex)
        {
            // The error text is resolved for the request context from a message key, with the
            // exception's message as its argument.
            n = Msg.text("com.ixderix.qrf.support-data.error", ex.getMessage()).get(ctx);
        }

        String k;
        try
        {
            k = descriptor.getCompleteKey();
        } catch (Exception ex)
        {
            k = Msg.text("com.ixderix.qrf.support-data.error", ex.getMessage()).get(ctx);
        }

        String pn;
        try
        {
            // If getPlugin() returns null, the NullPointerException is caught here as well, and
            // the plugin name becomes the error text.
            pn = descriptor.getPlugin().getName();
        } catch (Exception ex)
        {
            pn = Msg.text("com.ixderix.qrf.support-data.error", ex.getMessage()).get(ctx);
        }

        String pv;
        try
        {
            pv = descriptor.getPlugin().getPluginInformation().getVersion();
        } catch (Exception ex)
        {
            pv = Msg.text("com.ixderix.qrf.support-data.error", ex.getMessage()).get(ctx);
        }

        this.name = n;
        this.key = k;
        this.pluginName = pn;
        this.pluginVersion = pv;
    }

    public static @Nullable SupportFieldInfo getFieldInfos(@Nullable CustomField customField, RequestCtx ctx)
    {
        // Walks the same getter chain that the return line repeats, so a missing type or
        // descriptor yields null instead of reaching the constructor.
        if (customField == null
                ||
                customField.getCustomFieldType() == null
                ||
                customField.getCustomFieldType().getDescriptor() == null)
        {
            return null;
        }
        return new SupportFieldInfo(Utils.nn(customField.getCustomFieldType().getDescriptor()), ctx);
    }

    public static @Nullable SupportFieldInfo getSearcherInfos(@Nullable CustomField customField, RequestCtx ctx)
    {
        if (customField == null
                ||
                customField.getCustomFieldSearcher() == null
                ||
                customField.getCustomFieldSearcher().getDescriptor() == null)
        {
            return null;
        }
        return new SupportFieldInfo(Utils.nn(customField.getCustomFieldSearcher().getDescriptor()), ctx);
    }

    /**
     * Returns null only for a null field; otherwise it returns the field's own name unchanged.
     */
    public static @Nullable String getFieldsDisplayName(@Nullable CustomField customField)
    {
        if (customField == null)
        {
            return null;
        }
        return customField.getFieldName();
    }

}
