/*
 * Holds the state of one import on top of the wrapped request context. This is the app mapping
 * context fixed at construction, a summary collecting errors, and the mappings and rich filter
 * currently being processed, which callers set as the import moves on. Construction fails when the
 * wrapped context carries no user.
 */
package com.ixderix.rf.migrate.botron;

import com.atlassian.jira.user.ApplicationUser;
import com.botronsoft.cmj.spi.configuration.AppMappingContext;
import com.ixderix.rf.config.filters.RichFilterDef;
import com.ixderix.rf.config.filters.impl.StoredMigrationEntry;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.rest.RequestCtx;

public class ImportCtx extends RequestCtx {
    /**
     * The same instance is reachable both through this public field and through getImportSummary.
     */
    public final ImportSummary importSummary = new ImportSummary();
    /**
     * Stays null until setCollectedMappings is called.
     */
    private StoredMigrationEntry.CollectedMappings collectedMappings;
    private final AppMappingContext appMappingContext;
    /**
     * Stays null until setCurrentRichFilter is called, and is replaced for each filter processed.
     */
    private RichFilterDef currentRichFilter;

    public ImportCtx(RequestCtx requestCtx, AppMappingContext appMappingContext) {
        super(requestCtx);
        this.appMappingContext = appMappingContext;

        // user is inherited from RequestCtx; this check lets getUser return a non-null value.
        if (user == null) {
            throw new RuntimeException("Cannot import without an active user");
        }
    }

    @Override
    public ApplicationUser getUser() {
        return Utils.nn(user);
    }

    public void setCollectedMappings(StoredMigrationEntry.CollectedMappings collectedMappings) {
        this.collectedMappings = collectedMappings;
    }

    public void setCurrentRichFilter(RichFilterDef currentRichFilter) {
        this.currentRichFilter = currentRichFilter;
    }

    public ImportSummary getImportSummary() {
        return importSummary;
    }

    public StoredMigrationEntry.CollectedMappings getCollectedMappings() {
        return collectedMappings;
    }

    public AppMappingContext getAppMappingContext() {
        return appMappingContext;
    }

    public RichFilterDef getCurrentRichFilter() {
        return currentRichFilter;
    }

}
