/*
 * Immutable holder of PDF document metadata strings: title, author, creation date, and the names
 * with versions of the creating and producing plugins. create derives all of them from a request
 * context and the export plugin. The getters only return the stored values.
 */
package com.ixderix.rf.plugin.rfpdf;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;
import com.ixderix.rf.util.PluginConstants;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.rest.RequestCtx;

import java.util.Optional;

@SuppressWarnings("PMD.LinguisticNaming") // getters, these are regular method names
public final class PdfReportMetadata extends ReflectionToString {
    private final String title;
    private final String author;
    private final String creationDate;

    private final String creator;
    private final String producer;

    protected PdfReportMetadata(final String title, final String author, final String creationDate, final String creator, final String producer) {
        this.title = title;
        this.author = author;
        this.creationDate = creationDate;
        this.creator = creator;
        this.producer = producer;
    }

    public static PdfReportMetadata create(final String title, final PdfReportsExport pdfs, final RequestCtx ctx) {
        // The author is the username, falling back to a localized anonymous label when the context
        // has no user.
        final String author = Utils.ifEmptyGet(Optional.ofNullable(ctx.user).map(ApplicationUser::getUsername),
                () -> Msg.of("com.ixderix.qrf.export.dashboard.metadata.anonymous").get(ctx));
        // The creation date is whatever toString of the context timestamp yields.
        final String creationDate = ctx.timeStamp.toString();

        // The version comes from the plugin installed under that key; e.g. version 3.2 gives the
        // app name followed by " v3.2", and a plugin that is not found gives " (unknown version)"
        // instead.
        final String creator = PluginConstants.APP_NAME.get(ctx)
                + Optional.ofNullable(ComponentAccessor.getPluginAccessor().getPlugin("com.qotilabs.jira.rich-filters-plugin"))
                        .map(Plugin::getPluginInformation).map(PluginInformation::getVersion)
                        .map(v -> " v".concat(v))
                        .orElse(" (unknown version)");
        // The producer names the PDF export plugin in the same way, from its name message and its
        // optional version.
        final String producer = pdfs.getPluginName().get(ctx)
                + pdfs.getPluginVersion()
                        .map(v -> " v".concat(v))
                        .orElse(" (unknown version)");

        return new PdfReportMetadata(title, author, creationDate, creator, producer);
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getAuthor() {
        return this.author;
    }

    public final String getCreationDate() {
        return this.creationDate;
    }

    public final String getCreator() {
        return this.creator;
    }

    public final String getProducer() {
        return this.producer;
    }

}
