// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.migration.app;

public enum AccessScope {
    APP_DATA_UGC, MIGRATION_TRACING_IDENTITY, MIGRATION_TRACING_PRODUCT
}
