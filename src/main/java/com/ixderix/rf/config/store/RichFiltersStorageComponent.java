package com.ixderix.rf.config.store;

import com.atlassian.activeobjects.tx.Transactional;
import com.ixderix.rf.config.filters.impl.StoredMigrationEntry;
import com.ixderix.rf.config.filters.impl.StoredRichFilter;
import com.ixderix.rf.config.manage.RichFiltersOps;
import com.ixderix.rf.exceptions.missing.NoSuchRichFilterException;

import java.util.List;
import java.util.function.Consumer;

/**
 * Interface for a component that manages storage and retrieval of rich filter configuration.
 */
@Transactional
public interface RichFiltersStorageComponent extends RichFiltersOps {

	/**
	 * Retrieves a rich filter without validating permissions.
	 * @param richFilterId The rich filter to retrieve.
	 * @return the filter configuration.
	 * @throws NoSuchRichFilterException if no such filter exists.
     */
	StoredRichFilter getRichFilterIgnorePermissions(Long richFilterId) throws NoSuchRichFilterException;

	/**
	 * Iterates over stored rich filters without checking permissions.
	 * @param op the consumer of stored filter data.
     */
	void forEachRichFilterIgnorePermissions(Consumer<StoredRichFilter> op);

	/**
	 * Stores an entry in the migration table.
	 * @param sourceUrl source URL.
	 * @param sourceId source filter ID.
	 * @param targetId ID of the new filter.
	 * @param mappings serialized mapping from old IDs to new IDs.
     */
	void storeMigrationEntry(String sourceUrl, Long sourceId, Long targetId, String mappings);

	/**
	 * Returns the migration mapping data for the given source.
	 * @param sourceUrl source URL.
	 * @param sourceId source filter ID.
	 * @return migration mapping data.
	 */
	List<StoredMigrationEntry> getMigrationEntries(String sourceUrl, Long sourceId);

}
